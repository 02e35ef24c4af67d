package com.elneto.bureau.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A public-opinion ("consensus") hit: a post or comment that holds sensitive words.
 */
public class WatchDogBean {

	private String consensusId;
	/**
	 * "1" class dynamic, "2" dynamic comment, "3" notice comment, "4" album comment, "5" private
	 * chat, "6" group chat, "7" policy-notice comment.
	 */
	private String type;
	/**
	 * 0 means the item was deleted.
	 */
	private int status;
	private String senderImg;
	private String senderName;
	private String time;
	private String content;
	private List<String> keyword = new ArrayList<String>();

	/**
	 * Reads "consensusId", "type", "status", "senderImg", "senderName", "time", "content" and
	 * "keyword" (array of words).
	 */
	public static List<WatchDogBean> parse(JSONArray array) throws Exception {
		List<WatchDogBean> list = new ArrayList<WatchDogBean>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			WatchDogBean bean = new WatchDogBean();
			bean.consensusId = obj.optString("consensusId");
			bean.type = obj.optString("type");
			bean.status = obj.optInt("status");
			bean.senderImg = obj.optString("senderImg", null);
			bean.senderName = obj.optString("senderName");
			bean.time = obj.optString("time");
			bean.content = obj.optString("content");
			JSONArray words = obj.optJSONArray("keyword");
			for (int j = 0; words != null && j < words.length(); j++) {
				bean.keyword.add(words.getString(j));
			}
			list.add(bean);
		}
		return list;
	}

	public String getConsensusId() {
		return consensusId;
	}

	public String getType() {
		return type;
	}

	public int getStatus() {
		return status;
	}

	public String getSenderImg() {
		return senderImg;
	}

	public String getSenderName() {
		return senderName;
	}

	public String getTime() {
		return time;
	}

	public String getContent() {
		return content;
	}

	public List<String> getKeyword() {
		return keyword;
	}
}
