/*
 * Holds one audio clip's file reference, length, size and upload bookkeeping ids so it can move
 * between Android components as a Parcel or through Java serialization. writeToParcel and the
 * Parcel constructor must handle the fields in the same order, and CREATOR is what Android calls
 * to rebuild an instance.
 */
package com.elneto.bureau.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * An audio clip: a URL from the server or a recorded file waiting for upload (one row of the
 * upload_audio table). Length is in seconds, size in bytes.
 */
public class AudioInfo implements Parcelable, Serializable {

	/**
	 * Pinned so Java serialization does not reject stored instances after compatible changes to
	 * the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Public as well as having a getter and setter, so code may read or write it either way.
	 */
	public String m_file;
	public int m_length;
	public int m_size;
	private String id;
	private String batchId;
	private String entityId;
	private int uploadType;

	public AudioInfo() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public int getUploadType() {
		return uploadType;
	}

	public void setUploadType(int uploadType) {
		this.uploadType = uploadType;
	}

	public int getM_size() {
		return m_size;
	}

	public void setM_size(int size) {
		this.m_size = size;
	}

	public int getLength() {
		return m_length;
	}

	public void setLength(int length) {
		this.m_length = length;
	}

	public String getFile() {
		return m_file;
	}

	public void setFile(String file) {
		this.m_file = file;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here is the wire format: the Parcel constructor reads back in exactly
		// this sequence, so a new field must go at the same position in both.
		dest.writeString(m_file);
		dest.writeInt(m_length);
		dest.writeInt(m_size);
		dest.writeString(id);
		dest.writeString(batchId);
		dest.writeString(entityId);
		dest.writeInt(uploadType);
	}

	protected AudioInfo(Parcel in) {
		m_file = in.readString();
		m_length = in.readInt();
		m_size = in.readInt();
		id = in.readString();
		batchId = in.readString();
		entityId = in.readString();
		uploadType = in.readInt();
	}

	public static final Parcelable.Creator<AudioInfo> CREATOR = new Parcelable.Creator<AudioInfo>() {
		@Override
		public AudioInfo createFromParcel(Parcel source) {
			return new AudioInfo(source);
		}

		@Override
		public AudioInfo[] newArray(int size) {
			return new AudioInfo[size];
		}
	};
}
