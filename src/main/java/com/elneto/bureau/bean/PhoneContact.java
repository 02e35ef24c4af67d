/*
 * Builds a school phone book from a JSON array, one PhoneContact per element in array order.
 * Fields are set only by parse and read through the getters.
 */
package com.elneto.bureau.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A staff member in a school's phone book.
 */
public class PhoneContact {

	private String name;
	private String phone;
	private String portrait_oss;
	private int uType;

	/**
	 * Reads "name", "phone", "portrait_oss" and "uType" (11 teacher, 12 manager, 13 principal).
	 */
	public static List<PhoneContact> parse(JSONArray array) throws Exception {
		List<PhoneContact> list = new ArrayList<PhoneContact>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			PhoneContact contact = new PhoneContact();
			// A missing name or portrait stays null, while a missing phone becomes empty text and
			// a missing uType becomes 0, which matches none of the listed roles.
			contact.name = obj.optString("name", null);
			contact.phone = obj.optString("phone");
			contact.portrait_oss = obj.optString("portrait_oss", null);
			contact.uType = obj.optInt("uType");
			list.add(contact);
		}
		return list;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getPortrait_oss() {
		return portrait_oss;
	}

	public int getuType() {
		return uType;
	}
}
