/*
 * Turns a JSON array of per-district pupil counts into a list of read-only beans; parse is the
 * only way the fields get values, since there are no setters.
 */
package com.elneto.bureau.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pupil counts of one district.
 */
public class AreaStatBean {

	private String districtName;
	private int totalNum;
	private int boyNum;
	private int girlNum;
	/**
	 * Both rates are kept as the strings the server sends and are not computed from the counts
	 * here.
	 */
	private String boyRate;
	private String girlRate;

	/**
	 * Reads "districtName", "totalNum", "boyNum", "girlNum", "boyRate" and "girlRate".
	 */
	public static List<AreaStatBean> parse(JSONArray array) throws Exception {
		List<AreaStatBean> list = new ArrayList<AreaStatBean>();
		// Each element must be an object or getJSONObject throws; missing keys give empty strings
		// and zero counts.
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			AreaStatBean bean = new AreaStatBean();
			bean.districtName = obj.optString("districtName");
			bean.totalNum = obj.optInt("totalNum");
			bean.boyNum = obj.optInt("boyNum");
			bean.girlNum = obj.optInt("girlNum");
			bean.boyRate = obj.optString("boyRate");
			bean.girlRate = obj.optString("girlRate");
			list.add(bean);
		}
		return list;
	}

	public String getDistrictName() {
		return districtName;
	}

	public int getTotalNum() {
		return totalNum;
	}

	public int getBoyNum() {
		return boyNum;
	}

	public int getGirlNum() {
		return girlNum;
	}

	public String getBoyRate() {
		return boyRate;
	}

	public String getGirlRate() {
		return girlRate;
	}
}
