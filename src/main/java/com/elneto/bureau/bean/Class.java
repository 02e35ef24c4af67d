/*
 * Builds a school class from a JSON object or array, with its teacher list, and carries it between
 * Android components as a Parcel. parse(JSONArray) hands each element to parse(JSONObject).
 * Parcelling keeps only the teacher names, so a class rebuilt from a Parcel holds Teacher objects
 * that have just a name set.
 */
package com.elneto.bureau.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class of a school (with its teachers), or a class's attendance rate of a day.
 */
public class Class implements Parcelable {

	private String class_id;
	private String name;
	private int childnumber;
	private String schoolName;
	private float percent;
	/**
	 * Starts empty and is only ever appended to, so getTeachers never returns null.
	 */
	private List<Teacher> teachers = new ArrayList<Teacher>();

	public Class() {
	}

	/**
	 * Reads "class_id", "name", "childnumber", "schoolName", "percent" and "teachers".
	 */
	public static Class parse(JSONObject obj) throws Exception {
		Class clazz = new Class();
		// Each key is checked first because getString and getInt throw on a missing key; absent
		// keys leave null, 0 or 0.0.
		if (obj.has("class_id")) {
			clazz.class_id = obj.getString("class_id");
		}
		if (obj.has("name")) {
			clazz.name = obj.getString("name");
		}
		if (obj.has("childnumber")) {
			clazz.childnumber = obj.getInt("childnumber");
		}
		if (obj.has("schoolName")) {
			clazz.schoolName = obj.getString("schoolName");
		}
		if (obj.has("percent")) {
			// Read as a double and narrowed to float, so 0.875 becomes 0.875f.
			clazz.percent = (float) obj.getDouble("percent");
		}
		if (obj.has("teachers")) {
			clazz.teachers.addAll(Teacher.parse(obj.getJSONArray("teachers")));
		}
		return clazz;
	}

	public static List<Class> parse(JSONArray array) throws Exception {
		List<Class> classes = new ArrayList<Class>();
		for (int i = 0; i < array.length(); i++) {
			classes.add(parse(array.getJSONObject(i)));
		}
		return classes;
	}

	public String getClass_id() {
		return class_id;
	}

	public String getName() {
		return name;
	}

	public int getChildnumber() {
		return childnumber;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public float getPercent() {
		return percent;
	}

	public List<Teacher> getTeachers() {
		return teachers;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Teachers travel by name only.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(class_id);
		dest.writeString(name);
		dest.writeInt(childnumber);
		dest.writeString(schoolName);
		dest.writeFloat(percent);
		// Each teacher is reduced to its name; writeStringList keeps the count and order that the
		// constructor relies on.
		ArrayList<String> names = new ArrayList<String>();
		for (Teacher teacher : teachers) {
			names.add(teacher.getName());
		}
		dest.writeStringList(names);
	}

	protected Class(Parcel in) {
		class_id = in.readString();
		name = in.readString();
		childnumber = in.readInt();
		schoolName = in.readString();
		percent = in.readFloat();
		// Rebuilds one Teacher per written name, in the same order.
		for (String teacherName : in.createStringArrayList()) {
			Teacher teacher = new Teacher();
			teacher.setName(teacherName);
			teachers.add(teacher);
		}
	}

	public static final Parcelable.Creator<Class> CREATOR = new Parcelable.Creator<Class>() {
		@Override
		public Class createFromParcel(Parcel source) {
			return new Class(source);
		}

		@Override
		public Class[] newArray(int size) {
			return new Class[size];
		}
	};
}
