/*
 * Holds one school's attendance figures and builds them from JSON: the school id and name, the
 * class count, and three teacher and three child counts read from separate keys. parse(JSONObject)
 * copies each key that is present into a new object. parse(JSONArray) runs it on each element in
 * order. There is no shared state; each call returns fresh objects.
 */
package com.elneto.bureau.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 园所考勤
 */
public class SchoolAttendance {

	private String schoolId;
	private String schoolName;
	private int classNumber;
	private int teacherNumber;
	private int attendanceTeacher;
	private int childNumber;
	private int attendanceChild;
	private int totalTeacher;
	private int totalChild;

	public String getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public int getClassNumber() {
		return classNumber;
	}

	public void setClassNumber(int classNumber) {
		this.classNumber = classNumber;
	}

	public int getTeacherNumber() {
		return teacherNumber;
	}

	public int getTotalChild() {
		return totalChild;
	}

	public void setTotalChild(int totalChild) {
		this.totalChild = totalChild;
	}

	public void setTeacherNumber(int teacherNumber) {
		this.teacherNumber = teacherNumber;
	}

	public int getAttendanceTeacher() {
		return attendanceTeacher;
	}

	public void setAttendanceTeacher(int attendanceTeacher) {
		this.attendanceTeacher = attendanceTeacher;
	}

	public int getTotalTeacher() {
		return totalTeacher;
	}

	public void setTotalTeacher(int totalTeacher) {
		this.totalTeacher = totalTeacher;
	}

	public int getChildNumber() {
		return childNumber;
	}

	public void setChildNumber(int childNumber) {
		this.childNumber = childNumber;
	}

	public int getAttendanceChild() {
		return attendanceChild;
	}

	public void setAttendanceChild(int attendanceChild) {
		this.attendanceChild = attendanceChild;
	}

	/**
	 * Each key is read only when present, so a missing key leaves its field at the default: null
	 * for the two strings, 0 for the counts. A present key whose value getInt cannot read as a
	 * number throws JSONException out of this method, and the partly filled object is lost.
	 */
	public static SchoolAttendance parse(JSONObject jsonObject) throws Exception{
		SchoolAttendance attendance = new SchoolAttendance();
		if (jsonObject.has("school_id")){
			attendance.schoolId = jsonObject.getString("school_id");
		}
		if (jsonObject.has("name")){
			attendance.schoolName = jsonObject.getString("name");
		}
		if (jsonObject.has("class_number")){
			attendance.classNumber = jsonObject.getInt("class_number");
		}
		if (jsonObject.has("teacher_number")){
			attendance.teacherNumber = jsonObject.getInt("teacher_number");
		}
		if (jsonObject.has("attendance_teacher")){
			attendance.attendanceTeacher = jsonObject.getInt("attendance_teacher");
		}
		if (jsonObject.has("child_number")){
			attendance.childNumber = jsonObject.getInt("child_number");
		}
		if (jsonObject.has("attendance_child")){
			attendance.attendanceChild = jsonObject.getInt("attendance_child");
		}
		if (jsonObject.has("total_teacher")){
			attendance.totalTeacher = jsonObject.getInt("total_teacher");
		}
		if (jsonObject.has("total_child")){
			attendance.totalChild = jsonObject.getInt("total_child");
		}
		return attendance;
	}

	/**
	 * The list keeps the array's order, one entry per element, and an empty array gives an empty
	 * list. An element that is not a JSON object, or that fails to parse, ends the whole call with
	 * its exception, so no partial list is returned.
	 */
	public static List<SchoolAttendance> parse(JSONArray jsonArray) throws Exception{
		List<SchoolAttendance> attendances = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); i++){
			SchoolAttendance attendance = parse(jsonArray.getJSONObject(i));
			if (attendance != null) attendances.add(attendance);
		}
		return attendances;
	}
}
