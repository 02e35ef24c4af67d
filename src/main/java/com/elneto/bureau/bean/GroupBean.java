/*
 * Reads a JSON array of teacher groups into a list of read-only beans with id, name and member
 * count.
 */
package com.elneto.bureau.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A group of teachers the bureau sends notices to.
 */
public class GroupBean {

	private String groupId;
	private String groupName;
	private int groupNum;

	/**
	 * Reads "groupId", "groupName" and "groupNum" (member count).
	 */
	public static List<GroupBean> parse(JSONArray array) throws Exception {
		List<GroupBean> list = new ArrayList<GroupBean>();
		// Each element must be an object, or getJSONObject throws.
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			GroupBean bean = new GroupBean();
			bean.groupId = obj.optString("groupId");
			bean.groupName = obj.optString("groupName");
			// optInt gives 0 for a missing or non-numeric count, so an empty group and a bad value
			// look the same.
			bean.groupNum = obj.optInt("groupNum");
			list.add(bean);
		}
		return list;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public int getGroupNum() {
		return groupNum;
	}
}
