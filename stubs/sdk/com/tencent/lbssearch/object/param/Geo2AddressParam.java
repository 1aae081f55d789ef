// Stand-in for the Tencent LBS search SDK's Geo2AddressParam.
package com.tencent.lbssearch.object.param;

import com.tencent.lbssearch.object.Location;

/** A reverse geocoding request; the stand-in service answers none, so nothing is kept. */
public class Geo2AddressParam {

	public Geo2AddressParam location(Location location) {
		return this;
	}

	public Geo2AddressParam get_poi(boolean poi) {
		return this;
	}
}
