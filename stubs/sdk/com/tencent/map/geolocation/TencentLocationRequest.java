// Stand-in for the Tencent location SDK's TencentLocationRequest.
package com.tencent.map.geolocation;

/** Options of a location request; the stand-in device ignores them. */
public class TencentLocationRequest {
	public static final int REQUEST_LEVEL_GEO = 0;
	public static final int REQUEST_LEVEL_NAME = 1;
	public static final int REQUEST_LEVEL_ADMIN_AREA = 3;
	public static final int REQUEST_LEVEL_POI = 4;

	public static TencentLocationRequest create() {
		return new TencentLocationRequest();
	}

	public TencentLocationRequest setRequestLevel(int level) {
		return this;
	}
}
