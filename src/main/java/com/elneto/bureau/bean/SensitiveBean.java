/*
 * Parses the watched sensitive words from a JSON array into id and word pairs, one per element in
 * array order.
 */
package com.elneto.bureau.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A sensitive word the public-opinion watch looks for.
 */
public class SensitiveBean {

	private int id;
	private String words;

	/**
	 * Reads "id" and "words".
	 */
	public static List<SensitiveBean> parse(JSONArray array) throws Exception {
		List<SensitiveBean> list = new ArrayList<SensitiveBean>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			SensitiveBean bean = new SensitiveBean();
			// getInt throws when "id" is missing or not numeric, which fails the whole list, while
			// a missing "words" only becomes empty text.
			bean.id = obj.getInt("id");
			bean.words = obj.optString("words");
			list.add(bean);
		}
		return list;
	}

	public int getId() {
		return id;
	}

	public String getWords() {
		return words;
	}
}
