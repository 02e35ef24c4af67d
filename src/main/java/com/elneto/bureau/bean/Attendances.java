package com.elneto.bureau.bean;

import org.json.JSONObject;

/**
 * Attendance records of a child.
 */
public class Attendances {

	/**
	 * A child's attendance entry (the "logInfo" object next to "logStatus"). None of its keys is
	 * shown anywhere, so it keeps none.
	 */
	public static class AttendInfo {

		public static AttendInfo parse(JSONObject object) {
			return new AttendInfo();
		}
	}
}
