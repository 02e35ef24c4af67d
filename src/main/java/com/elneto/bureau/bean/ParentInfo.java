package com.elneto.bureau.bean;

/**
 * A parent of a child; ChildInfo.parse fills the fields from "parent_info".
 */
public class ParentInfo {

	String mtype;
	String url;
	int mRelation;
	String parentName;
	String parentPhone;
	String mId;
	int friend_apply_status;
	String mUserStatus;
	String mRelationName;
	int gender;

	/**
	 * 1 father, 2 mother.
	 */
	public int getmRelation() {
		return mRelation;
	}

	public String getParentName() {
		return parentName;
	}

	public String getParentPhone() {
		return parentPhone;
	}
}
