/*
 * Parses selectable teachers from a JSON array, tracks whether each one is checked in a picker,
 * and gives a sort key built from the name's pinyin. The checked flag never comes from JSON but
 * does go through the Parcel, so a selection survives being passed between components.
 */
package com.elneto.bureau.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.elneto.bureau.utils.PinYinUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A teacher who can be put into a group, with the school ("garden") they work at.
 */
public class GroupTeacherBean implements Parcelable {

	private String teacherId;
	private String schoolId;
	private String teacherName;
	private String teacherGarden;
	private String teacherPortrait;
	/**
	 * Defaults to false after parse; only setChecked and the Parcel constructor change it.
	 */
	private boolean checked;

	public GroupTeacherBean() {
	}

	/**
	 * Reads "teacherId", "schoolId", "teacherName", "teacherGarden" (school name) and
	 * "teacherPortrait".
	 */
	public static List<GroupTeacherBean> parse(JSONArray array) throws Exception {
		List<GroupTeacherBean> list = new ArrayList<GroupTeacherBean>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			GroupTeacherBean bean = new GroupTeacherBean();
			bean.teacherId = obj.optString("teacherId");
			bean.schoolId = obj.optString("schoolId");
			// Name, school and portrait fall back to null, while the two ids fall back to empty
			// strings.
			bean.teacherName = obj.optString("teacherName", null);
			bean.teacherGarden = obj.optString("teacherGarden", null);
			bean.teacherPortrait = obj.optString("teacherPortrait", null);
			list.add(bean);
		}
		return list;
	}

	public String getTeacherId() {
		return teacherId;
	}

	public String getSchoolId() {
		return schoolId;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public String getTeacherGarden() {
		return teacherGarden;
	}

	public String getTeacherPortrait() {
		return teacherPortrait;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * As ChildInfo.getPinYin, on the teacher's name; no name sorts under "#".
	 */
	public String getPinYin() {
		// A null or empty name returns "#", so getFirstPinYin has a first character to read in
		// this case.
		if (teacherName == null || teacherName.length() == 0) {
			return "#";
		}
		// Only the first character picks the branch. If it passes isChinese, the whole name is
		// converted and upper-cased; if it passes isEnglish, the name itself is upper-cased; any
		// other start gets a "#" prefix, so "_ann" would become "#_ann" if neither check accepts
		// '_'.
		if (ChildInfo.isChinese(teacherName.charAt(0))) {
			return PinYinUtil.converterToSpell(teacherName).toUpperCase();
		} else if (ChildInfo.isEnglish(teacherName.charAt(0) + "")) {
			return teacherName.toUpperCase();
		}
		return "#" + teacherName;
	}

	public char getFirstPinYin() {
		return getPinYin().charAt(0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(teacherId);
		dest.writeString(schoolId);
		dest.writeString(teacherName);
		dest.writeString(teacherGarden);
		dest.writeString(teacherPortrait);
		// The flag is written as a byte, 1 or 0, and the constructor reads any non-zero byte as
		// true.
		dest.writeByte(checked ? (byte) 1 : (byte) 0);
	}

	protected GroupTeacherBean(Parcel in) {
		teacherId = in.readString();
		schoolId = in.readString();
		teacherName = in.readString();
		teacherGarden = in.readString();
		teacherPortrait = in.readString();
		checked = in.readByte() != 0;
	}

	public static final Parcelable.Creator<GroupTeacherBean> CREATOR = new Parcelable.Creator<GroupTeacherBean>() {
		@Override
		public GroupTeacherBean createFromParcel(Parcel source) {
			return new GroupTeacherBean(source);
		}

		@Override
		public GroupTeacherBean[] newArray(int size) {
			return new GroupTeacherBean[size];
		}
	};
}
