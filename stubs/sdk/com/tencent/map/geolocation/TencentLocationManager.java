// Stand-in for the Tencent location SDK's TencentLocationManager (the location device).
package com.tencent.map.geolocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * The location device. Each request gets one answer, posted to the main looper: the location set
 * with setLocationForTest, else ERROR_UNKNOWN with an empty location. removeUpdates drops an
 * answer not yet delivered.
 */
public class TencentLocationManager {
	private static final TencentLocationManager INSTANCE = new TencentLocationManager();
	private static TencentLocation fix;

	private final Map<TencentLocationListener, Runnable> pending = new HashMap<TencentLocationListener, Runnable>();

	public static TencentLocationManager getInstance(Context context) {
		return INSTANCE;
	}

	/** Sets where the device is; every later request is answered with this fix. */
	public static void setLocationForTest(double lat, double lng, String city) {
		fix = location(lat, lng, city);
	}

	/** Makes the device unable to locate again. */
	public static void clearLocationForTest() {
		fix = null;
	}

	/** Returns 0: the request is accepted. */
	public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
		Runnable answer = new Runnable() {
			@Override
			public void run() {
				if (pending.get(listener) != this) {
					return;
				}
				pending.remove(listener);
				TencentLocation now = fix;
				if (now != null) {
					listener.onLocationChanged(now, TencentLocation.ERROR_OK, "OK");
				} else {
					listener.onLocationChanged(location(0, 0, ""), TencentLocation.ERROR_UNKNOWN, "location unavailable");
				}
			}
		};
		pending.put(listener, answer);
		// One answer only: the real manager keeps sending fixes at the request's interval until
		// removeUpdates.
		new Handler(Looper.getMainLooper()).post(answer);
		return 0;
	}

	public void removeUpdates(TencentLocationListener listener) {
		pending.remove(listener);
	}

	private static TencentLocation location(final double lat, final double lng, final String city) {
		return new TencentLocation() {
			public String getCity() {
				return city;
			}

			public double getLatitude() {
				return lat;
			}

			public double getLongitude() {
				return lng;
			}
		};
	}
}
