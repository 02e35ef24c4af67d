package com.elneto.bureau.bean;

import com.elneto.bureau.utils.PinYinUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A chat contact of the bureau (the "users" of the chat list).
 */
public class Users {

	private String uid;
	private String userName;
	private String unitName;
	private int utype;
	private int gender;
	private String portrait;

	/**
	 * Reads "uid" (else "phone"), "user_name" (else "name"), "unit_name", "utype", "gender" and
	 * "portrait".
	 */
	public static List<Users> parse(JSONArray array) throws Exception {
		List<Users> list = new ArrayList<Users>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			Users user = new Users();
			user.uid = obj.has("uid") ? obj.getString("uid") : obj.optString("phone", null);
			user.userName = obj.has("user_name") ? obj.getString("user_name") : obj.optString("name", null);
			user.unitName = obj.optString("unit_name", null);
			user.utype = obj.optInt("utype");
			user.gender = obj.optInt("gender");
			user.portrait = obj.optString("portrait", null);
			list.add(user);
		}
		return list;
	}

	public String getUid() {
		return uid;
	}

	public String getUserName() {
		return userName;
	}

	public String getUnitName() {
		return unitName;
	}

	/**
	 * 11 teacher, 12 manager, 13 principal.
	 */
	public int getUtype() {
		return utype;
	}

	public int getGender() {
		return gender;
	}

	public String getPortrait() {
		return portrait;
	}

	/**
	 * The index letter of the name: the upper-case first letter of its pinyin, "#" when that is
	 * not a letter, "" without a name.
	 */
	public String getHeader() {
		if (userName == null || userName.length() == 0) {
			return "";
		}
		String spell = ChildInfo.isChinese(userName.charAt(0)) ? PinYinUtil.converterToSpell(userName) : userName;
		char first = spell == null || spell.length() == 0 ? '#' : Character.toUpperCase(spell.charAt(0));
		return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
	}

	public static class UsersList extends ArrayList<Users> {
	}
}
