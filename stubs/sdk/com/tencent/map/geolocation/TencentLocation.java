// Stand-in for the Tencent location SDK's TencentLocation.
package com.tencent.map.geolocation;

/** One location fix. */
public interface TencentLocation {
	int ERROR_OK = 0;
	int ERROR_UNKNOWN = 404;

	String getCity();

	double getLatitude();

	double getLongitude();
}
