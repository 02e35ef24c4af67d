/*
 * Describes one queued upload batch: where it goes (type, entityId, classId, user), the post text
 * and options, the media lists, and the progress and state fields. Progress is tracked by count:
 * setNeedUpload sets the target, each finished item calls changeUploadedNum, and done() compares
 * the two. The counters, the pending image list, upLoadState and postState are read and written
 * through synchronized methods on the batch itself, so upload threads and callers see one
 * another's updates. The other fields use plain accessors. The class implements Serializable, so
 * every object held in its fields must also be serializable for serialization to succeed.
 */
package com.elneto.bureau.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 上传批次
 * 
 */
public class UploadBatch implements Serializable {

	// 上传帖子
	public static final int UPLOAD_POST = 1;

	// 上传编辑
	public static final int UPLOAD_EDIT = 2;

	/**
	 * These are the codes for upLoadState. They are plain ints, so setUpLoadState accepts any
	 * number, not only these four.
	 */
	public static final int UPLOAD_STATE_WAIT = 0; // 等待

	public static final int UPLOAD_STATE_UPLOADING = 1; // 上传中

	public static final int UPLOAD_STATE_PAUSE = 2; // 暂停

	public static final int UPLOAD_STATE_FINISH = 3; // 完成

	/**
	 * 上传图片
	 */
	public static final String UPLOAD_IMAGE = "0";

	/**
	 * 上传视频
	 */
	public static final String UPLOAD_VIDEO = "1";
	/**
	 * 上传的ID
	 */
	private String id;
	/**
	 * 上传的分组类型
	 */
	private int type;
	/**
	 * 上传的实体ID,相册ID或者成长历程ID
	 */
	private String entityId;
	/**
	 * 操作时间
	 */
	private String time;
	/**
	 * 登录用户
	 */
	private String user;
	/**
	 * 班级ID
	 */
	private String classId;
	/**
	 * 上传的帖子类型
	 */
	private int postType;
	/**
	 * 帖子任务ID
	 */
	private String taskId;

	/**
	 * 帖子标题
	 */
	private String title;
	/**
	 * 帖子内容
	 */
	private String content;
	/**
	 * 闹铃时间
	 */
	private String alarmTime;
	/**
	 * 回复类型
	 */
	private int replyType;

	/**
	 * 公告类型
	 */
	private int noticeType;

	/**
	 * 需要上传的图片
	 */
	private ArrayList<ImageInfo> needUploadImgs;

	/**
	 * 需要上传的视频
	 */
	private ArrayList<ImageInfo> needUploadVideos = new ArrayList<>();

	/**
	 * 已上传数量
	 */
	private int uploadedNum;

	/**
	 * 待上传数量
	 */
	private int needUpload;

	/**
	 * 选择状态
	 */
	private boolean chooseState = false;

	/**
	 * 上传状态
	 */
	private int upLoadState;

	/**
	 * These are the codes for postState. They are a separate set from the UPLOAD_STATE_* codes
	 * used by upLoadState.
	 */
	public static final int UPLOAD_POST_STATE_NOTREADY = 0;
	public static final int UPLOAD_POST_STATE_READY = 1;

	/**
	 * 发布状态
	 */
	private int postState;

	private String isVideo;

	private int isShow;

	/**
	 * This field is public, so callers can assign it directly as well as through setVideoInfo.
	 * Neither path takes the object's lock.
	 */
	public VideoInfo videoInfo;

	/**
	 * 是否公开可见
	 */
	private String isOpen;

	/**
	 * By name, these are the values for type. Nothing in this class checks type against them.
	 */
	public static final int ALBUM = 1;
	public static final int GROWTH = 2;
	public static final int NOTICE = 3;

	private String childrenIds;

	private String publicTime;

	private String height;
	private String weight;
	private String position;

	private int rangeType;

	public int getRangeType() {
		return rangeType;
	}

	public void setRangeType(int rangeType) {
		this.rangeType = rangeType;
	}

	public ArrayList<ImageInfo> getNeedUploadVideos() {
		return needUploadVideos;
	}

	public void setNeedUploadVideos(ArrayList<ImageInfo> needUploadVideos) {
		this.needUploadVideos = needUploadVideos;
	}

	public int getIsShow() {
		return isShow;
	}

	public void setIsShow(int isShow) {
		this.isShow = isShow;
	}

	/**
	 * By name, these are the values for isShow. The setter does not check them.
	 */
	public static final int UPLOAD_NOTSHOW = 0;
	public static final int UPLOAD_SHOW = 1;

	private ArrayList<ImageInfo> images = new ArrayList<>();
	private ArrayList<AudioInfo> audioInfos = new ArrayList<>();

	public VideoInfo getVideoInfo() {
		return videoInfo;
	}

	public void setVideoInfo(VideoInfo videoInfo) {
		this.videoInfo = videoInfo;
	}

	public String getIsOpen() {
		return isOpen;
	}

	public void setIsOpen(String isOpen) {
		this.isOpen = isOpen;
	}

	public String getChildrenIds() {
		return childrenIds;
	}

	public void setChildrenIds(String childrenIds) {
		this.childrenIds = childrenIds;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getIsVideo() {
		return isVideo;
	}

	public void setIsVideo(String isVideo) {
		this.isVideo = isVideo;
	}

	public String getPublicTime() {
		return publicTime;
	}

	public void setPublicTime(String publicTime) {
		this.publicTime = publicTime;
	}

	public int getNoticeType() {
		return noticeType;
	}

	public void setNoticeType(int noticeType) {
		this.noticeType = noticeType;
	}

	/**
	 * postState uses synchronized accessors, like upLoadState, so a value set on one thread is
	 * seen by a reader on another. The plain getters in this class give no such guarantee.
	 */
	public synchronized int getPostState() {
		return postState;
	}

	public synchronized void setPostState(int postState) {
		this.postState = postState;
	}

	public ArrayList<AudioInfo> getAudioInfos() {
		return audioInfos;
	}

	public void setAudioInfos(ArrayList<AudioInfo> audioInfos) {
		this.audioInfos = audioInfos;
	}

	public ArrayList<ImageInfo> getImages() {
		return images;
	}

	public void setImages(ArrayList<ImageInfo> images) {
		this.images = images;
	}

	/**
	 * needUploadImgs starts as null, while needUploadVideos, images and audioInfos start as empty
	 * lists. Callers must handle null here until setNeedUploadImgs runs.
	 */
	public synchronized ArrayList<ImageInfo> getNeedUploadImgs() {
		return needUploadImgs;
	}

	public synchronized void setNeedUploadImgs(ArrayList<ImageInfo> needUploadImgs) {
		this.needUploadImgs = needUploadImgs;
	}

	/**
	 * This sets the target that done() compares against. It is not derived from the image or video
	 * lists, so the caller must keep it in step with the number of items actually queued.
	 */
	public synchronized void setNeedUpload(int needUpload) {
		this.needUpload = needUpload;
	}

	/**
	 * 执行一次则增加一次上传的数量
	 */
	public synchronized void changeUploadedNum() {
		// This runs under the object's lock, so calls from several upload threads each count once.
		// An unguarded ++ on a shared int can lose increments when threads race.
		this.uploadedNum++;
	}

	/**
	 * 获取需要上传的数量
	 */
	public synchronized int getNeedUpload() {
		return needUpload;
	}

	/**
	 * 判断是否完成
	 */
	public synchronized boolean done() {
		// The test is equality, not >=. With needUpload 3, the third changeUploadedNum makes this
		// true and a fourth makes it false again. If setNeedUpload is never called, both values
		// are 0 and a fresh batch reports done. The nested synchronized getters reenter the same
		// lock.
		return (getUploadedNum() == getNeedUpload());
	}

	/**
	 * 获取已经上传的数量.
	 */
	public synchronized int getUploadedNum() {
		return uploadedNum;
	}

	/**
	 * 获取帖子任务ID
	 *
	 */
	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}

	public int getReplyType() {
		return replyType;
	}

	public void setReplyType(int replyType) {
		this.replyType = replyType;
	}

	public boolean getChooseState() {
		return chooseState;
	}

	public void setChooseState(boolean chooseState) {
		this.chooseState = chooseState;
	}

	public synchronized int getUpLoadState() {
		return upLoadState;
	}

	public synchronized void setUpLoadState(int upLoadState) {
		this.upLoadState = upLoadState;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getPostType() {
		return postType;
	}

	public void setPostType(int postType) {
		this.postType = postType;
	}


	/**
	 * Leaves every field at its default: ints 0, strings null, chooseState false, needUploadImgs
	 * null, and the other lists empty.
	 */
	public UploadBatch() {
	}
	
	public UploadBatch(String id, int type,
			String entityId, String time, String user, String classId,
			int postType, String taskId) {
		this.id = id;
		this.type = type;
		this.entityId = entityId;
		this.time = time;
		this.user = user;
		this.classId = classId;
		this.postType = postType;
		this.taskId = taskId;
		// Only uploadedNum is set here. needUpload, the state fields and the media lists keep
		// their defaults, so setNeedUpload must be called before done() reflects real progress.
		this.uploadedNum =0;
	}

}
