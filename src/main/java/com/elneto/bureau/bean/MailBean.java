/*
 * Turns server JSON for mailbox letters into MailBean objects, each with its list of ReplyBean
 * replies. The array parse hands each element to the object parse. That method fills the text
 * fields with optString and optInt defaults, passes images to ImageInfo.parseList and builds each
 * reply inline. After parsing, only the reply status can change, through setIs_reply.
 */
package com.elneto.bureau.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A letter in the bureau's mailbox, with its replies.
 */
public class MailBean {

	private String mail_id;
	private String sender;
	private String date;
	private String content;
	private String address;
	private String head_img;
	private String phone;
	private String school;
	/**
	 * 0 unread, 1 read and not replied, 2 replied.
	 */
	private int is_reply;
	/**
	 * Starts as an empty list, so a letter whose JSON has no "imgage" key still returns a list
	 * from getImgage.
	 */
	private ArrayList<ImageInfo> imgage = new ArrayList<ImageInfo>();
	private List<ReplyBean> reply = new ArrayList<ReplyBean>();

	/**
	 * Reads "mail_id", "sender", "date", "content", "address", "head_img", "phone", "school",
	 * "is_reply", "imgage" (image objects or URLs) and "reply" ("head_img", "reply_name",
	 * "reply_date", "content").
	 */
	public static MailBean parse(JSONObject obj) throws Exception {
		MailBean mail = new MailBean();
		mail.mail_id = obj.optString("mail_id");
		mail.sender = obj.optString("sender");
		mail.date = obj.optString("date");
		mail.content = obj.optString("content");
		mail.address = obj.optString("address");
		// With a null fallback, a missing head_img stays null, while the other text fields fall
		// back to empty text; callers can test for a missing avatar with null.
		mail.head_img = obj.optString("head_img", null);
		mail.phone = obj.optString("phone");
		mail.school = obj.optString("school");
		// optInt gives 0 when "is_reply" is missing or not numeric, so such a letter counts as
		// unread.
		mail.is_reply = obj.optInt("is_reply");
		// Without the key the empty list is kept; if the key holds something other than an array,
		// getJSONArray throws and parse passes the exception on.
		if (obj.has("imgage")) {
			mail.imgage = ImageInfo.parseList(obj.getJSONArray("imgage"));
		}
		if (obj.has("reply")) {
			JSONArray array = obj.getJSONArray("reply");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				ReplyBean replyBean = new ReplyBean();
				replyBean.head_img = item.optString("head_img", null);
				replyBean.reply_name = item.optString("reply_name");
				replyBean.reply_date = item.optString("reply_date");
				replyBean.content = item.optString("content");
				// Replies keep the server's order; an element that is not an object makes
				// getJSONObject throw and aborts the whole letter.
				mail.reply.add(replyBean);
			}
		}
		return mail;
	}

	public static List<MailBean> parse(JSONArray array) throws Exception {
		List<MailBean> list = new ArrayList<MailBean>();
		for (int i = 0; i < array.length(); i++) {
			// One bad element throws out of the loop, so the caller gets an exception and no
			// partial list.
			list.add(parse(array.getJSONObject(i)));
		}
		return list;
	}

	public String getMail_id() {
		return mail_id;
	}

	public String getSender() {
		return sender;
	}

	public String getDate() {
		return date;
	}

	public String getContent() {
		return content;
	}

	public String getAddress() {
		return address;
	}

	public String getHead_img() {
		return head_img;
	}

	public String getPhone() {
		return phone;
	}

	public String getSchool() {
		return school;
	}

	public int getIs_reply() {
		return is_reply;
	}

	public void setIs_reply(int is_reply) {
		this.is_reply = is_reply;
	}

	/**
	 * Returns the live list, so a caller's changes show in this letter.
	 */
	public ArrayList<ImageInfo> getImgage() {
		return imgage;
	}

	public List<ReplyBean> getReply() {
		return reply;
	}

	/**
	 * A reply to a letter.
	 */
	public static class ReplyBean {

		private String head_img;
		private String reply_name;
		private String reply_date;
		private String content;

		public String getHead_img() {
			return head_img;
		}

		public String getReply_name() {
			return reply_name;
		}

		public String getReply_date() {
			return reply_date;
		}

		public String getContent() {
			return content;
		}
	}
}
