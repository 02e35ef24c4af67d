package com.elneto.bureau.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A comment in an album's comment list; it travels with the album through a Parcel.
 */
public class GrowComment implements Parcelable {

	public GrowComment() {
	}

	protected GrowComment(Parcel in) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Parcelable.Creator<GrowComment> CREATOR = new Parcelable.Creator<GrowComment>() {
		@Override
		public GrowComment createFromParcel(Parcel source) {
			return new GrowComment(source);
		}

		@Override
		public GrowComment[] newArray(int size) {
			return new GrowComment[size];
		}
	};
}
