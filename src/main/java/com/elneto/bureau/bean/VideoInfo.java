/*
 * Carries one video of an upload batch between components, as a Parcelable for intents and also as
 * a Serializable. writeToParcel and the Parcel constructor must handle the eleven fields in the
 * same order and with the same types, because a Parcel holds no field names. CREATOR is the hook
 * Android uses to rebuild instances from a Parcel.
 */
package com.elneto.bureau.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A video of an upload batch (one row of the upload_video table).
 */
public class VideoInfo implements Parcelable, Serializable {

	/**
	 * A fixed version id keeps serialized copies readable for as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String batchId;
	private String entityId;
	private String compressedMd5;
	private String videoId;
	private String imagePath;
	private String name;
	private String localPath;
	private String size;
	private int upLoadState;
	private String length;
	private int uploadType;

	public VideoInfo() {
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public int getUpLoadState() {
		return upLoadState;
	}

	public void setUpLoadState(int upLoadState) {
		this.upLoadState = upLoadState;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public void setCompressedMd5(String compressedMd5) {
		this.compressedMd5 = compressedMd5;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public void setUploadType(int uploadType) {
		this.uploadType = uploadType;
	}

	@Override
	public int describeContents() {
		// No field holds a file descriptor, so no special contents flag is reported.
		return 0;
	}

	/**
	 * The order is eight strings, the state int, the length string, then the upload type int; a
	 * new field must go at the same spot here and in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(batchId);
		dest.writeString(entityId);
		dest.writeString(compressedMd5);
		dest.writeString(videoId);
		dest.writeString(imagePath);
		dest.writeString(name);
		dest.writeString(localPath);
		dest.writeString(size);
		dest.writeInt(upLoadState);
		dest.writeString(length);
		dest.writeInt(uploadType);
	}

	/**
	 * Reads in writeToParcel's exact order; reading one value out of place would shift every later
	 * field.
	 */
	protected VideoInfo(Parcel in) {
		batchId = in.readString();
		entityId = in.readString();
		compressedMd5 = in.readString();
		videoId = in.readString();
		imagePath = in.readString();
		name = in.readString();
		localPath = in.readString();
		size = in.readString();
		upLoadState = in.readInt();
		length = in.readString();
		uploadType = in.readInt();
	}

	/**
	 * Must be a public static field named CREATOR for Android to find it; newArray lets the
	 * platform build typed arrays of this class.
	 */
	public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {
		@Override
		public VideoInfo createFromParcel(Parcel source) {
			return new VideoInfo(source);
		}

		@Override
		public VideoInfo[] newArray(int size) {
			return new VideoInfo[size];
		}
	};
}
