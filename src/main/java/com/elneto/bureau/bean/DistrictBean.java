/*
 * Reads a JSON array of districts into a list of read-only beans holding id, name and area name.
 */
package com.elneto.bureau.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A district of the bureau's region.
 */
public class DistrictBean {

	private String districtId;
	private String districtName;
	private String areaName;

	/**
	 * Reads "districtId", "districtName" and "areaName".
	 */
	public static List<DistrictBean> parse(JSONArray array) throws Exception {
		List<DistrictBean> list = new ArrayList<DistrictBean>();
		// An empty array gives an empty list.
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			DistrictBean bean = new DistrictBean();
			// optString gives an empty string for a missing key, so these fields are not null
			// after parse.
			bean.districtId = obj.optString("districtId");
			bean.districtName = obj.optString("districtName");
			bean.areaName = obj.optString("areaName");
			list.add(bean);
		}
		return list;
	}

	public String getDistrictId() {
		return districtId;
	}

	public String getDistrictName() {
		return districtName;
	}

	public String getAreaName() {
		return areaName;
	}
}
