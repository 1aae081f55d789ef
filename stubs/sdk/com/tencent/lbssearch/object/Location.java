// Stand-in for the Tencent LBS search SDK's Location.
package com.tencent.lbssearch.object;

/** A point given to a search; the stand-in service answers none, so nothing is kept. */
public class Location {

	public Location lat(float lat) {
		return this;
	}

	public Location lng(float lng) {
		return this;
	}
}
