package com.elneto.bureau.bean;

/**
 * The login session: the sid the server gave at login.
 */
public class Session {

	private String sid;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public boolean isLogined() {
		return sid != null && sid.length() > 0;
	}

	public void clear() {
		sid = null;
	}
}
