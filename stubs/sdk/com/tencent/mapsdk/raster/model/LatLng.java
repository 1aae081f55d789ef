// Stand-in for the Tencent map SDK's LatLng.
package com.tencent.mapsdk.raster.model;

/** A point: latitude and longitude in degrees. */
public class LatLng {
	private final double latitude;
	private final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
