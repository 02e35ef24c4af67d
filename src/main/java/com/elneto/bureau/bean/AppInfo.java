package com.elneto.bureau.bean;

import org.json.JSONObject;

/**
 * The newest app version on the server.
 */
public class AppInfo {

	private int versionCode;
	private String remark;
	private String download;
	private String info;
	private String version;
	private double size;

	/**
	 * Reads "versionCode", "remark" ("0" optional update, "1" forced), "download" (APK URL), "info"
	 * (HTML notes), "version" and "size" (bytes).
	 */
	public static AppInfo parse(JSONObject obj) throws Exception {
		AppInfo appInfo = new AppInfo();
		appInfo.versionCode = obj.getInt("versionCode");
		appInfo.remark = obj.optString("remark", "0");
		appInfo.download = obj.optString("download");
		appInfo.info = obj.optString("info");
		appInfo.version = obj.optString("version");
		appInfo.size = obj.optDouble("size", 0);
		return appInfo;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getRemark() {
		return remark;
	}

	public String getDownload() {
		return download;
	}

	public String getInfo() {
		return info;
	}

	public String getVersion() {
		return version;
	}

	public double getSize() {
		return size;
	}
}
