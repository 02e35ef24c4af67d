/*
 * Models a class notice built from server JSON: title, text, counters, reply settings, image and
 * audio attachments, and a list of reply comments. The static parse methods build notices from a
 * JSONObject or JSONArray, turning second-based timestamps into Dates, and give each parsed
 * comment a back-reference to its notice. Notices pass between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle fields in exactly the same order, and the
 * constructor restores the comment back-references, which are not written.
 */
package com.elneto.bureau.bean;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.elneto.bureau.utils.StringUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班级通知
 */
@SuppressWarnings("unused")
public class ClassNotice implements Parcelable {

    /**
     * Codes stored in replyType; parse falls back to REPLY_TYPE_UN_NEED_CONF when the JSON value
     * reads as the text "null".
     */
    public static final int REPLY_TYPE_UN_NEED_CONF = 0;
    public static final int REPLY_TYPE_AUTO_CONF = 1;
    public static final int REPLY_TYPE_NEED_CONF = 2;

    /**
     * Filled from the required "notice_id" key in parse.
     */
    private String mId;
    /**
     * parse never sets this; it only travels through the parcel.
     */
    String mUserid;
    private String mTitle;
    private String mContent;
    /**
     * Stays 0 (REPLY_TYPE_UN_NEED_CONF) when "replyType" is absent.
     */
    private int replyType;
    /**
     * Null when the JSON value is absent, empty, "null", "0" or fails to parse.
     */
    private Date alarmTime;
    private int numRead;
    private int numUnread;
    /**
     * Set by parse from "replyStatus", where any nonzero integer counts as read.
     */
    private boolean isRead;
    private int noticeType;
    /**
     * Raw integer from "need_apply"; needApply() turns it into a boolean.
     */
    private int needApply;
    private int replyCount;
    private String name;
    /**
     * Taken from the "ntype" key as text.
     */
    private String circleNoticeType;
    /**
     * Initialised empty so parse can append to it; setImgs replaces the list by reference.
     */
    public ArrayList<ImageInfo> mImgs = new ArrayList<>();
    private ArrayList<AudioInfo> mAudios = new ArrayList<>();
    /**
     * No initialiser, so this stays null until setVideos or the parcel constructor assigns it;
     * parse never fills it.
     */
    private List<String> mVideos;
    private String mSender;//发送者ID
    private String target;//接收者ID
    private String mSenderName;//发送者名称
    /**
     * Built from "time", which the server sends in seconds.
     */
    private Date mTime;
    /**
     * Set only by the three-argument constructor and the parcel.
     */
    private String mNote;
    /**
     * Wraps the "portrait" URL; null when that key is absent.
     */
    ImageInfo mPortrait;

    /**
     * Every comment added by parse or the parcel constructor has its mNotice pointing back to this
     * notice.
     */
    ArrayList<NoticeComment> comments = new ArrayList<>();
    public ClassNotice() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCircleNoticeType() {
        return circleNoticeType;
    }

    public void setCircleNoticeType(String circleNoticeType) {
        this.circleNoticeType = circleNoticeType;
    }

    public int getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(int noticeType) {
        this.noticeType = noticeType;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public int getReplyType() {
        return replyType;
    }

    public void setReplyType(int replyType) {
        this.replyType = replyType;
    }

    public Date getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(Date alarmTime) {
        this.alarmTime = alarmTime;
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

    public String getTitle() {
        return mTitle;
    }

    public String getContent() {
        return mContent;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public Date getTime() {
        return mTime;
    }

    public void setTime(Date mTime) {
        this.mTime = mTime;
    }

    public ArrayList<ImageInfo> getImgs() {
        return mImgs;
    }

    public void setImgs(ArrayList<ImageInfo> mImgs) {
        this.mImgs = mImgs;
    }

    public ArrayList<AudioInfo> getAudios() {
        return mAudios;
    }

    /**
     * Replaces the audio list by reference; the caller's list becomes the notice's list.
     */
    public void setRadios(ArrayList<AudioInfo> audios) {
        mAudios = audios;
    }

    public List<String> getVideos() {
        return mVideos;
    }

    public void setVideos(List<String> videos) {
        mVideos = videos;
    }

    public String getSender() {
        return mSender;
    }

    public void setSender(String sender) {
        mSender = sender;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String targets) {
        this.target = targets;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * parse never reads a location; it is set only through setLocation or the parcel.
     */
    String location;

    public int getNeedApply() {
        return needApply;
    }

    public void setNeedApply(int needApply) {
        this.needApply = needApply;
    }

    /**
     * True only when needApply is exactly 1; 0, 2 or any other value gives false.
     */
    public boolean needApply() {
        return needApply == 1;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    /**
     * Returns the live list; comments added here keep whatever mNotice they already had.
     */
    public ArrayList<NoticeComment> getComments() {
        return comments;
    }

    public String getSenderName() {
        return mSenderName;
    }

    /**
     * Parses each element in order into one notice; if any element throws, the whole call throws
     * and no partial list is returned.
     */
    public static List<ClassNotice> parse(JSONArray array) throws Exception {
        ArrayList<ClassNotice> cirList = new ArrayList<ClassNotice>();
        for (int i = 0; i < array.length(); i++) {
            cirList.add(parse(array.getJSONObject(i)));
        }
        return cirList;
    }

    /**
     * Only "title", "notice" and "notice_id" are required: getString throws for a missing key,
     * which aborts the parse. The other keys are optional and read only when present.
     */
    @SuppressLint("SimpleDateFormat")
    public static ClassNotice parse(JSONObject circleObj) throws Exception {
        ClassNotice circle = new ClassNotice();
        // An empty "time" string is skipped, leaving mTime null.
        if (circleObj.has("time")&& !StringUtils.isEmpty(circleObj.getString("time"))) {
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            // Appending "000" turns seconds into milliseconds, e.g. "1500000000" becomes
            // 1500000000000. The format-and-parse round trip in the default time zone gives a Date
            // for the same whole second. A non-numeric value throws and aborts the parse.
            circle.mTime = sdf.parse(sdf.format(Long
                    .parseLong(circleObj.getString("time") + "000")));
        }
        circle.mTitle = circleObj.getString("title");
        circle.mContent = circleObj.getString("notice");
        circle.mId = circleObj.getString("notice_id");
        if (circleObj.has("name")) {
            circle.name = circleObj.getString("name");
        }
        // When both keys exist, "show_name" overwrites the value taken from "name".
        if (circleObj.has("show_name")) {
            circle.name = circleObj.getString("show_name");
        }

        if (circleObj.has("replyType")) {
            // org.json returns the text "null" for a JSON null, which maps to the no-confirmation
            // code. Any other value must be an integer, or getInt throws and aborts the parse.
            if (circleObj.getString("replyType") == null || circleObj.getString("replyType").equals("null")) {
                circle.replyType = ClassNotice.REPLY_TYPE_UN_NEED_CONF;
            } else {
                circle.replyType = circleObj.getInt("replyType");
            }
        }
        if (circleObj.has("notice_type")) {
            circle.noticeType = circleObj.getInt("notice_type");
        }
        if (circleObj.has("reply_count")) {
            circle.replyCount = circleObj.getInt("reply_count");
        }

        if (circleObj.has("ntype")) {
            circle.circleNoticeType = circleObj.getString("ntype");
        }


        // Parsed as "yyyy-MM-dd HH:mm" in Locale.CHINA. Parse errors are caught and printed,
        // leaving alarmTime null, so a bad alarm time never aborts the notice.
        if (circleObj.has("alarmTime")) {
            try {
                String tTime = circleObj.getString("alarmTime");
                if (tTime == null || StringUtils.isEmpty(tTime) || tTime.equals("null") || tTime.trim().equals("0")) {
                    circle.alarmTime = null;
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm", Locale.CHINA);
                    circle.alarmTime = sdf.parse(tTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Unlike replyStatus, a non-integer here throws out of parse.
        if (circleObj.has("numRead")) {
            circle.numRead = circleObj.getInt("numRead");
        }

        if (circleObj.has("numUnread")) {
            circle.numUnread = circleObj.getInt("numUnread");
        }

        // A non-integer status is caught and treated as unread instead of aborting the parse.
        if (circleObj.has("replyStatus")) {
            try {
                circle.isRead = circleObj.getInt("replyStatus") != 0;
            } catch (Exception e) {
                e.printStackTrace();
                circle.isRead = false;
            }

        }
        if(circleObj.has("need_apply")) {
            circle.needApply = circleObj.getInt("need_apply");
        }
        // Sender id and name come from the teacher fields; without them both stay null.
        if (circleObj.has("teacher_id")) {
            circle.mSender = circleObj.getString("teacher_id");//老师ID
        }
        if (circleObj.has("teacher_name")) {
            circle.mSenderName = circleObj.getString("teacher_name");//老师名称
        }
        if (circleObj.has("portrait")) {
            // Only the URL is set on this ImageInfo.
            ImageInfo image = new ImageInfo();
            image.setUrl(circleObj.getString("portrait"));
            circle.mPortrait = image;
        }

        // Entries without "img_url" are skipped, so mImgs can hold fewer items than the JSON
        // array.
        if (circleObj.has("img")) {
            JSONArray imgArray = circleObj.getJSONArray("img");
            for (int j = 0; j < imgArray.length(); j++) {
                JSONObject imgObj = imgArray.getJSONObject(j);
                if (imgObj.has("img_url")) {
                    ImageInfo image = new ImageInfo();
                    image.setUrl(imgObj.getString("img_url"));
                    circle.mImgs.add(image);
                }
            }
        }

        // Every audio entry is added, even one without "audio_url"; missing fields keep the
        // AudioInfo defaults.
        if (circleObj.has("audio")) {
            JSONArray audioArray = circleObj.getJSONArray("audio");
            for (int j = 0; j < audioArray.length(); j++) {
                AudioInfo music = new AudioInfo();
                JSONObject audioObj = audioArray.getJSONObject(j);
                if (audioObj.has("audio_url")) {
                    music.m_file = audioObj.getString("audio_url");
                }
                if (audioObj.has("length")) {
                    music.m_length = audioObj.getInt("length");
                }
                if (audioObj.has("size")) {
                    music.m_size = audioObj.getInt("size");
                }
                circle.mAudios.add(music);
            }
        }
        // Uses the same field mapping as NoticeComment.parse, but also links each comment to this
        // notice.
        if (circleObj.has("reply")) {
            JSONArray commetArray = circleObj.getJSONArray("reply");
            for (int j = 0; j < commetArray.length(); j++) {
                JSONObject commentObj = commetArray.getJSONObject(j);
                NoticeComment comment = new NoticeComment();
                if (commentObj.has("reply_id")) {
                    comment.mId = commentObj.getString("reply_id");
                }
                if (commentObj.has("notice")) {
                    comment.content = commentObj.getString("notice");
                }
                if (commentObj.has("user_id_send")) {
                    comment.sender = commentObj.getString("user_id_send");
                }
                if (commentObj.has("user_name_send")) {
                    comment.senderName = commentObj.getString("user_name_send");
                }
                if (commentObj.has("user_id_reply")) {
                    comment.target = commentObj.getString("user_id_reply");
                }
                if (commentObj.has("user_name_reply")) {
                    comment.targetName = commentObj.getString("user_name_reply");
                }
                if (commentObj.has("send_portrait")) {
                    comment.mSenderPortrait = commentObj.getString("send_portrait");
                }
                // Same seconds-to-milliseconds conversion as the notice time. Without a "time"
                // key, the comment keeps the Date taken when it was constructed.
                if (commentObj.has("time")) {
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    comment.time = sdf.parse(sdf.format(Long
                            .parseLong(commentObj.getString("time") + "000")));
                }
                // Back-reference used by getNotice; NoticeComment.parse does not set it.
                comment.mNotice = circle;
                circle.comments.add(comment);
            }
        }
        return circle;
    }

    /**
     * Serializable so Parcel.writeList can store it. mNotice is transient, so serialization drops
     * it and ClassNotice(Parcel) restores it.
     */
    public static class NoticeComment implements Serializable {
        private String mId; // 回复id
        private String mNoticeId; // 班级通知id
        private String content; // 回复内容
        private String sender; // 回复人
        private String senderName;
        private String target;
        private String targetName;
        /**
         * Defaults to the moment the comment object is created.
         */
        private Date time = new Date();
        private String mSenderPortrait;
        /**
         * Transient, so it is not serialized with the comment and is null after deserialization
         * until relinked.
         */
        transient ClassNotice mNotice;

        public NoticeComment() {
        }

        public String getNoticeId() {
            return mNoticeId;
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            mId = id;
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
         * True when target is null, blank, "0" after trimming, "null" in any case, or the same as
         * sender. For example, target "12" with sender "12" gives true, and target " 0 " also
         * gives true.
         */
        public boolean ignoreTarget() {
            return (target == null
                    || target.trim().equals("")
                    || target.trim().equalsIgnoreCase("0")
                    || target.equalsIgnoreCase("null") || target.equals(sender));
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

        public void setNotice(ClassNotice notice) {
            this.mNotice = notice;
        }

        public ClassNotice getNotice() {
            return mNotice;
        }

        public String getSenderPortrait() {
            return mSenderPortrait;
        }

        public void setSenderPortrait(String senderPortrait) {
            mSenderPortrait = senderPortrait;
        }

        public void setTargetName(String targetName) {
            this.targetName = targetName;
        }

        /**
         * Same key mapping as the comment loop in ClassNotice.parse, but mNotice stays null; call
         * setNotice if the link is needed. A bad "time" value throws and discards the whole list.
         */
        public static ArrayList<NoticeComment> parse(JSONArray array)
                throws Exception {
            ArrayList<NoticeComment> comments = new ArrayList<NoticeComment>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject commentInfo = array.getJSONObject(i);
                NoticeComment comment = new NoticeComment();
                if (commentInfo.has("reply_id")) {
                    comment.mId = commentInfo.getString("reply_id");
                }
                if (commentInfo.has("notice")) {
                    comment.content = commentInfo.getString("notice");
                }
                if (commentInfo.has("user_id_send")) {
                    comment.sender = commentInfo.getString("user_id_send");
                }
                if (commentInfo.has("user_name_send")) {
                    comment.senderName = commentInfo.getString("user_name_send");
                }
                if (commentInfo.has("user_id_reply")) {
                    comment.target = commentInfo.getString("user_id_reply");
                }
                if (commentInfo.has("user_name_reply")) {
                    comment.targetName = commentInfo.getString("user_name_reply");
                }
                if (commentInfo.has("send_portrait")) {
                    comment.mSenderPortrait = commentInfo.getString("send_portrait");
                }
                if (commentInfo.has("time")) {
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    comment.time = sdf.parse(sdf.format(Long
                            .parseLong(commentInfo.getString("time") + "000")));
                }
                comments.add(comment);
            }
            return comments;
        }
    }

    public void setContent(String content) {
        mContent = content;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public ImageInfo getPortrait() {
        return mPortrait;
    }

    /**
     * Compares each image's mLocalPath with filepath, ignoring case, and stops at the first match;
     * an empty image list gives false.
     */
    public boolean existImage(String filepath) {
        boolean isExist = false;
        for (int i = 0; i < mImgs.size(); i++) {
            ImageInfo obj = mImgs.get(i);
            if (obj.mLocalPath.equalsIgnoreCase(filepath)) {
                isExist = true;
                break;
            }
        }

        return isExist;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * The write order here is the contract with ClassNotice(Parcel); adding, removing or
     * reordering a field on one side without the other corrupts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mId);
        dest.writeString(this.mUserid);
        dest.writeString(this.mTitle);
        dest.writeString(this.mContent);
        dest.writeInt(this.replyType);
        // A null date is encoded as -1, so a Date exactly one millisecond before the epoch would
        // come back as null.
        dest.writeLong(this.alarmTime != null ? this.alarmTime.getTime() : -1);
        dest.writeInt(this.numRead);
        dest.writeInt(this.numUnread);
        dest.writeByte(this.isRead ? (byte) 1 : (byte) 0);
        dest.writeInt(this.noticeType);
        dest.writeInt(this.needApply);
        dest.writeInt(this.replyCount);
        dest.writeLong(this.mTime != null ? this.mTime.getTime() : -1);
        dest.writeString(this.mNote);
        // Typed lists rely on ImageInfo and AudioInfo being Parcelable with the CREATORs used on
        // read.
        dest.writeTypedList(this.mImgs);
        dest.writeTypedList(this.mAudios);
        dest.writeStringList(this.mVideos);
        dest.writeString(this.circleNoticeType);
        dest.writeString(this.mSender);
        dest.writeString(this.target);
        dest.writeString(this.location);
        // Each comment is written through Java serialization; its transient mNotice is not
        // included.
        dest.writeList(this.comments);
        dest.writeString(this.mSenderName);
        // The portrait may be null; writeParcelable records that and readParcelable returns null
        // for it.
        dest.writeParcelable(this.mPortrait, flags);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    protected ClassNotice(Parcel in) {
        this.mId = in.readString();
        this.mUserid = in.readString();
        this.mTitle = in.readString();
        this.mContent = in.readString();
        this.replyType = in.readInt();
        long tmpAlarmTime = in.readLong();
        // -1 is the null marker written by writeToParcel.
        this.alarmTime = tmpAlarmTime == -1 ? null : new Date(tmpAlarmTime);
        this.numRead = in.readInt();
        this.numUnread = in.readInt();
        this.isRead = in.readByte() != 0;
        this.noticeType = in.readInt();
        this.needApply = in.readInt();
        this.replyCount = in.readInt();
        long tmpMTime = in.readLong();
        this.mTime = tmpMTime == -1 ? null : new Date(tmpMTime);
        this.mNote = in.readString();
        this.mImgs = in.createTypedArrayList(ImageInfo.CREATOR);
        this.mAudios = in.createTypedArrayList(AudioInfo.CREATOR);
        this.mVideos = in.createStringArrayList();
        this.circleNoticeType = in.readString();
        this.mSender = in.readString();
        this.target = in.readString();
        this.location = in.readString();
        // readList appends into an existing list, so an empty list must be created first.
        this.comments = new ArrayList<NoticeComment>();
        in.readList(this.comments, NoticeComment.class.getClassLoader());
        // Restores the back-reference that serialization dropped, so getNotice works on
        // unparcelled comments.
        for (NoticeComment comment : this.comments) {
            comment.mNotice = this;
        }
        this.mSenderName = in.readString();
        this.mPortrait = (ImageInfo) in.readParcelable(ImageInfo.class.getClassLoader());
    }

    /**
     * Sets only id, time and note; the image, audio and comment lists start empty, and videos stay
     * null.
     */
    public ClassNotice(String id, Date time, String note) {
        mId = id;
        mTime = time;
        mNote = note;
    }

    /**
     * Android uses this to rebuild notices and arrays of notices from a Parcel through the
     * protected constructor.
     */
    public static final Creator<ClassNotice> CREATOR = new Creator<ClassNotice>() {
        @Override
        public ClassNotice createFromParcel(Parcel source) {
            return new ClassNotice(source);
        }

        @Override
        public ClassNotice[] newArray(int size) {
            return new ClassNotice[size];
        }
    };
}
