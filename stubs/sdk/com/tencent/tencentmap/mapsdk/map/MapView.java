// Stand-in for the Tencent map SDK's MapView (the map renderer).
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A plain view holding a map state (centre, zoom, markers); it draws no map. */
public class MapView extends View {
	private final TencentMap map = new TencentMap();
	private final UiSettings uiSettings = new UiSettings();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TencentMap getMap() {
		return map;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}
}
