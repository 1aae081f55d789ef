// Stands in for RongCloud IMLib's LocationMessage (the IM service is not here).
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** A location to send in a conversation: point, place name and a map image. */
public class LocationMessage implements Parcelable {
	/**
	 * Place name and image only travel through the parcel here, with no getters for them, unlike
	 * the SDK's class, which returns them through getPoi and getImgUri.
	 */
	private final double lat;
	private final double lng;
	private final String poi;
	private final Uri imgUri;

	private LocationMessage(double lat, double lng, String poi, Uri imgUri) {
		this.lat = lat;
		this.lng = lng;
		this.poi = poi;
		this.imgUri = imgUri;
	}

	public static LocationMessage obtain(double lat, double lng, String poi, Uri imgUri) {
		return new LocationMessage(lat, lng, poi, imgUri);
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(lat);
		out.writeDouble(lng);
		out.writeString(poi);
		out.writeParcelable(imgUri, flags);
	}

	public static final Parcelable.Creator<LocationMessage> CREATOR = new Parcelable.Creator<LocationMessage>() {
		@Override
		public LocationMessage createFromParcel(Parcel in) {
			return new LocationMessage(in.readDouble(), in.readDouble(), in.readString(),
					(Uri) in.readParcelable(Uri.class.getClassLoader()));
		}

		@Override
		public LocationMessage[] newArray(int size) {
			return new LocationMessage[size];
		}
	};
}
