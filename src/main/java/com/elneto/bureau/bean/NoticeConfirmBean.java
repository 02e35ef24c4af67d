package com.elneto.bureau.bean;

/**
 * A recipient of a notice on the confirmed / unconfirmed list, filled by Gson: the field names are
 * the JSON keys.
 */
public class NoticeConfirmBean {

	private String user_name;
	private String time;
	private String school_name;
	/**
	 * 11 teacher, 13 principal, else a parent.
	 */
	private int utype;

	public String getUser_name() {
		return user_name;
	}

	public String getTime() {
		return time;
	}

	public String getSchool_name() {
		return school_name;
	}

	public int getUtype() {
		return utype;
	}
}
