// Stand-in for the Tencent map SDK's TencentMap.
package com.tencent.tencentmap.mapsdk.map;

import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** The map state: centre, zoom level and the markers on it. */
public class TencentMap {
	private LatLng center = new LatLng(0, 0);
	private int zoom = 10;
	private final List<Marker> markers = new ArrayList<Marker>();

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
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public void clearAllOverlays() {
		markers.clear();
	}
}
