/*
 * Parses one class post from a JSON object, with its keywords, images, likes and comments, and
 * picks the placeholder avatar to show for its poster. parse builds the Comment objects itself and
 * hands images to ImageInfo.parseList and likes to LikeInfo.parse. getImageOptions reads shared
 * display options from GroupApplication and needs no Dynamic instance. commentState is never read
 * from JSON and changes only through its setter.
 */
package com.elneto.bureau.bean;

import com.elneto.bureau.GroupApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class dynamic (a post by a parent, teacher or principal) with its likes and comments.
 */
public class Dynamic {

	private String portrait;
	/**
	 * "relative", "teacher" or "master".
	 */
	private String type;
	/**
	 * 1 female.
	 */
	private int gender;
	private String content;
	private List<String> keywords = new ArrayList<String>();
	private String name;
	private String updateTime;
	/**
	 * "video" for a video post.
	 */
	private String mediaType;
	private String videoImage;
	private String videoPath;
	/**
	 * Has no default, so it stays null when the JSON lacks imageInfos; callers must null-check it.
	 */
	private ArrayList<ImageInfo> imageInfos;
	private String className;
	/**
	 * 1 normal, 3 blocked automatically, 4 blocked by hand.
	 */
	private int status;
	private List<LikeInfo> likeInfos = new ArrayList<LikeInfo>();
	private List<Comment> comments = new ArrayList<Comment>();
	/**
	 * Starts at 0 and is not part of the server data; only setCommentState changes it.
	 */
	private int commentState;

	/**
	 * Reads "portrait", "type", "gender", "content", "keywords", "name", "updateTime",
	 * "mediaType", "videoImage", "videoPath", "imageInfos" (image objects or URLs), "className",
	 * "status", "likeInfos" (LikeInfo) and "comments" ("type", "senderName", "replyName",
	 * "content").
	 */
	public static Dynamic parse(JSONObject obj) throws Exception {
		Dynamic dynamic = new Dynamic();
		// Portrait, content and the two video fields use a null fallback, so an absent value is
		// null, while the other strings become empty.
		dynamic.portrait = obj.optString("portrait", null);
		dynamic.type = obj.optString("type");
		dynamic.gender = obj.optInt("gender");
		dynamic.content = obj.optString("content", null);
		JSONArray words = obj.optJSONArray("keywords");
		// The null check sits in the loop condition, so a missing keywords array just skips the
		// loop; each element is read as a string.
		for (int i = 0; words != null && i < words.length(); i++) {
			dynamic.keywords.add(words.getString(i));
		}
		dynamic.name = obj.optString("name");
		dynamic.updateTime = obj.optString("updateTime");
		dynamic.mediaType = obj.optString("mediaType");
		dynamic.videoImage = obj.optString("videoImage", null);
		dynamic.videoPath = obj.optString("videoPath", null);
		if (obj.has("imageInfos")) {
			dynamic.imageInfos = ImageInfo.parseList(obj.getJSONArray("imageInfos"));
		}
		dynamic.className = obj.optString("className");
		dynamic.status = obj.optInt("status");
		if (obj.has("likeInfos")) {
			dynamic.likeInfos = LikeInfo.parse(obj.getJSONArray("likeInfos"));
		}
		JSONArray array = obj.optJSONArray("comments");
		// Comments are built field by field in array order; missing keys give empty strings.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			Comment comment = new Comment();
			comment.setType(item.optString("type"));
			comment.setSenderName(item.optString("senderName"));
			comment.setReplyName(item.optString("replyName"));
			comment.setContent(item.optString("content"));
			dynamic.comments.add(comment);
		}
		return dynamic;
	}

	/**
	 * The placeholder avatar for a poster of the given type and gender (1 female).
	 */
	public static DisplayImageOptions getImageOptions(String type, int gender) {
		// Calling equals on the constant lets a null type fall through to the generic avatar. For
		// example ("teacher", 1) gives the gray teacher options, ("teacher", 0) the male ones,
		// ("relative", 1) the mom options and ("x", 1) the default user options.
		if ("teacher".equals(type)) {
			return gender == 1 ? GroupApplication.defaultTeacherOptions_gray
					: GroupApplication.defaultTeacherMaleOptions;
		} else if ("master".equals(type)) {
			return GroupApplication.defaultPrincipalOptions;
		} else if ("relative".equals(type)) {
			return gender == 1 ? GroupApplication.defaultMomOptions : GroupApplication.defaultDadOptions;
		}
		return GroupApplication.defaultUserOptions;
	}

	public String getPortrait() {
		return portrait;
	}

	public String getType() {
		return type;
	}

	public int getGender() {
		return gender;
	}

	public String getContent() {
		return content;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public String getName() {
		return name;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public String getMediaType() {
		return mediaType;
	}

	public String getVideoImage() {
		return videoImage;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public ArrayList<ImageInfo> getImageInfos() {
		return imageInfos;
	}

	public String getClassName() {
		return className;
	}

	public int getStatus() {
		return status;
	}

	public List<LikeInfo> getLikeInfos() {
		return likeInfos;
	}

	public List<Comment> getComments() {
		return comments;
	}

	public int getCommentState() {
		return commentState;
	}

	public void setCommentState(int commentState) {
		this.commentState = commentState;
	}
}
