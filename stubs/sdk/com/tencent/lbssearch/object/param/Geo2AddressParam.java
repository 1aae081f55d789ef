// Stand-in for the Tencent LBS search SDK's Geo2AddressParam.
package com.tencent.lbssearch.object.param;

import com.tencent.lbssearch.object.Location;

/** A reverse geocoding request: the point asked about. */
public class Geo2AddressParam {
	public Location location;

	public Geo2AddressParam location(Location location) {
		this.location = location;
		return this;
	}

	/**
	 * Ignored; the real SDK returns POIs only when this is true.
	 */
	public Geo2AddressParam get_poi(boolean poi) {
		return this;
	}
}
