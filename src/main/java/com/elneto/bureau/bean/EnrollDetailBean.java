/*
 * Holds one school's enrolment round as Gson fills it from JSON: contact details, status, counts,
 * dates and a list of earlier rounds. A few text fields have setters; the status, counts, dates
 * and history have only getters.
 */
package com.elneto.bureau.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A school's enrolment round with its history, filled by Gson: the field names are the JSON keys.
 */
public class EnrollDetailBean {

	private String school_id;
	private String school_name;
	private String user_no;
	private String phone;
	private String school_address;
	/**
	 * 0 not started, 1 open, 2 ended.
	 */
	private int recruit_status;
	private int countDown;
	/**
	 * The number of applicants so far and the planned quota are separate counts; nothing here
	 * checks one against the other.
	 */
	private int allready_num;
	private int recruit_number;
	private String start_date;
	private String end_date;
	/**
	 * Gson builds the bean through its no-arg constructor, so this empty list remains when the
	 * JSON has no history key.
	 */
	private List<HistoryBean> history = new ArrayList<HistoryBean>();

	public String getSchool_id() {
		return school_id;
	}

	public String getSchool_name() {
		return school_name;
	}

	public void setSchool_name(String school_name) {
		this.school_name = school_name;
	}

	public String getUser_no() {
		return user_no;
	}

	public void setUser_no(String user_no) {
		this.user_no = user_no;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSchool_address() {
		return school_address;
	}

	public void setSchool_address(String school_address) {
		this.school_address = school_address;
	}

	public int getRecruit_status() {
		return recruit_status;
	}

	public int getCountDown() {
		return countDown;
	}

	public int getAllready_num() {
		return allready_num;
	}

	public int getRecruit_number() {
		return recruit_number;
	}

	public String getStart_date() {
		return start_date;
	}

	public String getEnd_date() {
		return end_date;
	}

	public List<HistoryBean> getHistory() {
		return history;
	}

	/**
	 * An earlier enrolment round.
	 */
	public static class HistoryBean {

		/**
		 * The nested class is static, which lets Gson create it without an outer instance.
		 */
		private String recruit_id;
		private String date;

		public String getRecruit_id() {
			return recruit_id;
		}

		public String getDate() {
			return date;
		}
	}
}
