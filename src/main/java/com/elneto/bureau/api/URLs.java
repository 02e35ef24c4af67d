/*
 * Holds the full URLs of server endpoints, each made of the shared base address followed by one
 * path segment.
 */
package com.elneto.bureau.api;

/**
 * Endpoints that ApiClient names by constant; the others are written inline there.
 */
public class URLs {

	/**
	 * Every constant below is built from this base, so changing it moves all of these endpoints
	 * together.
	 */
	private static final String BUREAU = "http://app-server.example/bureau/";

	/**
	 * These are compile-time constants and are copied into the classes that use them, so changing
	 * one also needs those classes rebuilt.
	 */
	public static final String SEND_MAILBOX_REPLY = BUREAU + "mailBoxReply";
	public static final String GET_ENROLL_SHOOL_LIST = BUREAU + "recruitSchoolList";
	public static final String OPEN_RECRUIT = BUREAU + "openRecruit";
	public static final String ADD_SCHOOL = BUREAU + "addSchool";
	public static final String RECRUIT_DETAIL = BUREAU + "recruitDetail";
	public static final String GET_HISTORY_RECRUIT_ENROLS = BUREAU + "historyRecruitEnrols";
	public static final String GET_RECRUIT_ENROLS = BUREAU + "recruitEnrols";
	public static final String GET_ENROLDETAIL = BUREAU + "enrolDetail";
	public static final String GET_CHILD_ENROL_HISTORY = BUREAU + "childEnrolHistory";
	public static final String GET_CONFIRM_LIST = BUREAU + "confirmList";
	public static final String GET_UNREAD_CONSENSUSNUM = BUREAU + "unreadConsensusNum";
}
