package com.elneto.bureau.api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's reply envelope: {"code":"...","message":"...","data":...}. entity holds the data
 * as a JSONObject or JSONArray, other values as a String, and null when it is absent or JSON null.
 */
public class Result {

	private String code;
	private String message;
	public Object entity;

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Returns null when the text is not a JSON object.
	 */
	public static Result parse(String json) throws Exception {
		JSONObject obj;
		try {
			obj = new JSONObject(json);
		} catch (Exception e) {
			return null;
		}
		Result result = new Result();
		result.code = obj.optString("code");
		result.message = obj.optString("message");
		Object data = obj.opt("data");
		if (data == null || data == JSONObject.NULL) {
			result.entity = null;
		} else if (data instanceof JSONObject || data instanceof JSONArray) {
			result.entity = data;
		} else {
			result.entity = data.toString();
		}
		return result;
	}
}
