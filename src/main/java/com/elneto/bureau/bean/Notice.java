/*
 * Models a notice with its text, confirmed and unconfirmed counts, media and replies, built from
 * server JSON by the static parse methods. The JSONObject parse fills each field only when its key
 * is present. It collects images from both a single image key and an images array into mImgs, and
 * builds a NoticeComment per reply that points back to the new notice. The JSONArray overload maps
 * each element through that parse. NoticeComment can also be parsed on its own from a reply array,
 * and then no parent notice is linked.
 */
package com.elneto.bureau.bean;

import com.elneto.bureau.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notice {
	/**校园通知**/
	public static String NOTICE_TYPE_SCHOOL ="school";
	/**班级通知**/
	public static String NOTICE_TYPE_CLASS = "class";
	/***工作群**/
	public static String NOTICE_TYPE_GROUP="group";
	/***政策通知**/
	public static String NOTICE_TYPE_POLICY="policy";

	private String noticeType;
	private String mTitle;
	private String mContent;
	/**
	 * replyType and the count fields are read with getInt, so a non-numeric value throws; absent
	 * keys leave them at 0.
	 */
	private int replyType;
	private int numRead;
	private int numUnread;
	private int replyCount;
	private String sender;
	private String name;
	private String author;
	private Date alarmTime;
	private String noticeId;
	/**
	 * Starts empty and parse appends to it, so a notice without a keyword key has an empty list
	 * rather than null; setKeywords replaces the list itself.
	 */
	private List<String> keywords = new ArrayList<>();
	private String image;
	private Date mTime;
	/**
	 * Receives the single image entry first, then each images entry, in JSON order.
	 */
	public ArrayList<ImageInfo> mImgs = new ArrayList<ImageInfo>();
	private ArrayList<AudioInfo> mAudios = new ArrayList<AudioInfo>();
	/**
	 * parse never fills this, so it stays null unless setmVideos is called.
	 */
	private List<String> mVideos;
	ImageInfo mPortrait;

	/**
	 * parse sets the notice back-reference on each reply it adds here.
	 */
	ArrayList<NoticeComment> comments = new ArrayList<NoticeComment>();

	public Notice() {

	}

	public ArrayList<NoticeComment> getComments() {
		return comments;
	}

	public String getNoticeId() {
		return noticeId;
	}

	public ImageInfo getPortrait() {
		return mPortrait;
	}

	public String getAuthor() {
		return author;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public Date getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(Date alarmTime) {
		this.alarmTime = alarmTime;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setNoticeId(String noticeId) {
		this.noticeId = noticeId;
	}

	public String getmTitle() {
		return mTitle;
	}

	public void setmTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getmContent() {
		return mContent;
	}

	public void setmContent(String mContent) {
		this.mContent = mContent;
	}

	public int getReplyType() {
		return replyType;
	}

	public void setReplyType(int replyType) {
		this.replyType = replyType;
	}

	public int getNumRead() {
		return numRead;
	}

	public void setNumRead(int numRead) {
		this.numRead = numRead;
	}

	public int getNumUnread() {
		return numUnread;
	}

	public void setNumUnread(int numUnread) {
		this.numUnread = numUnread;
	}

	public String getNoticeType() {
		return noticeType;
	}

	public void setNoticeType(String noticeType) {
		this.noticeType = noticeType;
	}

	public Date getmTime() {
		return mTime;
	}

	public void setmTime(Date mTime) {
		this.mTime = mTime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<ImageInfo> getmImgs() {
		return mImgs;
	}

	public void setmImgs(ArrayList<ImageInfo> mImgs) {
		this.mImgs = mImgs;
	}

	public ArrayList<AudioInfo> getmAudios() {
		return mAudios;
	}

	public void setmAudios(ArrayList<AudioInfo> mAudios) {
		this.mAudios = mAudios;
	}

	public List<String> getmVideos() {
		return mVideos;
	}

	public void setmVideos(List<String> mVideos) {
		this.mVideos = mVideos;
	}

	public static Notice parse(JSONObject object) throws Exception {
		Notice notice = new Notice();

		if (object.has("type"))
			notice.noticeType = object.getString("type");

		if (object.has("notice_id"))
			notice.noticeId = object.getString("notice_id");

		if (object.has("title"))
			notice.mTitle = object.getString("title");

		if (object.has("notice"))
			notice.mContent = object.getString("notice");

		if (object.has("name"))
			notice.name = object.getString("name");

		// Each keyword element is stored via toString, so numbers and nested values become strings
		// as well.
		if (object.has("keyword")) {
			JSONArray mGson = object.getJSONArray("keyword");
			for (int i = 0; i < mGson.length(); i++) {
				notice.keywords.add(mGson.get(i).toString());
			}
		}

		if (object.has("replyType"))
			notice.replyType = object.getInt("replyType");

		if (object.has("user_id"))
			notice.sender = object.getString("user_id");

		if (object.has("confirm_number"))
			notice.numRead = object.getInt("confirm_number");

		if (object.has("unconfirm_number"))
			notice.numUnread = object.getInt("unconfirm_number");

		if (object.has("author"))
			notice.author = object.getString("author");

		if (object.has("reply_number"))
			notice.replyCount = object.getInt("reply_number");

		if (object.has("portrait")) {
			ImageInfo portrait = new ImageInfo();
			portrait.setUrl(object.getString("portrait"));
			notice.mPortrait = portrait;
		}

		// Skipped when update_time is absent or StringUtils.isEmpty reports it empty. Otherwise
		// the text must match the pattern, read in the device's default time zone, and a
		// ParseException aborts the whole notice parse.
		if (object.has("update_time") && !StringUtils.isEmpty(object.getString("update_time"))) {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(object.getString("update_time"));
			notice.mTime = date;
		}

		// Each audio element becomes an AudioInfo with file URL and length. An element missing
		// those keys still adds an entry, with those fields left unset.
		if (object.has("audio")) {
			JSONArray array = object.getJSONArray("audio");
			for (int j = 0; j < array.length(); j++) {
				AudioInfo audio = new AudioInfo();
				JSONObject audio_object = array.getJSONObject(j);
				if (audio_object.has("oss_url"))
					audio.m_file = audio_object.getString("oss_url");
				if (audio_object.has("length"))
					audio.m_length = audio_object.getInt("length");
				notice.mAudios.add(audio);
			}
		}

		if (object.has("image")) {
			notice.image = object.getString("image");
			// An empty image string stays in image but adds nothing to mImgs.
			if(!"".equals(notice.image)) {
				ImageInfo imgDemo = new ImageInfo();
				imgDemo.setUrl(notice.image);
				notice.mImgs.add(imgDemo);
			}
		}

		if (object.has("images")) {
			JSONArray array = object.getJSONArray("images");
			for (int j = 0; j < array.length(); j++) {
				JSONObject image_object = array.getJSONObject(j);
				// Elements without oss_url are skipped, so mImgs can hold fewer entries than the
				// images array.
				if (image_object.has("oss_url")) {
					ImageInfo img = new ImageInfo();
					img.setUrl(image_object.getString("oss_url"));
					notice.mImgs.add(img);
				}
			}
		}

		// Reply keys map as follows: reply_id to id, notice to content, user_id_send to sender,
		// name to sender name, user_id_reply to target and reply_name to target name.
		if (object.has("reply")) {
			JSONArray objs = object.getJSONArray("reply");
			for (int i = 0; i < objs.length(); i++) {
				JSONObject cmtObj = objs.getJSONObject(i);
				NoticeComment comment = new NoticeComment();
				if (cmtObj.has("reply_id")) {
					comment.setId(cmtObj.getString("reply_id"));
				}
				if (cmtObj.has("notice")) {
					comment.setContent(cmtObj.getString("notice"));
				}
				if (cmtObj.has("user_id_send")) {
					comment.setSender(cmtObj.getString("user_id_send"));
				}
				if (cmtObj.has("name")) {
					comment.setSenderName(cmtObj.getString("name"));
				}
				if (cmtObj.has("user_id_reply")) {
					comment.setTarget(cmtObj.getString("user_id_reply"));
				}
				if (cmtObj.has("reply_name")) {
					comment.setTargetName(cmtObj.getString("reply_name"));
				}
				if (cmtObj.has("portrait")) {
					comment.setSenderPortrait(cmtObj.getString("portrait"));
				}
				// Same seconds-to-milliseconds step as Message: three zeros are appended, so
				// "1500000000" gives 1500000000000, and the format and parse round trip keeps
				// whole seconds. Unlike Message, a bad value here throws and fails the whole
				// notice. Without the key, the comment keeps its construction time.
				if (cmtObj.has("time")) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String d = sdf.format((new Long(Long.parseLong(cmtObj.getString("time") + "000"))));
					comment.setTime(sdf.parse(d));
				}
				comment.setNotice(notice);
				notice.comments.add(comment);
			}
		}
		return notice;
	}


	public static List<Notice> parse(JSONArray array) throws Exception {
		ArrayList<Notice> ret = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			Notice notice = parse(array.getJSONObject(i));
			ret.add(notice);
		}

		return ret;
	}

	/**
	 * Compares localPath case-insensitively against each image's mLocalPath and stops at the first
	 * hit; an empty image list gives false.
	 */
	public boolean existImage(String localPath) {
		boolean exists = false;

		for (int i = 0; i < mImgs.size(); i++) {
			if (mImgs.get(i).mLocalPath.equalsIgnoreCase(localPath)) {
				exists = true;
				break;
			}
		}

		return exists;
	}

	/**
	 * One reply to a notice, created by either Notice.parse or the standalone NoticeComment.parse.
	 */
	public static class NoticeComment {
		private String sender;
		private String senderName;
		private String target;
		private String targetName;
		private Date time;
		private String content;
		private String mId;
		private String mNoticeId;
		private String mSenderPortrait;
		Notice mNotice;

		/**
		 * Defaults time to the moment of construction, so a reply whose JSON has no time shows
		 * when it was parsed.
		 */
		public NoticeComment() {
			time = new Date();
		}

		public String getNoticeId() {
			return mNoticeId;
		}

		public String getId() {
			return mId;
		}

		public void setId(String id) {
			this.mId = id;
		}

		public String getSenderName() {
			return senderName;
		}

		public void setSenderName(String senderName) {
			this.senderName = senderName;
		}

		public String getTargetName() {
			return targetName;
		}

		public String getSender() {
			return sender;
		}

		public void setSender(String sender) {
			this.sender = sender;
		}

		public String getTarget() {
			return target;
		}

		/**
		 * True when there is no distinct reply target to show: target is null, blank, "0" after
		 * trimming, the text "null" in any case (untrimmed), or equal to sender. For example " 0 "
		 * and "NULL" both return true, as does target "42" when sender is "42".
		 */
		public boolean ignoreTarget() {
			return target == null || target.trim().equals("") || target.trim().equalsIgnoreCase("0") || target.equalsIgnoreCase("null")
					|| target.equals(sender);
		}

		public void setTarget(String target) {
			this.target = target;
		}

		public Date getTime() {
			return time;
		}

		public void setTime(Date time) {
			this.time = time;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public void setNotice(Notice notice) {
			this.mNotice = notice;
		}

		public Notice getNotice() {
			return mNotice;
		}

		public String getSenderPortrait() {
			return mSenderPortrait;
		}

		public void setSenderPortrait(String senderPortrait) {
			this.mSenderPortrait = senderPortrait;
		}

		public void setTargetName(String name) {
			this.targetName = name;
		}

		/**
		 * Repeats the reply mapping of Notice.parse but leaves mNotice null, since no parent
		 * notice is given. A bad time value throws and discards the whole list.
		 */
		public static ArrayList<NoticeComment> parse(JSONArray array) throws Exception {
			ArrayList<NoticeComment> ret = new ArrayList<NoticeComment>();

			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				NoticeComment comment = new NoticeComment();
				if (obj.has("reply_id")) {
					comment.setId(obj.getString("reply_id"));
				}
				if (obj.has("notice")) {
					comment.setContent(obj.getString("notice"));
				}
				if (obj.has("user_id_send")) {
					comment.setSender(obj.getString("user_id_send"));
				}
				if (obj.has("name")) {
					comment.setSenderName(obj.getString("name"));
				}
				if (obj.has("user_id_reply")) {
					comment.setTarget(obj.getString("user_id_reply"));
				}
				if (obj.has("reply_name")) {
					comment.setTargetName(obj.getString("reply_name"));
				}
				if (obj.has("portrait")) {
					comment.setSenderPortrait(obj.getString("portrait"));
				}
				if (obj.has("time")) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String d = sdf.format((new Long(Long.parseLong(obj.getString("time") + "000"))));
					comment.setTime(sdf.parse(d));
				}
				ret.add(comment);
			}

			return ret;
		}
	}

}
