// Stand-in for the Tencent location SDK's TencentLocationRequest.
package com.tencent.map.geolocation;

/** Options of a location request; the stand-in device ignores them. */
public class TencentLocationRequest {
	public static TencentLocationRequest create() {
		return new TencentLocationRequest();
	}

	public TencentLocationRequest setRequestLevel(int level) {
		return this;
	}
}
