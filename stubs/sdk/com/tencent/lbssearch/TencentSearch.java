// Stand-in for the Tencent LBS search SDK's TencentSearch (web service not here).
package com.tencent.lbssearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.Geo2AddressParam;

import java.io.IOException;

/** The search web service cannot be reached: every request fails, answered on the main looper. */
public class TencentSearch {

	public TencentSearch(Context context) {
	}

	public void geo2address(Geo2AddressParam param, final HttpResponseListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String msg = "search service not reachable";
				listener.onFailure(0, null, msg, new IOException(msg));
			}
		});
	}
}
