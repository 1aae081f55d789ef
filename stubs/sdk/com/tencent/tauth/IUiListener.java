// Stand-in for the QQ SDK's IUiListener (sign-in service not here).
package com.tencent.tauth;

/** Receives the outcome of a QQ request. */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
