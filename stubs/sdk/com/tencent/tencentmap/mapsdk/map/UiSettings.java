// Stand-in for the Tencent map SDK's UiSettings.
package com.tencent.tencentmap.mapsdk.map;

/** Map controls; the stand-in map shows none, so the settings change nothing. */
public class UiSettings {

	public void setLogoPosition(int position) {
	}

	public void setScaleViewPosition(int position) {
	}

	public void setZoomGesturesEnabled(boolean enabled) {
	}
}
