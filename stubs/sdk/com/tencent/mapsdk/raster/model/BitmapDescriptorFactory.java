// Stand-in for the Tencent map SDK's BitmapDescriptorFactory.
package com.tencent.mapsdk.raster.model;

/** Gives marker icons. */
public class BitmapDescriptorFactory {

	public static BitmapDescriptor defaultMarker() {
		return new BitmapDescriptor();
	}
}
