/*
 * Carries a track's id and title across binder calls as a Parcelable. writeToParcel writes the id
 * and then the title, and CREATOR reads them back in that same order, so the two must change
 * together.
 */
package com.garvolio.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 歌曲: the track passed to and from the music app's service.
 */
public class APITrack implements Parcelable {

	public String id;
	public String title;

	public APITrack(String id, String title) {
		this.id = id;
		this.title = title;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<APITrack> CREATOR = new Parcelable.Creator<APITrack>() {

		@Override
		public APITrack createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the first readString gives the id, which
			// matches the write order.
			return new APITrack(source.readString(), source.readString());
		}

		@Override
		public APITrack[] newArray(int size) {
			return new APITrack[size];
		}
	};
}
