// Stand-in for the Tencent map SDK's Marker.
package com.tencent.mapsdk.raster.model;

/** A marker on the map; the stand-in map draws none. */
public class Marker {

	public void showInfoWindow() {
	}
}
