/*
 * Holds a feedback message, a contact and the images attached to it.
 */
package com.elneto.bureau.bean;

import java.util.ArrayList;

/**
 * A feedback message with its contact and images.
 */
public class FeedBack {

	/**
	 * Public and starting empty, so callers add images to it directly.
	 */
	public ArrayList<ImageInfo> mImgs = new ArrayList<ImageInfo>();
	private String contact;
	private String content;

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
