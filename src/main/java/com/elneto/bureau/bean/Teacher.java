/*
 * Holds one teacher's profile (name, gender, portrait, id) and attendance counts, built from JSON.
 * parse(JSONObject) copies each key that is present and absorbs JSON read errors. parse(JSONArray)
 * collects one Teacher per array element in array order.
 */
package com.elneto.bureau.bean;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Teacher {

	private String portrait;
	private int gender;
	private String name;
	private String portrait_oss;
	private String teacherId;
	private int presence_day;
	private int absence_day;
	private int percent;
	
	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public int getGender() {
		return gender;
	}
	
	public int getAbsence_day() {
		return absence_day;
	}

	public void setAbsence_day(int absence_day) {
		this.absence_day = absence_day;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPortrait_oss() {
		return portrait_oss;
	}

	public void setPortrait_oss(String portrait_oss) {
		this.portrait_oss = portrait_oss;
	}

	public String getTeacherId() {
		return teacherId;
	}

	public void setTeacherId(String teacherId) {
		this.teacherId = teacherId;
	}

	public int getPresence_day() {
		return presence_day;
	}

	public void setPresence_day(int presence_day) {
		this.presence_day = presence_day;
	}

	/**
	 * Unlike the array version, this declares no exception. A JSONException from a bad value is
	 * printed, and the teacher is still returned with the fields set before the failing key; the
	 * keys after it are skipped.
	 */
	public static Teacher parse(JSONObject jsonObject){
		Teacher teacher = new Teacher();
		try {
			if (jsonObject.has("name")) teacher.name = jsonObject.getString("name");
			if (jsonObject.has("portrait")) teacher.portrait = jsonObject.getString("portrait");
			if (jsonObject.has("gender")) teacher.gender = jsonObject.getInt("gender");
			if (jsonObject.has("portrait_oss")) teacher.portrait_oss = jsonObject.getString("portrait_oss");
			// The id comes from the user_id key.
			if (jsonObject.has("user_id")) teacher.teacherId = jsonObject.getString("user_id");
			if (jsonObject.has("presence_day")) teacher.presence_day = jsonObject.getInt("presence_day");
			// This runs after the presence_day check, so when both spellings are present the
			// camelCase value wins. For example, {presence_day:3, presenceDay:5} gives
			// getPresence_day() 5.
			if (jsonObject.has("presenceDay")) teacher.presence_day = jsonObject.getInt("presenceDay");
			if (jsonObject.has("absenceDay")) teacher.absence_day = jsonObject.getInt("absenceDay");
			if (jsonObject.has("percent")) teacher.percent = jsonObject.getInt("percent");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return teacher;
	}
	
	/**
	 * No null is added, because the single-object parse returns a new object even on bad data.
	 * getJSONObject still throws for an element that is not an object, and that ends the whole
	 * call.
	 */
	public static Collection<? extends Teacher> parse(JSONArray jsonArray) throws Exception {
		ArrayList<Teacher> teachers = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); i++) {
			teachers.add(parse(jsonArray.getJSONObject(i)));
		}
		return teachers;
	}



	
}
