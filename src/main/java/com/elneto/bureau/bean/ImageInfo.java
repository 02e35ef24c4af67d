/*
 * Represents an image either as a server record (id, name, url) parsed from JSON or as a local
 * file moving through compression and upload, with checksums, state and dimensions. parse reads
 * one object, and parseUpload and parseList read arrays through it; parseList also accepts bare
 * URL strings and is what ClassTable, CookBook and Dynamic use. Instances move between components
 * as Parcels or through Java serialization, so writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package com.elneto.bureau.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An image: a remote one (url) or a local file on its way through compression and upload (one row
 * of the upload_image table).
 */
public class ImageInfo implements Parcelable, Serializable {

	/**
	 * Pinned so Java serialization keeps accepting stored instances across compatible class
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String batchId;
	private String entityId;
	private String name;
	private String url;
	/**
	 * Package-private rather than private, so same-package code can reach it without the setter.
	 */
	String mLocalPath;
	private String compressPath;
	private boolean compressed;
	private String compressedMd5;
	private String originalMd5;
	private int upLoadState;
	private int uploadType;
	private int width;
	private int height;
	private long size;

	public ImageInfo() {
	}

	/**
	 * Reads "id", "name" and "url".
	 */
	public static ImageInfo parse(JSONObject obj) throws Exception {
		ImageInfo info = new ImageInfo();
		// Keys are checked first because getString throws on an absent key; a missing id, name or
		// url stays null, unlike the empty strings optString would give.
		if (obj.has("id")) {
			info.id = obj.getString("id");
		}
		if (obj.has("name")) {
			info.name = obj.getString("name");
		}
		if (obj.has("url")) {
			info.url = obj.getString("url");
		}
		return info;
	}

	/**
	 * The server's list of images still to upload: "id" is the id the client sent, "name" the id
	 * to upload it under.
	 */
	public static List<ImageInfo> parseUpload(JSONArray array) throws Exception {
		List<ImageInfo> infos = new ArrayList<ImageInfo>();
		for (int i = 0; i < array.length(); i++) {
			infos.add(parse(array.getJSONObject(i)));
		}
		return infos;
	}

	/**
	 * Reads an array whose elements are image objects or bare URL strings.
	 */
	static ArrayList<ImageInfo> parseList(JSONArray array) throws Exception {
		ArrayList<ImageInfo> infos = new ArrayList<ImageInfo>();
		for (int i = 0; i < array.length(); i++) {
			// optJSONObject returns null for an element that is not an object, and that element is
			// then read as a string and kept as the url. For example ["a.jpg",
			// {"id":"7","url":"b.jpg"}] gives two infos, the first with only url "a.jpg".
			JSONObject obj = array.optJSONObject(i);
			if (obj != null) {
				infos.add(parse(obj));
			} else {
				ImageInfo info = new ImageInfo();
				info.setUrl(array.getString(i));
				infos.add(info);
			}
		}
		return infos;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The server keeps no separate thumbnail, so lists load the image itself.
	 */
	public String getThumbUrl() {
		return url;
	}

	public String getLocalPath() {
		return mLocalPath;
	}

	public void setLocalPath(String localPath) {
		this.mLocalPath = localPath;
	}

	/**
	 * The local path as an image-loader URI.
	 */
	public String getPrefixLocalPath() {
		return "file://" + mLocalPath;
	}

	public boolean isLocal() {
		// An empty path counts as not local, the same as null.
		return mLocalPath != null && mLocalPath.length() > 0;
	}

	public String getCompressPath() {
		return compressPath;
	}

	public void setCompressPath(String compressPath) {
		this.compressPath = compressPath;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public String getCompressedMd5() {
		return compressedMd5;
	}

	public void setCompressedMd5(String compressedMd5) {
		this.compressedMd5 = compressedMd5;
	}

	public String getOriginalMd5() {
		return originalMd5;
	}

	public void setOriginalMd5(String originalMd5) {
		this.originalMd5 = originalMd5;
	}

	public int getUpLoadState() {
		return upLoadState;
	}

	public void setUpLoadState(int upLoadState) {
		this.upLoadState = upLoadState;
	}

	public int getUploadType() {
		return uploadType;
	}

	public void setUploadType(int uploadType) {
		this.uploadType = uploadType;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// These fifteen fields in a fixed order form the wire format; the constructor below must
		// read them in exactly this sequence.
		dest.writeString(id);
		dest.writeString(batchId);
		dest.writeString(entityId);
		dest.writeString(name);
		dest.writeString(url);
		dest.writeString(mLocalPath);
		dest.writeString(compressPath);
		// The flag is written as a byte, 1 or 0, and read back as true for any non-zero byte.
		dest.writeByte(compressed ? (byte) 1 : (byte) 0);
		dest.writeString(compressedMd5);
		dest.writeString(originalMd5);
		dest.writeInt(upLoadState);
		dest.writeInt(uploadType);
		dest.writeInt(width);
		dest.writeInt(height);
		// size is a long, so it uses writeLong to match readLong in the constructor; a mismatch
		// would misread it.
		dest.writeLong(size);
	}

	protected ImageInfo(Parcel in) {
		id = in.readString();
		batchId = in.readString();
		entityId = in.readString();
		name = in.readString();
		url = in.readString();
		mLocalPath = in.readString();
		compressPath = in.readString();
		compressed = in.readByte() != 0;
		compressedMd5 = in.readString();
		originalMd5 = in.readString();
		upLoadState = in.readInt();
		uploadType = in.readInt();
		width = in.readInt();
		height = in.readInt();
		size = in.readLong();
	}

	public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>() {
		@Override
		public ImageInfo createFromParcel(Parcel source) {
			return new ImageInfo(source);
		}

		@Override
		public ImageInfo[] newArray(int size) {
			return new ImageInfo[size];
		}
	};
}
