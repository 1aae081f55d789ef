// Stand-in for the Tencent map SDK's BitmapDescriptor.
package com.tencent.mapsdk.raster.model;

/** A marker icon; the stand-in map draws none. */
public class BitmapDescriptor {
}
