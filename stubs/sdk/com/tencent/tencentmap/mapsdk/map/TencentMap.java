// Stand-in for the Tencent map SDK's TencentMap.
package com.tencent.tencentmap.mapsdk.map;

import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;

/** The map state: centre and zoom level; markers are not kept. */
public class TencentMap {
	private LatLng center = new LatLng(0, 0);
	private int zoom = 10;

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public LatLng getMapCenter() {
		return center;
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker();
	}

	public void clearAllOverlays() {
	}
}
