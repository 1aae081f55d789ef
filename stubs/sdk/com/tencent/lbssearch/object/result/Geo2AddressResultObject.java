// Stand-in for the Tencent LBS search SDK's Geo2AddressResultObject.
package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.BaseObject;

import java.util.List;

/** A reverse geocoding result: the POIs near the point. */
public class Geo2AddressResultObject extends BaseObject {
	public ReverseAddressResult result;

	public static class ReverseAddressResult {
		public List<Poi> pois;
	}

	public static class Poi {
		public String title;
	}
}
