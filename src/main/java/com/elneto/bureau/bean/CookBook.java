/*
 * Parses a day's meal entries from a JSON array into read-only beans with images and likes; only
 * the like count can be changed afterwards. Images and likes are handed to ImageInfo.parseList and
 * LikeInfo.parse.
 */
package com.elneto.bureau.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A school's meal plan of one day.
 */
public class CookBook {

	private String cookId;
	private String ctime;
	private int week;
	/**
	 * Kept as the raw string; by the digit scheme in parse's comment, "12" would mean breakfast
	 * and lunch.
	 */
	private String type;
	private String content;
	private String schoolName;
	private String publishId;
	private ArrayList<ImageInfo> cookImages = new ArrayList<ImageInfo>();
	private int likeCount;
	private List<LikeInfo> likeInfos = new ArrayList<LikeInfo>();

	/**
	 * Reads "cookId", "ctime" ("yyyy-MM-dd HH:mm:ss"), "week" (day number), "type" (digits of the
	 * meals: "1" breakfast, "2" lunch...), "content", "schoolName", "publishId", "cookImages"
	 * (image objects or URLs), "likeCount" and "likeInfos" (LikeInfo).
	 */
	public static List<CookBook> parse(JSONArray array) throws Exception {
		List<CookBook> list = new ArrayList<CookBook>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			CookBook cook = new CookBook();
			cook.cookId = obj.optString("cookId");
			cook.ctime = obj.optString("ctime");
			cook.week = obj.optInt("week");
			cook.type = obj.optString("type");
			// Missing content gives null, while every other missing string here gives an empty
			// string.
			cook.content = obj.optString("content", null);
			cook.schoolName = obj.optString("schoolName");
			cook.publishId = obj.optString("publishId");
			// The image list keeps its empty default when the key is absent and is replaced
			// outright when present.
			if (obj.has("cookImages")) {
				cook.cookImages = ImageInfo.parseList(obj.getJSONArray("cookImages"));
			}
			cook.likeCount = obj.optInt("likeCount");
			if (obj.has("likeInfos")) {
				cook.likeInfos = LikeInfo.parse(obj.getJSONArray("likeInfos"));
			}
			list.add(cook);
		}
		return list;
	}

	public String getCookId() {
		return cookId;
	}

	public String getCtime() {
		return ctime;
	}

	public int getWeek() {
		return week;
	}

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public String getPublishId() {
		return publishId;
	}

	public ArrayList<ImageInfo> getCookImages() {
		return cookImages;
	}

	public int getLikeCount() {
		return likeCount;
	}

	/**
	 * Changes only the count; the likeInfos list keeps what was parsed.
	 */
	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public List<LikeInfo> getLikeInfos() {
		return likeInfos;
	}
}
