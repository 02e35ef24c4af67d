package com.elneto.bureau.bean;

/**
 * One review of an application, filled by Gson: the field names are the JSON keys.
 */
public class AuditBean {

	private String apply_time;
	private String reviewed_time;
	private String reviewed_result;
	private String reviewed_reason;

	public String getApply_time() {
		return apply_time;
	}

	public String getReviewed_time() {
		return reviewed_time;
	}

	public String getReviewed_result() {
		return reviewed_result;
	}

	public String getReviewed_reason() {
		return reviewed_reason;
	}
}
