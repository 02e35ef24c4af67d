/*
 * Holds one notice built from a server JSON object, together with its keywords, images, audio
 * clips, schools and replies. The static parse(JSONObject) reads the required title, notice and
 * notice_id keys and copies each optional key only when it is present. It turns second-based
 * timestamps into Date values and fills the image, audio and reply lists, giving each reply a
 * back-reference to its notice. parse(JSONArray) applies the same parsing to each element in turn,
 * and PolicyNoticeComment.parse reads a bare reply array with the same key rules. The lists start
 * empty, and their getters hand back the same list objects, so callers add to them in place.
 */
package com.elneto.bureau.bean;

import android.annotation.SuppressLint;

import com.elneto.bureau.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PolicyNotice {
    private String noticeId;
    private String content;
    private Date time;
    private String title;
    private int noticeType;
    private String sender;
    private String mPortrait;
    private boolean isRead;

    /**
     * Filled by parse from the keyword array; setKeywords swaps in the given list object itself
     * rather than copying its elements.
     */
    private List<String> keywords = new ArrayList<>();

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    /**
     * Has a getter and setter, but parse does not write it; parse maps the replyStatus key to
     * isRead instead.
     */
    private int replyStatus;
    private int numRead;
    private int numUnread;
    private ImageInfo imageInfo;
    private AudioInfo audioInfo;
    /**
     * Public, and getmImgs returns this same list; parse adds only entries that carry img_url, and
     * existImage scans it.
     */
    public ArrayList<ImageInfo> mImgs = new ArrayList<ImageInfo>();
    private ArrayList<AudioInfo> mAudios = new ArrayList<AudioInfo>();
    private int replyCount;
    /**
     * Package-private; parse(JSONObject) appends each reply here after pointing its policNotice
     * back at this notice.
     */
    ArrayList<PolicyNoticeComment> comments = new ArrayList<PolicyNoticeComment>();
    private int type;

    public String getmPortrait() {
        return mPortrait;
    }

    public void setmPortrait(String mPortrait) {
        this.mPortrait = mPortrait;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }


    /**
     * One reply to a notice, holding sender and replyer identity, content and time. policNotice
     * points back to the owning notice when the reply is built through PolicyNotice.parse, while
     * the static parse in this class leaves it null.
     */
    public static class PolicyNoticeComment {
        private String replyId;
        private PolicyNotice policNotice;


        public PolicyNotice getPolicNotice() {
            return policNotice;
        }

        public void setPolicNotice(PolicyNotice policNotice) {
            this.policNotice = policNotice;
        }

        public String getReplyId() {
            return replyId;
        }

        public void setReplyId(String replyId) {
            this.replyId = replyId;
        }

        private String senderName;
        private String replyerName;
        private String senderPortrait;
        private String senderId;
        private String replyerId;
        private int gender;
        private int uType;
        private Date time;
        private String replyContent;

        public String getSenderName() {
            return senderName;
        }

        public void setSenderName(String senderName) {
            this.senderName = senderName;
        }

        public String getReplyerName() {
            return replyerName;
        }

        public void setReplyerName(String replyerName) {
            this.replyerName = replyerName;
        }

        public String getSenderPortrait() {
            return senderPortrait;
        }

        public void setSenderPortrait(String senderPortrait) {
            this.senderPortrait = senderPortrait;
        }

        public String getSenderId() {
            return senderId;
        }

        public void setSenderId(String senderId) {
            this.senderId = senderId;
        }

        public String getReplyerId() {
            return replyerId;
        }

        public void setReplyerId(String replyerId) {
            this.replyerId = replyerId;
        }

        public int getGender() {
            return gender;
        }

        public void setGender(int gender) {
            this.gender = gender;
        }

        public int getuType() {
            return uType;
        }

        public void setuType(int uType) {
            this.uType = uType;
        }

        public Date getTime() {
            return time;
        }

        public void setTime(Date time) {
            this.time = time;
        }

        public String getReplyContent() {
            return replyContent;
        }

        public void setReplyContent(String replyContent) {
            this.replyContent = replyContent;
        }

        /**
         * True when there is no separate reply target to show: replyerName is null, blank after
         * trimming, "0" after trimming, the text "null" in any case, or equal to senderName. For
         * example " 0 " gives true through the trimmed check, and replyer "A" with sender "B"
         * gives false. The "null" test is not trimmed, so " null" counts as a real target.
         */
        public boolean ignoreTarget() {
            return this.replyerName == null || this.replyerName.trim().equals("")
                    || this.replyerName.trim().equalsIgnoreCase("0") || this.replyerName.equalsIgnoreCase("null")
                    || this.replyerName.equals(this.senderName);
        }

        /**
         * Builds one reply per array element, in array order, copying each key only when it is
         * present. An element that is not an object, or a time that is not a number, throws out of
         * the method, so no partial list is returned. The key handling matches the reply loop in
         * PolicyNotice.parse, so a change to any key name belongs in both places.
         */
        public static ArrayList<PolicyNoticeComment> parse(JSONArray array) throws Exception {
            ArrayList<PolicyNoticeComment> comments = new ArrayList<PolicyNotice.PolicyNoticeComment>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                PolicyNoticeComment comment = new PolicyNoticeComment();
                if (json.has("reply_id")) {
                    comment.setReplyId(json.getString("reply_id"));
                }
                if (json.has("notice")) {
                    comment.setReplyContent(json.getString("notice"));
                }
                //发送者
                if (json.has("user_id_send")) {
                    comment.setSenderId(json.getString("user_id_send"));
                }
                if (json.has("user_name_send")) {
                    comment.setSenderName(json.getString("user_name_send"));
                }
                //评论的人
                if (json.has("user_id_reply")) {
                    comment.setReplyerId(json.getString("user_id_reply"));
                }
                if (json.has("user_name_reply")) {
                    comment.setReplyerName(json.getString("user_name_reply"));
                }
                if (json.has("send_portrait")) {
                    comment.setSenderPortrait(json.getString("send_portrait"));
                }
                //时间
                if (json.has("time")) {
                    String time = json.getString("time");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // time holds seconds since the epoch as text, and appending "000" scales it to
                    // milliseconds, so "1500000000" becomes 1500000000000. The value is then
                    // formatted and re-parsed with the same pattern in the default time zone.
                    comment.setTime(sdf.parse(sdf.format(Long.parseLong(time + "000"))));
                }
                comments.add(comment);
            }
            return comments;
        }


    }

    public String getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(int noticeType) {
        this.noticeType = noticeType;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public int getReplyStatus() {
        return replyStatus;
    }

    public void setReplyStatus(int replyStatus) {
        this.replyStatus = replyStatus;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    public AudioInfo getAudioInfo() {
        return audioInfo;
    }

    public void setAudioInfo(AudioInfo audioInfo) {
        this.audioInfo = audioInfo;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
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

    public ArrayList<PolicyNoticeComment> getComments() {
        return comments;
    }

    /**
     * Reads one notice object. title, notice and notice_id are read without a has() check, so a
     * missing one throws JSONException out of the method. Every other key is optional and leaves
     * its field at the default when absent.
     */
    @SuppressLint("SimpleDateFormat")
    public static PolicyNotice parse(JSONObject data) throws Exception {
        PolicyNotice notice = new PolicyNotice();
        if (data.has("time")) {
            String time = data.getString("time");
            // An empty time string is skipped and leaves time null; any other text must parse as a
            // long, or NumberFormatException ends the whole parse.
            if (!StringUtils.isEmpty(time)) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Same seconds-to-Date conversion as for replies, e.g. "1500000000" plus "000" is
                // read as 1500000000000 ms.
                notice.time = sdf.parse(sdf.format(Long.parseLong(time + "000")));
            }
        }
        notice.title = data.getString("title");
        notice.content = data.getString("notice");
        notice.noticeId = data.getString("notice_id");
        if (data.has("type")) {
            notice.type = data.getInt("type");
        }

        if (data.has("portrait")) {
            notice.mPortrait = data.getString("portrait");
        }

        if (data.has("sender")) {
            notice.sender = data.getString("sender");
        }

        if (data.has("keyword")) {
            JSONArray ary = data.getJSONArray("keyword");
            for (int i = 0; i < ary.length(); i++) {
                // Each element is stored as its string form, so a numeric keyword 5 is stored as
                // "5".
                notice.keywords.add(ary.get(i).toString());
            }
        }


        if (data.has("notice_type")) {
            notice.noticeType = data.getInt("notice_type");
        }

        if (data.has("reply_count")) {
            notice.replyCount = data.getInt("reply_count");
        }

        if (data.has("numRead")) {
            notice.numRead = data.getInt("numRead");
        }

        if (data.has("numUnread")) {
            notice.numUnread = data.getInt("numUnread");
        }

        if (data.has("replyStatus")) {
            try {
                // Any nonzero value marks the notice read, so 2 gives true and 0 gives false. A
                // value that getInt cannot read as a number throws JSONException, which is caught
                // here and treated as unread.
                if (data.getInt("replyStatus") != 0) {
                    notice.isRead = true;
                } else {
                    notice.isRead = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                notice.isRead = false;
            }
        }
        if (data.has("img")) {
            JSONArray array = data.getJSONArray("img");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // Entries without img_url are dropped, so mImgs can end up shorter than the img
                // array.
                if (json.has("img_url")) {
                    ImageInfo imgInfo = new ImageInfo();

                    imgInfo.setUrl(json.getString("img_url"));
                    notice.mImgs.add(imgInfo);
                }
            }
        }

        if (data.has("audio")) {
            JSONArray array = data.getJSONArray("audio");
            for (int i = 0; i < array.length(); i++) {
                // Unlike images, every audio entry is kept, and any field whose key is absent
                // stays unset.
                AudioInfo info = new AudioInfo();
                JSONObject json = array.getJSONObject(i);
                if (json.has("audio_url")) {
                    info.m_file = json.getString("audio_url");
                }
                if (json.has("length")) {
                    info.m_length = json.getInt("length");
                }
                if (json.has("size")) {
                    info.m_size = json.getInt("size");
                }
                notice.mAudios.add(info);
            }
        }

        if (data.has("reply")) {
            JSONArray array = data.getJSONArray("reply");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                PolicyNoticeComment comment = new PolicyNoticeComment();
                if (json.has("reply_id")) {
                    comment.setReplyId(json.getString("reply_id"));
                }
                if (json.has("notice")) {
                    comment.setReplyContent(json.getString("notice"));
                }
                //发送者
                if (json.has("user_id_send")) {
                    comment.setSenderId(json.getString("user_id_send"));
                }
                if (json.has("user_name_send")) {
                    comment.setSenderName(json.getString("user_name_send"));
                }
                //评论的人
                if (json.has("user_id_reply")) {
                    comment.setReplyerId(json.getString("user_id_reply"));
                }
                if (json.has("user_name_reply")) {
                    comment.setReplyerName(json.getString("user_name_reply"));
                }
                if (json.has("send_portrait")) {
                    comment.setSenderPortrait(json.getString("send_portrait"));
                }
                //时间
                if (json.has("time")) {
                    String time = json.getString("time");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    comment.setTime(sdf.parse(sdf.format(Long.parseLong(time + "000"))));
                }
                // Gives each reply a back-reference to its notice; PolicyNoticeComment.parse does
                // not set this.
                comment.setPolicNotice(notice);
                notice.comments.add(comment);
            }

        }

        return notice;
    }

    /**
     * Parses the elements in order, and the first element that fails aborts the whole call, so no
     * partial collection is returned.
     */
    public static Collection<? extends PolicyNotice> parse(JSONArray array) throws Exception {
        ArrayList<PolicyNotice> notices = new ArrayList<PolicyNotice>();
        for (int i = 0; i < array.length(); i++) {
            notices.add(parse(array.getJSONObject(i)));
        }
        return notices;
    }

    /**
     * parse does not touch this list; callers fill it through setSchoolList or through the list
     * returned by getSchoolList.
     */
    private List<School> schoolList = new ArrayList<School>();

    public List<School> getSchoolList() {
        return schoolList;
    }

    public void setSchoolList(List<School> schoolList) {
        this.schoolList = schoolList;
    }

    /**
     * Returns true at the first image whose mLocalPath equals material ignoring case, so "A.JPG"
     * matches "a.jpg". Returns false when mImgs is empty or nothing matches.
     */
    public boolean existImage(String material) {
        boolean retValue = false;
        for (int i = 0; i < this.mImgs.size(); i++) {
            if (this.mImgs.get(i).mLocalPath.equalsIgnoreCase(material)) {
                retValue = true;
                break;
            }
        }
        return retValue;
    }


}
