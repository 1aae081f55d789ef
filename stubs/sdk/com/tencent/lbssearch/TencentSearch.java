// Stand-in for the Tencent LBS search SDK's TencentSearch (web service not here): answers with the asked point.
package com.tencent.lbssearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.Location;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;

import java.util.ArrayList;

/** No place names here: a reverse geocoding answers, on the main looper, one POI titled with the point's coordinates. */
public class TencentSearch {

	public TencentSearch(Context context) {
	}

	public void geo2address(Geo2AddressParam param, final HttpResponseListener listener) {
		Location at = param.location;
		final Geo2AddressResultObject object = new Geo2AddressResultObject();
		Geo2AddressResultObject.Poi poi = new Geo2AddressResultObject.Poi();
		poi.title = at.lat + "," + at.lng;
		object.result = new Geo2AddressResultObject.ReverseAddressResult();
		object.result.pois = new ArrayList<Geo2AddressResultObject.Poi>();
		object.result.pois.add(poi);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onSuccess(200, null, object);
			}
		});
	}
}
