/*
 * Models a user, both the one who is logged in and the ones that appear in lists: string type
 * codes, display name, two separate ids, portrait, gender and bureau data, all filled from several
 * JSON shapes. parse(JSONObject) fills only the bureau and user lists. parse(GroupApplication,
 * JSONObject) reads a profile record and hands the sid to the application. parse(JSONArray) turns
 * member records into a UserList, and parse1 returns only the nested users list. The is* helpers
 * classify mUserType, and UserList adds id extraction and lookup on top of ArrayList.
 */
package com.elneto.bureau.bean;

import com.elneto.bureau.GroupApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户信息
 * 
 */
public class UserInfo {

	/**
	 * User types are string codes compared with equals. clear() resets the type to this code
	 * rather than to null, which changes what isFamily() returns.
	 */
	public static final String USER_TYPE_UNKNOWN = "0";

	public static final String USER_TYPE_FATHER = "1";
	public static final String USER_TYPE_MOTHER = "2";

	// 老师类型
	public static final String USER_TYPE_TEACHER = "11";
	// 园长类型
	public static final String USER_TYPE_MANAGER = "12";
	public static final String USER_TYPE_SCHOOL_MANAGER_STRING = "13";

	private String mUserType;
	private String mName;
	private String mId;
	private String mUserId;

	private String mHXPwd;
	
	private int gender;
	
	private int bureau_chat;
	
	private int teacherGender;
	
	// 用户所在教育局信息
	private BureauInfo bureau;

	private ArrayList<BureauInfo> bureauList = new ArrayList<BureauInfo>();
	private ArrayList<Users> users = new ArrayList<Users>();
	/**
	 * Starts as an empty ImageInfo, so getPortrait returns this placeholder when no portrait key
	 * was parsed, unless setPortrait stored null.
	 */
	private ImageInfo mPortrait = new ImageInfo();

	private String unitId;
	private String unitName;
	
	private Users.UsersList usersList;

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public String getHXPwd() {
		return mHXPwd;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setId(String id) {
		mId = id;
	}

	public void setName(String name) {
		mName = name;
	}

	public ImageInfo getPortrait() {
		return mPortrait;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getUserType() {
		return mUserType;
	}

	public void setUserType(String type) {
		mUserType = type;
	}

	public ArrayList<Users> getUsers() {
		return users;
	}

	public ArrayList<BureauInfo> getBureauList() {
		return bureauList;
	}

	public void setBureauList(ArrayList<BureauInfo> bureauList) {
		this.bureauList = bureauList;
	}

	public void setUsers(ArrayList<Users> users) {
		this.users = users;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public BureauInfo getBureau() {
		return bureau;
	}

	public void setBureau(BureauInfo bureau) {
		this.bureau = bureau;
	}

	public boolean isFather() {
		return USER_TYPE_FATHER.equals(mUserType);
	}

	public boolean isMother() {
		return USER_TYPE_MOTHER.equals(mUserType);
	}

	public boolean isParent() {
		return isFather() || isMother();
	}
	
	/**
	 * A null type counts as family. It is tested first, so the equals calls after it cannot throw.
	 * Codes "3" to "7" also count: "5" is family but not parent, while "11" (teacher) and "0"
	 * (unknown) are neither.
	 */
	public boolean isFamily() {
		return mUserType == null || isFather() || isMother() || mUserType.equals("3") || mUserType.equals("4")
				|| mUserType.equals("5") || mUserType.equals("6") || mUserType.equals("7");
	}

	/**
	 * 获取users中各用户的uid
	 */
	public List<String> getIds() {
		// Produces one entry per element of users, in list order. An empty list gives an empty
		// result.
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < getUsers().size(); i++) {
			ids.add(getUsers().get(i).getUid());
		}
		return ids;

	}
	
	/**
	 * Reads only the bureaus and users arrays. Name, both ids and the type stay null, and the
	 * portrait stays the empty placeholder. Parsed entries are appended to this object's own new
	 * lists.
	 */
	public static UserInfo parse(JSONObject json) throws Exception{
		UserInfo info = new UserInfo();
		if (json.has("bureaus")){
			JSONArray array = json.getJSONArray("bureaus");
			info.bureauList.addAll(BureauInfo.parse(array));
		}
		if (json.has("users")){
			JSONArray array = json.getJSONArray("users");
			info.users.addAll(Users.parse(array));
		}
		return info;
	}
	
	/**
	 * Uses the same users parsing as parse(JSONObject) but returns only the list, with no UserInfo
	 * around it. A missing users key gives an empty list.
	 */
	public static Users.UsersList parse1(JSONObject json) throws Exception{
		Users.UsersList info = new Users.UsersList();
		if (json.has("users")){
			JSONArray array = json.getJSONArray("users");
			info.addAll(Users.parse(array));
		}
		return info;
	}

	/**
	 * Reads a profile record. The sid is passed to ctx and not stored on the UserInfo, so with a
	 * null ctx it is dropped.
	 */
	public static UserInfo parse(GroupApplication ctx, JSONObject json) throws Exception {
		UserInfo info = new UserInfo();
		if (json.has("user_name"))
			info.mName = json.getString("user_name");
		if (json.has("uid"))
			info.mId = json.getString("uid");
		if (json.has("user_id"))
			info.mUserId = json.getString("user_id");
		if (json.has("portrait")) {
			ImageInfo portait = new ImageInfo();
			String url = json.getString("portrait");
			portait.setUrl(url);
			info.mPortrait = portait;
		}

		if (json.has("utype")) {
			info.mUserType = json.getString("utype");
		}

		if (json.has("sid")) {
			String sid = json.getString("sid");
			if (ctx != null) {
				ctx.setSid(sid);
			}
		}

		// This runs after uid, so when both keys are present mId ends up holding the phone value.
		// For example, {uid:"a", phone:"b"} gives getId() "b".
		if (json.has("phone"))
			info.mId = json.getString("phone");

		if (json.has("gender")) {
			info.gender = json.getInt("gender");
		}
		if (json.has("bureau_chat")){
			info.bureau_chat = json.getInt("bureau_chat");
		}
		if (json.has("teacher_gender")){
			info.teacherGender = json.getInt("teacher_gender");
		}
		
		if (json.has("hx_password")) {
			info.mHXPwd = json.getString("hx_password");
		}
		
		// The bureau sits one level down, under data. A data object without a bureau key leaves
		// bureau null.
		if (json.has("data")){
			JSONObject data = json.getJSONObject("data");
			if (data.has("bureau")){
				info.setBureau(BureauInfo.parse(data.getJSONObject("bureau")));
			}
		}

		return info;
	}

	/**
	 * Reads member records in array order, one UserInfo per element. The key precedence differs
	 * from the profile parse, and unit_id and unit_name are read only here.
	 */
	public static UserList parse(JSONArray array) throws Exception {
		UserList list = new UserList();

		for (int i = 0; i < array.length(); i++) {
			UserInfo info = new UserInfo();

			JSONObject json = array.getJSONObject(i);

			if (json.has("phone"))
				info.mId = json.getString("phone");
			
			// This is checked after phone, so uid wins here, which is the reverse of
			// parse(GroupApplication, JSONObject).
			if (json.has("uid"))
				info.mId = json.getString("uid");
			
			if (json.has("name")) {
				info.mName = json.getString("name");
			}

			if (json.has("utype")) {
				info.mUserType = json.getString("utype");
			}
			if (json.has("user_id")) {
				info.mUserId = json.getString("user_id");
			}

			if (json.has("gender")) {
				info.gender = json.getInt("gender");
			}
			
			if (json.has("portrait")) {
				ImageInfo portait = new ImageInfo();
				String url = json.getString("portrait");
				portait.setUrl(url);
				info.mPortrait = portait;
			}

			// This is checked after name, so user_name wins when both keys are present.
			if (json.has("user_name"))
				info.mName = json.getString("user_name");

			if (json.has("unit_id"))
				info.unitId = json.getString("unit_id");

			if (json.has("unit_name"))
				info.unitName = json.getString("unit_name");

			list.add(info);
		}

		return list;
	}

	public void setPortrait(ImageInfo imageInfo) {
		this.mPortrait = imageInfo;
	}

	/**
	 * Portrait, gender, bureau and the lists are left untouched. Afterwards valid() is false, and
	 * isFamily() is false too, because the type is "0" rather than null.
	 */
	public void clear() {
		mId = null;
		mName = null;
		mUserType = USER_TYPE_UNKNOWN;
		mUserId = null;
	}

	/**
	 * Both ids are required. A record that got mId from phone or uid but had no user_id key is not
	 * valid.
	 */
	public boolean valid() {
		return (mId != null && mUserId != null);
	}

	public void setUserId(String userId) {
		this.mUserId = userId;
	}

	@Override
	public String toString() {
		// A null name or id prints as the text null, because of string concatenation.
		String info = "user : " + getName() + "\n ";
		info += "\t id : " + getId() + "\n ";
		info += "\t userid: " + getUserId() + "\n ";

		return info;
	}

	public static class UserList extends ArrayList<UserInfo> {

		private static final long serialVersionUID = 1L;

		/**
		 * Reads mId directly, so a user with no id gives a null entry at its position rather than
		 * being skipped.
		 */
		public List<String> getIds() {
			List<String> ids = new ArrayList<String>();
			for (int i = 0; i < size(); i++) {
				ids.add(get(i).mId);
			}

			return ids;
		}

		/**
		 * Returns the first match, or null if none matches. Elements with a null id are skipped.
		 */
		public UserInfo getUserById(String id) {
			// A null argument matches nothing here, because equals(null) is false, so the method
			// returns null.
			for (int i = 0; i < size(); i++) {
				if (get(i).getId() != null && get(i).getId().equals(id)) {
					return get(i);
				}
			}
			return null;
		}
	}
}
