// Stand-in for the Tencent location SDK's TencentLocationListener.
package com.tencent.map.geolocation;

/** Receives location fixes; error is TencentLocation.ERROR_OK for a good fix. */
public interface TencentLocationListener {

	void onLocationChanged(TencentLocation location, int error, String reason);

	void onStatusUpdate(String name, int status, String desc);
}
