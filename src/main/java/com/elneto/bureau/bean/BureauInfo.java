/*
 * Maps one bureau record from server JSON onto a plain bean with getters and setters. The static
 * parse methods are the way in: the JSONArray overload turns each array element into an instance
 * through the JSONObject overload. The JSONObject overload copies each key only if it is present,
 * so missing keys leave Java defaults (null, 0, false). The 0/1 integer flags in the JSON become
 * the booleans exposed by the is/set accessors.
 */
package com.elneto.bureau.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BureauInfo {

	private String bureauId;
	private String groupId;
	private String name;
	private String address;
	/**
	 * Raw integer from the "type" key, kept as sent with no mapping to named values.
	 */
	private int uType;
	private String intro;
	private String countyId;
	/**
	 * This flag and the four below are only set by parse, or by their setters, from integer flags
	 * in the JSON.
	 */
	private boolean openConsensus;
	private boolean openMail;
	private boolean openArea;
	private boolean openRecruit;
	private boolean unRead;
	
	public boolean isUnRead() {
		return unRead;
	}

	public void setUnRead(boolean unRead) {
		this.unRead = unRead;
	}

	public boolean isOpenRecruit() {
		return openRecruit;
	}

	public void setOpenRecruit(boolean openRecruit) {
		this.openRecruit = openRecruit;
	}

	public boolean isOpenMail() {
		return openMail;
	}

	public void setOpenMail(boolean openMail) {
		this.openMail = openMail;
	}

	public boolean isOpenArea() {
		return openArea;
	}

	public void setOpenArea(boolean openArea) {
		this.openArea = openArea;
	}

	public boolean isOpenConsensus() {
		return openConsensus;
	}

	public void setOpenConsensus(boolean openConsensus) {
		this.openConsensus = openConsensus;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getBureauId() {
		return bureauId;
	}

	public void setBureauId(String bureauId) {
		this.bureauId = bureauId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getuType() {
		return uType;
	}

	public void setuType(int type) {
		this.uType = type;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getCountyId() {
		return countyId;
	}

	public void setCountyId(String countyId) {
		this.countyId = countyId;
	}

	/**
	 * Returns a list in array order, possibly empty, with one entry per element that is a JSON
	 * object.
	 */
	public static List<BureauInfo> parse(JSONArray array) {
		List<BureauInfo> infos = new ArrayList<BureauInfo>();
		
		for (int i = 0; i < array.length(); i++) {
			try {
				// getJSONObject throws JSONException when element i is not an object; the catch
				// below skips that element and the loop goes on to the next.
				BureauInfo info = parse(array.getJSONObject(i));
				if (info != null) {
					infos.add(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return infos;
	}
	
	/**
	 * Builds a fresh instance and fills it from the keys that are present.
	 */
	public static BureauInfo parse(JSONObject object) {
		BureauInfo info = new BureauInfo();
		
		// A getString or getInt that throws ends the whole block, so fields read before the
		// failing key keep their values and later ones stay at defaults.
		try {
			if(object.has("bureau_id")) {
				info.bureauId = object.getString("bureau_id");
			}
			
			if(object.has("name")) {
				info.name = object.getString("name");
			}
			
			if(object.has("type")) {
				info.uType = object.getInt("type");
			}
			
			if(object.has("address")) {
				info.address = object.getString("address");
			}
			
			if(object.has("intro")) {
				info.intro = object.getString("intro");
			}
			
			if(object.has("county_id")) {
				info.countyId = object.getString("county_id");
			}
			
			if(object.has("group_id")) {
				info.groupId = object.getString("group_id");
			}
			
			// Only the exact value 1 gives true: 1 → true, while 0 or 2 → false; an absent key
			// leaves the default false.
			if(object.has("open_consensus")) {
				int consensus = object.getInt("open_consensus");
				info.openConsensus = (consensus == 1) ? true : false;
			}
			
			if(object.has("open_mail")) {
				int mail = object.getInt("open_mail");
				info.openMail = (mail == 1) ? true : false;
			}
			
			if(object.has("open_area")) {
				int area = object.getInt("open_area");
				info.openArea = (area == 1) ? true : false;
			}
			
			if(object.has("open_recruit")) {
				int recruit = object.getInt("open_recruit");
				info.openRecruit = (recruit == 1) ? true : false;
			}
			
			if(object.has("unread")) {
				int read = object.getInt("unread");
				info.unRead = (read == 1) ? true : false;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Returned even after an exception, so callers never receive null from this method.
		return info;
	}
}
