// Stand-in for the Tencent LBS search SDK's HttpResponseListener.
package com.tencent.lbssearch.httpresponse;

import org.apache.http.Header;

/** Answer of a search request. */
public interface HttpResponseListener {

	void onSuccess(int statusCode, Header[] headers, BaseObject object);

	void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable);
}
