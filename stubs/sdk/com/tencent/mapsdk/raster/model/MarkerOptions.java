// Stand-in for the Tencent map SDK's MarkerOptions.
package com.tencent.mapsdk.raster.model;

/** What a new marker looks like; the stand-in map draws none, so nothing is kept. */
public class MarkerOptions {

	public MarkerOptions position(LatLng position) {
		return this;
	}

	public MarkerOptions title(String title) {
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		return this;
	}
}
