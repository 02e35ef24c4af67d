/*
 * Holds one comment on a dynamic: who sent it, who it answers and its text.
 */
package com.elneto.bureau.bean;

/**
 * A comment on a dynamic: "reply_dynamic" answers the dynamic, "reply_user" answers a user.
 */
public class Comment {

	/**
	 * Starts as an empty string, so getType returns non-null until setType is given null.
	 */
	private String type = "";
	private String senderName;
	private String replyName;
	private String content;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getReplyName() {
		return replyName;
	}

	/**
	 * Package-private, so only same-package code such as Dynamic.parse can fill it.
	 */
	void setReplyName(String replyName) {
		this.replyName = replyName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
