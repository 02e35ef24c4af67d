/*
 * Holds one child's profile, class, teacher and parent links as read from server JSON, and derives
 * display values from them. The static parse methods fill a new instance key by key, build nested
 * parent entries into mParentInfo and read an attendance record through
 * Attendances.AttendInfo.parse; absent keys leave defaults. getPinYin and getFirstPinYin recompute
 * a sort key from name on every call. getFormatAge and getFormatAge1 turn the yyyyMMdd birthday
 * into an age string. Only the id and name cross a Parcel, and assign copies most profile fields
 * from another instance onto this one.
 */
package com.elneto.bureau.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.elneto.bureau.utils.PinYinUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildInfo implements Parcelable {

	private static final long serialVersionUID = 1L;

	public String name;
	private String pinYin;
	private char firstPinYin;

	public String mId;
	private String gender;
	private ImageInfo mPortrait;
	private ImageInfo mBGImage;
	private String mIntro;
	private String mClassId;
	private String mSchoolName;
	private String mClassName;
	private String mHXClassGroupId;
	private String mStatus;
	private String mBirthday;
	private String mSchoolId;
	private String teacherName;
	private String motherName;
	private String fatherName;
	private ImageInfo fatherPortrait;
	private ImageInfo motherPortrait;
	/**
	 * Package-visible selection state changed through setSelected and never set by parse.
	 */
	boolean mSelected;
	/**
	 * This count and the two below come from the growth_count_* keys in parse and are not copied
	 * by assign.
	 */
	int mVisitCount;
	int mLikeCount;
	int mReplyCount;
	private UserInfo mMother;
	private UserInfo mFather;
	private String teacherPortrait;
	private String teacherPhone;
	/**
	 * Kept as the raw string from "is_creator", not converted to a boolean.
	 */
	private String isCreator;
	/**
	 * Read as a string in parse and converted with Integer.valueOf.
	 */
	private int child_apply_status;
	private boolean isRead;
	private boolean canGroupChat;
	private int relationCount;
	private boolean haveCamera;
	private int logStatus;
	private Attendances.AttendInfo attendanceInfo;

	public int getLogStatus() {
		return logStatus;
	}

	public Attendances.AttendInfo getAttendanceInfo() {
		return attendanceInfo;
	}

	public void setAttendanceInfo(Attendances.AttendInfo attendanceInfo) {
		this.attendanceInfo = attendanceInfo;
	}

	public void setLogStatus(int logStatus) {
		this.logStatus = logStatus;
	}

	// 中文字符及中文标点
	public static boolean isChinese(char c) {
		// Counts ideographs from the basic, extension A and compatibility blocks, and also
		// general, CJK and half/fullwidth punctuation, so a leading '，' or '（' is treated as
		// Chinese.
		Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| block == Character.UnicodeBlock.GENERAL_PUNCTUATION
				|| block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
	}

	public static boolean isEnglish(String charaString) {
		// Matches a string made only of ASCII letters, including the empty string; getPinYin
		// passes just the first character of the name.
		return charaString.matches("^[a-zA-Z]*");
	}

	/**
	 * A value set here is replaced the next time getPinYin runs, since that method always
	 * recomputes it.
	 */
	public void setPinYin(String pinYin) {
		this.pinYin = pinYin;
	}

	public String getPinYin() {
		// Reads name.charAt(0), so a null name throws NullPointerException and an empty one throws
		// StringIndexOutOfBoundsException. Examples: "Tom" → "TOM", "3rd" → "#3rd", and a Chinese
		// name goes through PinYinUtil before being upper-cased.
		if(isChinese(name.charAt(0))) {
			pinYin = PinYinUtil.converterToSpell(name).toUpperCase();
		} else if(isEnglish(name.charAt(0) + "")) {
			pinYin = name.toUpperCase();
		} else {
			pinYin = "#" + name;
		}
		return pinYin;
	}

	public char getFirstPinYin() {
		// For names that start with neither a Chinese character nor an ASCII letter, this is
		// always '#', which groups them under a single heading.
		firstPinYin = getPinYin().charAt(0);
		return firstPinYin;
	}

	public boolean isCanGroupChat() {
		return canGroupChat;
	}

	public void setCanGroupChat(boolean canGroupChat) {
		this.canGroupChat = canGroupChat;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public String getSchoolName() {
		return mSchoolName;
	}

	public void setmSchoolName(String mSchoolName) {
		this.mSchoolName = mSchoolName;
	}

	public String getTeacherPhone() {
		return teacherPhone;
	}

	public void setTeacherPhone(String teacherPhone) {
		this.teacherPhone = teacherPhone;
	}

	public String getTeacherPortrait() {
		return teacherPortrait;
	}

	public void setTeacherPortrait(String teacherPortrait) {
		this.teacherPortrait = teacherPortrait;
	}

	public int getChild_apply_status() {
		return child_apply_status;
	}

	public void setChild_apply_status(int child_apply_status) {
		this.child_apply_status = child_apply_status;
	}

	public String getIsCreator() {
		return isCreator;
	}

	public void setIsCreator(String isCreator) {
		this.isCreator = isCreator;
	}

	public String getFatherName() {
		return fatherName;
	}

	public void setFatherName(String fatherName) {
		this.fatherName = fatherName;
	}

	public String getMotherName() {
		return motherName;
	}

	public void setClassId(String classId) {
		this.mClassId = classId;
	}

	public void setMotherName(String motherName) {
		this.motherName = motherName;
	}

	public ImageInfo getMotherPortrait() {
		return motherPortrait;
	}

	public void setMotherPortrait(ImageInfo motherPortrait) {
		this.motherPortrait = motherPortrait;
	}

	public ImageInfo getFatherPortrait() {
		return fatherPortrait;
	}

	public void setFatherPortrait(ImageInfo fatherPortrait) {
		this.fatherPortrait = fatherPortrait;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	/**
	 * Starts with an empty ImageInfo so getBGImage returns an object even when the JSON has no
	 * child_background.
	 */
	public ChildInfo() {
		mBGImage = new ImageInfo();
	}

	/**
	 * Reads the id and then the name, in the same order writeToParcel writes them. Every other
	 * field stays at its default, and mBGImage stays null on this path.
	 */
	private ChildInfo(Parcel source) {
		mId = source.readString();
		name = source.readString();
	}

	public List<ParentInfo> getmParentInfo() {
		return mParentInfo;
	}

	public void setmParentInfo(List<ParentInfo> mParentInfo) {
		this.mParentInfo = mParentInfo;
	}

	/**
	 * Starts empty and is only appended to by parse, one entry per parent_info element.
	 */
	public List<ParentInfo> mParentInfo = new ArrayList<ParentInfo>();

	public ImageInfo getBGImage() {
		return mBGImage;
	}

	public void setMother(UserInfo mother) {
		mMother = mother;
	}

	public void setFather(UserInfo father) {
		mFather = father;
	}

	public UserInfo getFather() {
		return mFather;
	}

	public UserInfo getMother() {
		return mMother;
	}

	public String getIntro() {
		return mIntro;
	}

	public void setIntro(String intro) {
		mIntro = intro;
	}

	public String getClassName() {
		return mClassName;
	}

	public void setClassName(String className) {
		mClassName = className;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		mStatus = status;
	}

	public String getmBirthday() {
		return mBirthday;
	}

	public void setmBirthday(String mBirthday) {
		this.mBirthday = mBirthday;
	}

	public String getSchoolId() {
		return mSchoolId;
	}

	public void setSchoolId(String schoolId) {
		mSchoolId = schoolId;
	}

	public boolean selected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	/**
	 * These three status codes are compared with mStatus by hasAppliedClass, isApplying and
	 * isNotApplying.
	 */
	public static final String CHILD_STATUS_NOT_APPLYING = "0";
	public static final String CHILD_STATUS_APPLYING = "1";
	public static final String CHILD_STATUS_APPLIED = "2";
	public static final Parcelable.Creator<ChildInfo> CREATOR = new Parcelable.Creator<ChildInfo>() {
		@Override
		public ChildInfo createFromParcel(Parcel source) {
			return new ChildInfo(source);
		}

		@Override
		public ChildInfo[] newArray(int size) {
			return new ChildInfo[size];
		}
	};

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGender() {
		return gender;
	}

	/**
	 * Gender is a string code where "1" is boy and "2" is girl; null or any other value makes both
	 * boy() and girl() false.
	 */
	public boolean boy() {
		return "1".equals(gender);
	}

	public boolean girl() {
		return "2".equals(gender);
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public ImageInfo getPortrait() {
		return mPortrait;
	}

	public String getHXClassGroupId() {
		return mHXClassGroupId;
	}

	public int getRelationCount() {
		return relationCount;
	}

	public void setRelationCount(int relationCount) {
		this.relationCount = relationCount;
	}

	public boolean getHaveCamera() {
		return haveCamera;
	}

	public void setHaveCamera(boolean haveCamera) {
		this.haveCamera = haveCamera;
	}

	/**
	 * Never returns null; keys are optional, and each one present overwrites the matching field of
	 * a fresh instance.
	 */
	public static ChildInfo parse(JSONObject object) {
		ChildInfo node = new ChildInfo();

		// The catch below takes any Exception, including NumberFormatException from the integer
		// conversions, so the first failure stops parsing and the partly filled node is returned.
		try {
			if (object.has("school_name")) {
				node.mSchoolName = object.getString("school_name");
			}

			if (object.has("child_gender")) {
				node.gender = object.getString("child_gender");
			}

			if (object.has("child_name")) {
				node.name = object.getString("child_name");
			}

			if (object.has("child_id")) {
				node.mId = object.getString("child_id");
			}

			// Each portrait URL is wrapped in a new ImageInfo carrying only that URL.
			if (object.has("child_portrait")) {
				ImageInfo info = new ImageInfo();
				info.setUrl(object.getString("child_portrait"));

				node.mPortrait = info;
			}

			if (object.has("mother_portrait")) {
				ImageInfo info = new ImageInfo();
				info.setUrl(object.getString("mother_portrait"));

				node.motherPortrait = info;
			}

			if (object.has("father_portrait")) {
				ImageInfo info = new ImageInfo();
				info.setUrl(object.getString("father_portrait"));

				node.fatherPortrait = info;
			}

			if (object.has("child_background")) {
				ImageInfo info = new ImageInfo();
				info.setUrl(object.getString("child_background"));

				node.mBGImage = info;
			}

			if (object.has("hx_group_id")) {
				node.mHXClassGroupId = object.getString("hx_group_id");
			}

			if (object.has("class_id")) {
				node.mClassId = object.getString("class_id");
			}

			if (object.has("child_introduction")) {
				node.mIntro = object.getString("child_introduction");
			}

			if (object.has("class_name")) {
				node.mClassName = object.getString("class_name");
			}

			if (object.has("child_status")) {
				node.mStatus = object.getString("child_status");
			}

			if (object.has("child_birthday")) {
				node.mBirthday = object.getString("child_birthday");
			}

			if (object.has("school_id")) {
				node.mSchoolId = object.getString("school_id");
			}

			// The key spelling must match what the server sends for the count to be read.
			if (object.has("growth_count_vistor")) {
				int cnt = object.getInt("growth_count_vistor");
				node.mVisitCount = cnt;
			}

			if (object.has("growth_count_like")) {
				int count = object.getInt("growth_count_like");
				node.mLikeCount = count;
			}

			if (object.has("growth_count_discuss")) {
				int count = object.getInt("growth_count_discuss");
				node.mReplyCount = count;
			}

			if (object.has("mother_name")) {
				node.motherName = object.getString("mother_name");
			}

			if (object.has("father_name")) {
				node.fatherName = object.getString("father_name");
			}

			// A phone whose text is "null" leaves mFather null. Otherwise a UserInfo is built with
			// the phone as its id and the father name, if present, as its name.
			if (object.has("father_phone")) {
				if (!"null"
						.equals(object.getString("father_phone"))) {
					node.mFather = new UserInfo();
					node.mFather.setId(object.getString("father_phone"));

					if (object.has("father_name")) {
						node.mFather.setName(object.getString("father_name"));
					}
				}
			}

			if (object.has("mother_phone")) {
				if (!"null"
						.equals(object.getString("mother_phone"))) {
					node.mMother = new UserInfo();
					node.mMother.setId(object.getString("mother_phone"));

					if (object.has("mother_name")) {
						node.mMother.setName(object.getString("mother_name"));
					}
				}
			}

			if (object.has("teacher_name")) {
				node.teacherName = object.getString("teacher_name");
			}
			if (object.has("teacher_portrait")) {
				node.teacherPortrait = object.getString("teacher_portrait");
			}

			if (object.has("teacher_phone")) {
				node.teacherPhone = object.getString("teacher_phone");
			}

			if (object.has("is_creator")) {
				node.isCreator = object.getString("is_creator");
			}

			// A non-numeric value throws here and aborts every key after it, including the parent
			// list.
			if (object.has("child_apply_status")) {
				node.child_apply_status = Integer.valueOf(object
						.getString("child_apply_status"));
			}

			if (object.has("read")) {
				// Any non-zero value counts as read: 0 → false, 1 or 5 → true.
				if (object.getInt("read") == 0) {
					node.isRead = false;
				} else {
					node.isRead = true;
				}

			}

			if (object.has("class_group_chat")) {
				if (object.getInt("class_group_chat") == 0) {
					node.canGroupChat = false;
				} else {
					node.canGroupChat = true;
				}
			}

			if (object.has("relation_count")) {
				int relationCount = object.getInt("relation_count");
				node.relationCount = relationCount;
			}

			if (object.has("baby_video")) {
				// Only the exact string "1" sets the camera flag; "0", "2" or any other text
				// leaves it false.
				node.haveCamera = "1".equals(object.getString("baby_video")) ? true
						: false;
			}

			if (object.has("logStatus")) {
				node.logStatus = object.getInt("logStatus");
			}

			if (object.has("logInfo")) {
				node.attendanceInfo = Attendances.AttendInfo.parse(object.getJSONObject("logInfo"));
			}

			// Each element becomes a ParentInfo. An element that is not an object, or a bad
			// apply_status, ends the loop through the outer catch, keeping the entries already
			// added.
			if (object.has("parent_info")) {
				JSONArray array;
				array = object.getJSONArray("parent_info");
				for (int i = 0; i < array.length(); i++) {

					ParentInfo parentInfo = new ParentInfo();

					JSONObject obj = array.getJSONObject(i);
					if (obj.has("utype")) {
						parentInfo.mtype = obj.getString("utype");
					}

					if (obj.has("parent_portrait")) {
						parentInfo.url = obj.getString("parent_portrait");
					}

					// Checked after parent_portrait, so when both keys are present "portrait"
					// wins.
					if (obj.has("portrait")) {
						parentInfo.url = obj.getString("portrait");
					}

					if (obj.has("relation")) {
						parentInfo.mRelation = obj.getInt("relation");
					}

					if (obj.has("name")) {
						parentInfo.parentName = obj.getString("name");
					}
					if (obj.has("phone")) {
						parentInfo.parentPhone = obj.getString("phone");
					}

					if (obj.has("user_id")) {
						parentInfo.mId = obj.getString("user_id");
					}

					if (obj.has("apply_status")) {
						parentInfo.friend_apply_status = Integer.parseInt(obj
								.getString("apply_status"));
					}

					if (obj.has("user_status")) {
						parentInfo.mUserStatus = (obj.getString("user_status"));
					}

					if (obj.has("relation_name")) {
						parentInfo.mRelationName = (obj.getString("relation_name"));
					}

					if (obj.has("gender")) {
						parentInfo.gender = (obj.getInt("gender"));
					}
					// Appended even when none of the keys were present, giving an entry with
					// default fields.
					node.mParentInfo.add(parentInfo);
				}

			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return node;
	}

	/**
	 * Elements that are not JSON objects are skipped, and the result keeps the array order.
	 */
	public static List<ChildInfo> parse(JSONArray array) {
		List<ChildInfo> infos = new ArrayList<ChildInfo>();
		for (int i = 0; i < array.length(); i++) {
			try {
				ChildInfo info = parse(array.getJSONObject(i));
				if (info != null) {
					infos.add(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return infos;
	}

	public void setBirthday(String birthday) {
		mBirthday = birthday;
	}

	public boolean hasAppliedClass() {
		// True only for status "2" together with a class id that is non-null and not "0"; status
		// "2" with class id "0" is false.
		return CHILD_STATUS_APPLIED.equals(mStatus) && mClassId != null
				&& !mClassId.equals("0");
	}

	public boolean isApplying() {
		return CHILD_STATUS_APPLYING.equals(mStatus);
	}

	public boolean isNotApplying() {
		return CHILD_STATUS_NOT_APPLYING.equals(mStatus);
	}

	public String getClassId() {
		return mClassId;
	}

	public int getLikeCount() {
		return mLikeCount;
	}

	public void setLikeCount(int cnt) {
		mLikeCount = cnt;
	}

	public int getVisitCount() {
		return mVisitCount;
	}

	public int getReplyCount() {
		return mReplyCount;
	}

	public void setReplyCount(int cnt) {
		mReplyCount = cnt;
	}

	public void setPortrait(ImageInfo portrait) {
		mPortrait = portrait;
	}

	/**
	 * 获得格式化的年龄
	 * 
	 * @return 格式化后的年龄
	 */
	public String getFormatAge1() {
		// Works from whole elapsed days, using approximate 365-day years and 30-day months; an
		// unparseable birthday falls through to the empty string.
		if (mBirthday != null) {
			Date nowDate = new Date();

			SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd");
			Date formatDate;
			try {
				formatDate = formater.parse(mBirthday);
				long dayInterval = (nowDate.getTime() - formatDate.getTime())
						/ (1000 * 60 * 60 * 24);
				// Under a year only months are shown, for example 100 days → 100/30 = "3个月".
				if (dayInterval < 365) {
					return ((dayInterval / 30) + "个月");
				} else {
					long year = dayInterval / 365;
					// Example: 400 days → year 1, month 400/30 = 13 % 12 = 1, giving " 1岁1个月". 365
					// days → month 0 and day 0, giving "1岁".
					long month = dayInterval / 30 % 12;
					long day = dayInterval % 365;
					if (day >= 30) {
						day = day % 30;
					}
					if (month == 0) {
						if (day != 0) {
							return year + "岁零" + day + "天";
						} else {
							return year + "岁";
						}
					}
					// This branch's result begins with a space, while the other branches do not.
					return " " + year + "岁" + month + "个月";
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * 获得格式化的年龄
	 * 
	 * @return 格式化后的年龄
	 */
	public String getFormatAge() {
		// Calendar-based age split into years, months and days, computed field by field. It
		// returns "" when the birthday is null or is not yyyyMMdd.
		int age = 0, month = 0, day = 0;// 记录 年,月,天
		String shengri = "";
		Calendar mBirthDate = Calendar.getInstance();
		Calendar today = Calendar.getInstance(); // 得到当前日期
		SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd");
		Date formatDate = null;

		if (mBirthday == null) {
			return shengri;
		}

		try {
			formatDate = formater.parse(mBirthday);
		} catch (ParseException e) {
			e.printStackTrace();
			return shengri;
		}
		mBirthDate.setTime(formatDate);

		int yearNow = today.get(Calendar.YEAR); // 得到年
		int monthNow = today.get(Calendar.MONTH); // 得到月，从0开始
		int dayOfMonthNow = today.get(Calendar.DAY_OF_MONTH); // 得到天

		int yearBirth = mBirthDate.get(Calendar.YEAR);
		int monthBirth = mBirthDate.get(Calendar.MONTH);
		int dayOfMonthBirth = mBirthDate.get(Calendar.DAY_OF_MONTH);

		// Example with birthday 20200315 and today 20230310: age 3, month 0. Since day 10 < 15,
		// day = 10 − 15 + 31 = 26 and month drops to −1, which wraps to 11 and makes age 2.
		if (yearNow >= yearBirth) // 出生年份不晚于今年
		{
			age = yearNow - yearBirth; // 计算岁
			if (monthNow >= monthBirth) {
				month = monthNow - monthBirth; // 计算不满年的月数
			} else {
				month = 12 + monthNow - monthBirth;
				age--;
			}
			if (dayOfMonthNow >= dayOfMonthBirth) {
				day = dayOfMonthNow - dayOfMonthBirth; // 计算不满月的天数
			} else {
				day = dayOfMonthNow - dayOfMonthBirth
						+ mBirthDate.getActualMaximum(Calendar.DATE); // 出生当月的天数
				month--;
				if (month < 0) {
					month += 12;
					age--;
				}
			}
		}
		String year = "";
		if (age > 0) {
			year = age + "岁";
		}
		String monthStr = "";
		if (month > 0) {
			monthStr = month + "个月";
		}
		String dayStr = "";
		if (day > 0) {
			dayStr = day + "天";
		}

		// Examples: 0/0/0 → "刚出生". 2 years 11 months 26 days → "2岁11个月", with the days dropped. 0
		// years 3 months 4 days → "3个月4天". 2 years 0 months 5 days → "2岁5天".
		if (age == 0 && month == 0 && day == 0) {
			shengri = "刚出生";
		} else if (age > 0 && month > 0) {
			shengri = year + monthStr;
		} else if (age == 0 && month > 0) {
			shengri = monthStr + dayStr;
		} else {
			shengri = year + monthStr + dayStr;
		}

		return shengri;
	}

	/**
	 * Resets only the two fields that travel through a Parcel; everything else keeps its value.
	 */
	public void clear() {
		mId = null;
		name = null;
	}

	public void setHXGroupId(String hxGroupId) {
		this.mHXClassGroupId = hxGroupId;
	}

	public void setBG(ImageInfo biImageInfo) {
		mBGImage = biImageInfo;
	}

	public void setSchoolName(String schoolName) {
		mSchoolName = schoolName;
	}

	/**
	 * Copies references, not copies of the objects, so portraits and parent UserInfo objects
	 * become shared with di. mId, mParentInfo, the three counts, selection, camera flag, log
	 * status and attendance info are left unchanged.
	 */
	public void assign(ChildInfo di) {
		name = di.name;
		gender = di.gender;
		mPortrait = di.mPortrait;
		mBGImage = di.mBGImage;
		mIntro = di.mIntro;
		mClassId = di.mClassId;
		mClassName = di.mClassName;
		mHXClassGroupId = di.mHXClassGroupId;
		mStatus = di.mStatus;
		mBirthday = di.mBirthday;
		mSchoolId = di.mSchoolId;
		mSchoolName = di.mSchoolName;
		mMother = di.mMother;
		mFather = di.mFather;
		teacherName = di.teacherName;
		motherPortrait = di.motherPortrait;
		fatherPortrait = di.fatherPortrait;
		fatherName = di.fatherName;
		motherName = di.motherName;
		isCreator = di.isCreator;
		child_apply_status = di.child_apply_status;
		teacherPortrait = di.teacherPortrait;
		teacherPhone = di.teacherPhone;
		isRead = di.isRead;
		canGroupChat = di.canGroupChat;
		pinYin = di.pinYin;
		firstPinYin = di.firstPinYin;
		relationCount = di.relationCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor, or the id and name
		// would be swapped on arrival.
		dest.writeString(mId);
		dest.writeString(name);
	}
}
