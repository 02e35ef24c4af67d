package com.elneto.bureau.bean;

/**
 * A school in the enrolment list, filled by Gson: the field names are the JSON keys.
 */
public class EnrollSchool {

	private String schoolId;
	private String schoolName;
	/**
	 * 0 enrolment switched off, 1 on.
	 */
	private int isOpen;
	/**
	 * 0 not started, 1 open, 2 ended.
	 */
	private int enrollState;
	private int enrollNum;
	private int askForNum;
	private String beginTime;
	private String endTime;

	public String getSchoolId() {
		return schoolId;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public int isOpen() {
		return isOpen;
	}

	public void setOpen(int isOpen) {
		this.isOpen = isOpen;
	}

	public int getEnrollState() {
		return enrollState;
	}

	public int getEnrollNum() {
		return enrollNum;
	}

	public int getAskForNum() {
		return askForNum;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public String getEndTime() {
		return endTime;
	}
}
