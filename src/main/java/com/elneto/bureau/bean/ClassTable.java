/*
 * Parses a day's course entries from a JSON array into read-only beans with their images and
 * likes; only the like count can be changed afterwards. Images and likes are handed to
 * ImageInfo.parseList and LikeInfo.parse.
 */
package com.elneto.bureau.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A school's course plan of one day.
 */
public class ClassTable {

	private String courseId;
	private String ctime;
	private int week;
	private String content;
	private String schoolName;
	private String publishId;
	/**
	 * Both lists start empty and are replaced outright when their key exists, so an entry without
	 * images or likes still has empty lists.
	 */
	private ArrayList<ImageInfo> courseImages = new ArrayList<ImageInfo>();
	private int likeCount;
	private List<LikeInfo> likeInfos = new ArrayList<LikeInfo>();

	/**
	 * Reads "courseId", "ctime" ("yyyy-MM-dd HH:mm:ss"), "week" (day number), "content", "schoolName",
	 * "publishId", "courseImages" (image objects or URLs), "likeCount" and "likeInfos" (LikeInfo).
	 */
	public static List<ClassTable> parse(JSONArray array) throws Exception {
		List<ClassTable> list = new ArrayList<ClassTable>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			ClassTable course = new ClassTable();
			course.courseId = obj.optString("courseId");
			course.ctime = obj.optString("ctime");
			course.week = obj.optInt("week");
			// Unlike the other strings, a missing content gives null rather than an empty string,
			// so callers must null-check it.
			course.content = obj.optString("content", null);
			course.schoolName = obj.optString("schoolName");
			course.publishId = obj.optString("publishId");
			if (obj.has("courseImages")) {
				course.courseImages = ImageInfo.parseList(obj.getJSONArray("courseImages"));
			}
			course.likeCount = obj.optInt("likeCount");
			if (obj.has("likeInfos")) {
				course.likeInfos = LikeInfo.parse(obj.getJSONArray("likeInfos"));
			}
			list.add(course);
		}
		return list;
	}

	public String getCourseId() {
		return courseId;
	}

	public String getCtime() {
		return ctime;
	}

	public int getWeek() {
		return week;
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

	public ArrayList<ImageInfo> getCourseImages() {
		return courseImages;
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
