// Stand-in for the Tencent map SDK's MapActivity.
package com.tencent.tencentmap.mapsdk.map;

import android.app.Activity;

/** Base activity of a screen holding a MapView; the stand-in map needs no lifecycle calls. */
public class MapActivity extends Activity {
}
