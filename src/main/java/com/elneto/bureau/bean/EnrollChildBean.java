/*
 * Extends the applicant record with home and parent details and the review reason; Gson fills both
 * the inherited fields and these from the same JSON object.
 */
package com.elneto.bureau.bean;

/**
 * An applicant with the details of the application, filled by Gson: the field names are the JSON
 * keys.
 */
public class EnrollChildBean extends EnrollStudent {

	/**
	 * There are only getters: Gson sets the values by reflection, and a key absent from the JSON
	 * leaves its field null.
	 */
	private String home_address;
	private String home_type;
	private String father_name;
	private String father_phone;
	private String father_place;
	private String mother_name;
	private String mother_phone;
	private String mother_place;
	private String home_no;
	private String reviewed_reason;

	public String getHome_address() {
		return home_address;
	}

	public String getHome_type() {
		return home_type;
	}

	public String getFather_name() {
		return father_name;
	}

	public String getFather_phone() {
		return father_phone;
	}

	public String getFather_place() {
		return father_place;
	}

	public String getMother_name() {
		return mother_name;
	}

	public String getMother_phone() {
		return mother_phone;
	}

	public String getMother_place() {
		return mother_place;
	}

	public String getHome_no() {
		return home_no;
	}

	public String getReviewed_reason() {
		return reviewed_reason;
	}
}
