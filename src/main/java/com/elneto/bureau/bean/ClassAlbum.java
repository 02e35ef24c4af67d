/*
 * Holds one class album post and its nested reply type, built either from server JSON or from an
 * Android Parcel. The static parse methods read JSON field by field: absent keys keep their
 * defaults, and where two keys feed one field, the key read later wins. writeToParcel and the
 * protected Parcel constructor must visit fields in exactly the same order, because a Parcel is
 * read back by position; CREATOR hands that constructor to the framework. AlbumComment repeats the
 * pattern for reply entries, with its own array parser and parcel pair.
 */
package com.elneto.bureau.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassAlbum implements Parcelable {
	private String mId;
	/**
	 * Public and mutable: parse appends to it directly, existImage scans it, and setmImgs swaps
	 * the whole list reference.
	 */
	public ArrayList<ImageInfo> mImgs = new ArrayList<ImageInfo>();
	private ArrayList<AudioInfo> mAudios = new ArrayList<AudioInfo>();
	String mUserid;
	String mBabyid;
	String mTitle;
	private Date mTime;
	private String mNote;
	/**
	 * Unlike the other lists this one has no initializer, so it stays null unless setVideos or the
	 * Parcel constructor supplies a list.
	 */
	private List<String> mVideos;
	private String mSenderName;
	List<ChildInfo> mChildren = new ArrayList<ChildInfo>();
	private String mSender;
	private String target;
	String location;
	String mClassId;
	ImageInfo mPortrait;
	/**
	 * Kept as text even though parse may fill read from the integer key replyNum, converted with
	 * String.valueOf.
	 */
	private String total;
	private String read;
	private String teacherName;
	/**
	 * 老师性别
	 */
	int teacherGender;

	private int flowerNums;
	private int send;
	private int showFlower;
	private String tPortrait;
	/**
	 * 图片数量
	 */
	private int albumNum;
	/**
	 * 是否视频动态
	 */
	private int isVideo;
	/**
	 * 视频地址
	 */
	private String videoPath;
	/**
	 * 视频图片地址
	 */
	private String videoImg;
	private VideoInfo videoInfo;
	private String videoId;
	/**
	 * 趣拍视频路径
	 */
	private String qupaiVideoPath;
	/**
	 * 趣拍视频首图
	 */
	private String qupaiVideoImage;

	private String className;

	/**
	 * Starts empty so parse can append keywords without a null check; setKeywords replaces the
	 * reference rather than copying.
	 */
	private List<String> keywords = new ArrayList<String>();

	/**
	 * parse does not fill this list; it is exposed live through getComments and carried through
	 * the parcel as a typed list.
	 */
	ArrayList<GrowComment> comments = new ArrayList<GrowComment>();



	public List<String> getKeywords() {
		return keywords;
	}

	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public int getFlowerNums() {
		return flowerNums;
	}

	public void setFlowerNums(int flowerNums) {
		this.flowerNums = flowerNums;
	}

	public int getSend() {
		return send;
	}

	public void setSend(int send) {
		this.send = send;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public VideoInfo getVideoInfo() {
		return videoInfo;
	}

	public int getShowFlower() {
		return showFlower;
	}

	public void setShowFlower(int showFlower) {
		this.showFlower = showFlower;
	}

	public void setVideoInfo(VideoInfo videoInfo) {
		this.videoInfo = videoInfo;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public String getVideoImg() {
		return videoImg;
	}

	public void setVideoImg(String videoImg) {
		this.videoImg = videoImg;
	}

	public int getIsVideo() {
		return isVideo;
	}

	public void setIsVideo(int isVideo) {
		this.isVideo = isVideo;
	}

	public int getAlbumNum() {
		return albumNum;
	}

	public void setAlbumNum(int albumNum) {
		this.albumNum = albumNum;
	}

	public String gettPortrait() {
		return tPortrait;
	}

	public void settPortrait(String tPortrait) {
		this.tPortrait = tPortrait;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}

	public String getClassId() {
		return mClassId;
	}

	public String getTitle() {
		return mTitle;
	}

	public ImageInfo getPortrait() {
		return mPortrait;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * Compares each image's local path with the given id, ignoring case, and stops at the first
	 * match; an empty image list yields false.
	 */
	public boolean existImage(String id) {
		boolean result = false;
		for (int i = 0; i < mImgs.size(); i++) {
			if (mImgs.get(i).mLocalPath.equalsIgnoreCase(id)) {
				result = true;
				break;
			}
		}
		return result;
	}
	public String getQupaiVideoPath() {
		return qupaiVideoPath;
	}

	public void setQupaiVideoPath(String qupaiVideoPath) {
		this.qupaiVideoPath = qupaiVideoPath;
	}

	public String getQupaiVideoImage() {
		return qupaiVideoImage;
	}

	public void setQupaiVideoImage(String qupaiVideoImage) {
		this.qupaiVideoImage = qupaiVideoImage;
	}

	public int getTeacherGender() {
		return teacherGender;
	}

	public void setTeacherGender(int teacherGender) {
		this.teacherGender = teacherGender;
	}

	public List<ChildInfo> getChildren() {
		return mChildren;
	}

	public String getId() {
		return this.mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public Date getTime() {
		return this.mTime;
	}

	public void setTime(Date time) {
		this.mTime = time;
	}

	public String getNote() {
		return this.mNote;
	}

	public void setNote(String note) {
		this.mNote = note;
	}

	/**
	 * Replaces the list reference, so later changes to the caller's list show up here.
	 */
	public void setmImgs(ArrayList<ImageInfo> mImgs) {
		this.mImgs = mImgs;
	}

	public ArrayList<ImageInfo> getImgs() {
		return this.mImgs;
	}

	public ArrayList<AudioInfo> getAudios() {
		return this.mAudios;
	}

	public void setRadios(ArrayList<AudioInfo> audios) {
		this.mAudios = audios;
	}

	public List<String> getVideos() {
		return this.mVideos;
	}

	public void setVideos(List<String> videos) {
		this.mVideos = videos;
	}

	public String getSender() {
		return this.mSender;
	}

	public void setSender(String value) {
		this.mSender = value;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String value) {
		this.location = value;
	}

	public ClassAlbum() {
		super();
	}

	public ArrayList<GrowComment> getComments() {
		return comments;
	}

	/**
	 * Sets only id, time and note; the lists still come from their field initializers.
	 */
	public ClassAlbum(String id, Date time, String note) {
		this.mId = id;
		this.mTime = time;
		this.mNote = note;
	}

	public String getSenderName() {
		return mSenderName;
	}

	/**
	 * Each array element must be a JSON object; a failure on any element aborts the whole call and
	 * no partial list is returned.
	 */
	public static List<ClassAlbum> parse(JSONArray array)
			throws Exception {
		ArrayList<ClassAlbum> results = new ArrayList<ClassAlbum>();
		for (int i = 0; i < array.length(); i++) {
			results.add(parse(array.getJSONObject(i)));
		}
		return results;
	}

	/**
	 * Builds an album from one server object. Only keys present are read, so missing ones leave 0,
	 * null or empty lists; a key of the wrong type throws, except where a local try block catches
	 * it.
	 */
	public static ClassAlbum parse(JSONObject obj) throws Exception {
		ClassAlbum item = new ClassAlbum();

		// Each keyword element is turned into text with toString, so numbers in the array become
		// strings.
		if(obj.has("keyword")){
			JSONArray key=obj.getJSONArray("keyword");
			for(int i=0;i<key.length();i++){
				item.keywords.add(key.get(i).toString());
			}
		}

        if(obj.has("show_flower")){
			item.showFlower=obj.getInt("show_flower");
		}
		if (obj.has("flower")) {// 花的数量
			item.flowerNums = obj.getInt("flower");
		}
		if (obj.has("send")) {// 是否送花
			item.send = obj.getInt("send");
		}

		if (obj.has("time")) {
			// The server sends seconds; appending "000" turns them into milliseconds, e.g.
			// "1500000000" becomes 1500000000000. Formatting and re-parsing with the same pattern
			// in the default time zone keeps the instant to whole seconds. A non-numeric value
			// throws out of parse.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			item.mTime = sdf.parse(sdf.format(Long.parseLong(obj
					.getString("time") + "000")));
		}

		if (obj.has("content")) {
			item.mNote = obj.getString("content");
		}
		if (obj.has("title")) {
			item.mTitle = obj.getString("title");
		}
		if (obj.has("class_id")) {
			item.mClassId = obj.getString("class_id");
		}
		if (obj.has("album_id")) {
			item.mId = obj.getString("album_id");
		}

		if (obj.has("teacher_id")) {
			item.mSender = obj.getString("teacher_id");
		}
		// A name that cannot be read as a string leaves the sender name empty instead of failing
		// the whole album.
		try {
			if (obj.has("name")) {
				item.mSenderName = obj.getString("name");
			}
		} catch (Exception e) {
			item.mSenderName="";
		}

		// The teacher portrait is wrapped in an ImageInfo with only its url set, while portrait is
		// kept as a plain string in tPortrait.
		if (obj.has("teacher_portrait")) {
			ImageInfo teacherImg = new ImageInfo();
			teacherImg.setUrl(obj.getString("teacher_portrait"));
			item.mPortrait = teacherImg;
		}
		if (obj.has("portrait")) {
			item.tPortrait = obj.getString("portrait");
		}
		if(obj.has("teacher_gender")){
			item.teacherGender = obj.getInt("teacher_gender");
		}
		// gender is read after teacher_gender and overrides it; if gender is present but not an
		// int, the value becomes 0 even when teacher_gender was valid.
		try {
			if(obj.has("gender")){
				item.teacherGender = obj.getInt("gender");
			}
		} catch (Exception e) {
			item.teacherGender=0;
			e.printStackTrace();
		}
		if (obj.has("total")) {
			item.total = obj.getString("total");
		}
		if (obj.has("read")) {
			item.read = obj.getString("read");
		}
		// replyNum, when present, overwrites whatever read held from the read key.
		if (obj.has("replyNum")) {
			item.read = String.valueOf(obj.getInt("replyNum"));
		}
		if (obj.has("teacher_name")) {
			item.teacherName = obj.getString("teacher_name");
		}

		// 图片数量
		if (obj.has("imageNum")) {
			item.albumNum = obj.getInt("imageNum");
		}

		if (obj.has("class_name")) {
			item.className = obj.getString("class_name");
		}
		// Elements may be objects or plain strings. ImageInfo.parse is tried first; if it throws,
		// the fresh ImageInfo made before the try gets the element's text as its url. If that
		// fallback also fails, the exception leaves parse.
		if (obj.has("image")) {
			JSONArray imgs = obj.getJSONArray("image");
			for (int i = 0; i < imgs.length(); i++) {
				ImageInfo image = new ImageInfo();
				try {
					image = ImageInfo.parse(imgs.getJSONObject(i));
					item.mImgs.add(image);
				} catch (Exception e) {
					image.setUrl(imgs.getString(i));
					item.mImgs.add(image);
				}
			}
		}
		// show_name is read after class_name, so it wins when both are present.
		if (obj.has("show_name")) {
			item.className = obj.getString("show_name");
		}
		if (obj.has("is_video")) { // 是否为视频动态
			// A non-integer is_video is treated as 0 rather than failing the album.
			try {
				item.isVideo = obj.getInt("is_video");
			} catch (Exception e) {
				item.isVideo = 0;
			}

		}
		// Only the first element of the video array is used; an empty array leaves all video
		// fields untouched. The element must be a JSON object or the cast throws.
		if (obj.has("video")) {// 视频动态
			JSONArray videos = obj.getJSONArray("video");
			if (videos.length() > 0) {
				JSONObject video = (JSONObject) videos.get(0);

				if (video.has("video_id")) {
					item.videoId = video.getString("video_id");
				}
				if (video.has("oss_url")) {
					item.videoPath = video.getString("oss_url");
				}
				if (video.has("img_oss_url")) {
					item.videoImg = video.getString("img_oss_url");
				}
				// img_url is checked after img_oss_url, so it takes precedence for the cover
				// image.
				if (video.has("img_url")) {
					item.videoImg = video.getString("img_url");
				}
				if(video.has("video_url")){
					item.videoPath = video.getString("video_url");
				}
				// Priority for the video path runs sequel_url, then video_url, then oss_url; an
				// empty sequel_url is skipped so an earlier path is kept.
				if(video.has("sequel_url")){
					if(video.getString("sequel_url")!=null && !"".equals(video.getString("sequel_url"))){
						item.videoPath = video.getString("sequel_url");
					}
				}
			}
		}



		return item;

	}

	/**
	 * 0 means no special contents such as file descriptors are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.mId);
		dest.writeString(this.mUserid);
		dest.writeString(this.mBabyid);
		dest.writeString(this.mTitle);
		dest.writeInt(this.teacherGender);
		// A null time is written as -1, which the reader turns back into null.
		dest.writeLong(this.mTime != null ? this.mTime.getTime() : -1);
		dest.writeString(this.mNote);
		dest.writeTypedList(this.mImgs);
		dest.writeTypedList(this.mAudios);
		dest.writeStringList(this.mVideos);
		dest.writeString(this.mSenderName);
		dest.writeTypedList(this.mChildren);
		dest.writeString(this.mClassId);
		dest.writeString(this.total);
		dest.writeString(this.read);
		dest.writeString(this.teacherName);
		dest.writeInt(this.flowerNums);
		dest.writeInt(this.send);
		dest.writeInt(this.showFlower);
		dest.writeString(this.tPortrait);
		dest.writeInt(this.albumNum);
		dest.writeInt(this.isVideo);
		dest.writeString(this.videoPath);
		dest.writeString(this.videoImg);
		dest.writeParcelable(this.videoInfo, flags);
		dest.writeString(this.videoId);
		dest.writeString(this.qupaiVideoPath);
		dest.writeString(this.qupaiVideoImage);
		dest.writeString(this.className);
		dest.writeStringList(this.keywords);
		dest.writeParcelable(this.mPortrait, flags);
		dest.writeString(this.mSender);
		dest.writeString(this.target);
		dest.writeString(this.location);
		dest.writeTypedList(this.comments);
	}

	/**
	 * Reads fields in the exact order writeToParcel wrote them. The lists are rebuilt through each
	 * element type's CREATOR, and the nested Parcelables use their class's loader.
	 */
	protected ClassAlbum(Parcel in) {
		this.mId = in.readString();
		this.mUserid = in.readString();
		this.mBabyid = in.readString();
		this.mTitle = in.readString();
		this.teacherGender = in.readInt();
		long tmpMTime = in.readLong();
		// -1 is the marker for a missing time written by writeToParcel.
		this.mTime = tmpMTime == -1 ? null : new Date(tmpMTime);
		this.mNote = in.readString();
		this.mImgs = in.createTypedArrayList(ImageInfo.CREATOR);
		this.mAudios = in.createTypedArrayList(AudioInfo.CREATOR);
		this.mVideos = in.createStringArrayList();
		this.mSenderName = in.readString();
		this.mChildren = in.createTypedArrayList(ChildInfo.CREATOR);
		this.mClassId = in.readString();
		this.total = in.readString();
		this.read = in.readString();
		this.teacherName = in.readString();
		this.flowerNums = in.readInt();
		this.send = in.readInt();
		this.showFlower = in.readInt();
		this.tPortrait = in.readString();
		this.albumNum = in.readInt();
		this.isVideo = in.readInt();
		this.videoPath = in.readString();
		this.videoImg = in.readString();
		this.videoInfo = in.readParcelable(VideoInfo.class.getClassLoader());
		this.videoId = in.readString();
		this.qupaiVideoPath = in.readString();
		this.qupaiVideoImage = in.readString();
		this.className = in.readString();
		this.keywords = in.createStringArrayList();
		this.mPortrait = in.readParcelable(ImageInfo.class.getClassLoader());
		this.mSender = in.readString();
		this.target = in.readString();
		this.location = in.readString();
		this.comments = in.createTypedArrayList(GrowComment.CREATOR);
	}

	/**
	 * Parcel and Intent extras look up this field to rebuild albums and arrays of albums.
	 */
	public static final Parcelable.Creator<ClassAlbum> CREATOR = new Parcelable.Creator<ClassAlbum>() {
		@Override
		public ClassAlbum createFromParcel(Parcel source) {
			return new ClassAlbum(source);
		}

		@Override
		public ClassAlbum[] newArray(int size) {
			return new ClassAlbum[size];
		}
	};

	/**
	 * One reply under an album, with sender and reply-target ids and names, parsed from the
	 * server's reply list and passed between components through a Parcel.
	 */
	public static class AlbumComment implements Parcelable {
		private String mId;
		private String mAlbumId;
		/**
		 * send
		 */
		private String sender;
		/**
		 * reply
		 */
		private String target;
		private Date time;
		private String content;
		private String targetName;
		private String senderName;
		private String mSenderPortrait;
		private String senderType;
		private int commentCount;
		private String gender;

		public int getCommentCount() {
			return commentCount;
		}

		public void setCommentCount(int commentCount) {
			this.commentCount = commentCount;
		}

		public String getGender() {
			return gender;
		}

		public void setGender(String gender) {
			this.gender = gender;
		}

		public String getSenderType() {
			return senderType;
		}

		public void setSenderType(String senderType) {
			this.senderType = senderType;
		}

		public String getSenderPortrait() {
			return mSenderPortrait;
		}

		public void setSenderPortrait(String senderPortrait) {
			this.mSenderPortrait = senderPortrait;
		}

		public String getmAlbumId() {
			return mAlbumId;
		}

		public void setmAlbumId(String mAlbumId) {
			this.mAlbumId = mAlbumId;
		}

		public String getmId() {
			return mId;
		}

		public void setmId(String mId) {
			this.mId = mId;
		}

		public AlbumComment() {

		}

		public void setSenderName(String senderName) {
			this.senderName = senderName;
		}

		public void setTargetName(String targetName) {
			this.targetName = targetName;
		}

		public String getSenderName() {
			return this.senderName;
		}

		public String getTargetName() {
			return this.targetName;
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

		/**
		 * True when there is no one to show as the reply target: target null, blank, "0" after
		 * trimming, the text "null", or the same as sender. For example sender "12" with target
		 * "12" gives true. The "null" test does not trim, so " null" gives false.
		 */
		public boolean ignoreTarget() {
			return (this.target == null
					|| this.target.trim().equals("")
					|| this.target.trim().equalsIgnoreCase("0")
					|| this.target.equalsIgnoreCase("null") || this.target
					.equals(this.sender));
		}

		public  static  ArrayList<AlbumComment> parse(JSONObject jsonObject) throws Exception{
			AlbumComment comment = new AlbumComment();
			if(jsonObject.has("commentCount")){

			}

			return null;
		}
		/**
		 * Maps the server's send and reply keys onto sender and target fields. commentCount and
		 * mAlbumId are not set here and stay at 0 and null. Each element must be an object, or the
		 * whole call throws.
		 */
		public static ArrayList<AlbumComment> parse(JSONArray array)
				throws Exception {
			ArrayList<AlbumComment> results = new ArrayList<AlbumComment>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject itemObj = array.getJSONObject(i);
				AlbumComment comment = new AlbumComment();
				if (itemObj.has("reply_id")) {
					comment.mId = itemObj.getString("reply_id");
				}
				if (itemObj.has("content")) {
					comment.content = itemObj.getString("content");
				}
				if (itemObj.has("user_id_send")) {
					comment.sender = itemObj.getString("user_id_send");
				}
				if (itemObj.has("user_name_send")) {
					comment.senderName = itemObj.getString("user_name_send");
				}
				if (itemObj.has("user_id_reply")) {
					comment.target = itemObj.getString("user_id_reply");
				}
				if (itemObj.has("user_name_reply")) {
					comment.targetName = itemObj.getString("user_name_reply");
				}
				if (itemObj.has("send_portrait")) {
					comment.mSenderPortrait = itemObj
							.getString("send_portrait");
				}
				// Same seconds-to-milliseconds conversion as the album time, e.g. "1500000000"
				// becomes 1500000000000.
				if (itemObj.has("time")) {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					comment.time = sdf.parse(sdf.format(Long.parseLong(itemObj
							.getString("time") + "000")));
				}
				if (itemObj.has("utype")) {
					comment.senderType = itemObj.getString("utype");

				}
				if(itemObj.has("gender")){
					comment.gender = itemObj.getString("gender");
				}
				results.add(comment);
			}
			return results;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// mAlbumId is written before mId, and the Parcel constructor reads in that same order.
			dest.writeString(this.mAlbumId);
			dest.writeString(this.mId);
			dest.writeString(this.sender);
			dest.writeString(this.target);
			// As in the album, -1 stands for a null time.
			dest.writeLong(this.time != null ? this.time.getTime() : -1);
			dest.writeString(this.content);
			dest.writeString(this.targetName);
			dest.writeString(this.senderName);
			dest.writeString(this.mSenderPortrait);
			dest.writeString(this.senderType);
			dest.writeInt(this.commentCount);
			dest.writeString(this.gender);
		}

		/**
		 * Mirrors writeToParcel field for field; any change to either side must be made to both.
		 */
		protected AlbumComment(Parcel in) {
			this.mAlbumId = in.readString();
			this.mId = in.readString();
			this.sender = in.readString();
			this.target = in.readString();
			long tmpTime = in.readLong();
			this.time = tmpTime == -1 ? null : new Date(tmpTime);
			this.content = in.readString();
			this.targetName = in.readString();
			this.senderName = in.readString();
			this.mSenderPortrait = in.readString();
			this.senderType = in.readString();
			this.commentCount = in.readInt();
			this.gender = in.readString();
		}

		public static final Parcelable.Creator<AlbumComment> CREATOR = new Parcelable.Creator<AlbumComment>() {
			@Override
			public AlbumComment createFromParcel(Parcel source) {
				return new AlbumComment(source);
			}

			@Override
			public AlbumComment[] newArray(int size) {
				return new AlbumComment[size];
			}
		};
	}
}
