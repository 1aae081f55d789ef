// Stands in for RongCloud IMLib's RealTimeLocationConstant (the IM service is not here).
package io.rong.imlib.location;

/** Types of the real-time location sharing events; the stand-in never shares locations. */
public class RealTimeLocationConstant {

	public enum RealTimeLocationStatus {
	}

	public enum RealTimeLocationErrorCode {
	}
}
