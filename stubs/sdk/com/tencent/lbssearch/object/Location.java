// Stand-in for the Tencent LBS search SDK's Location.
package com.tencent.lbssearch.object;

/** A point given to a search. */
public class Location {
	public float lat;
	public float lng;

	public Location lat(float lat) {
		this.lat = lat;
		return this;
	}

	public Location lng(float lng) {
		this.lng = lng;
		return this;
	}
}
