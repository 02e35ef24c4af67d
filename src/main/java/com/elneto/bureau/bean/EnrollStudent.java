/*
 * Holds one applicant of an enrolment round as Gson fills it, with personal details, the requested
 * school and a review status. The fields have only getters, and EnrollChildBean extends the class
 * with home and parent details.
 */
package com.elneto.bureau.bean;

/**
 * An applicant of an enrolment round, filled by Gson: the field names are the JSON keys.
 */
public class EnrollStudent {

	private String child_id;
	private String child_name;
	private String gender;
	/**
	 * Age, gender and birthday stay the strings that were sent; nothing here parses them.
	 */
	private String age;
	private String apply_time;
	private String birthday;
	private String card_no;
	private String school_area;
	private String address;
	private String school_name;
	private String school_type;
	private String remarks;
	/**
	 * 1 pending, 2 passed, 3 rejected.
	 */
	private int type;

	public String getChild_id() {
		return child_id;
	}

	public String getChild_name() {
		return child_name;
	}

	public String getGender() {
		return gender;
	}

	public String getAge() {
		return age;
	}

	public String getApply_time() {
		return apply_time;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getCard_no() {
		return card_no;
	}

	public String getSchool_area() {
		return school_area;
	}

	public String getAddress() {
		return address;
	}

	public String getSchool_name() {
		return school_name;
	}

	public String getSchool_type() {
		return school_type;
	}

	public String getRemarks() {
		return remarks;
	}

	/**
	 * Returns 0 when the JSON had no type key, which is outside the documented values 1 to 3.
	 */
	public int getType() {
		return type;
	}
}
