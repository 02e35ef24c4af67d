/*
 * Models one system message of the apply or invite kind, filled field by field from JSON by the
 * two parse methods. The type code in mType drives the rest: the is...State checks compare it with
 * the APPLY_ and INVITE_ constants, getDesc picks an HTML text from those checks, and canAudit
 * allows an audit only for an apply message addressed to the given receiver. Audit results and
 * action timestamps are set locally afterwards and are never read from JSON.
 */
package com.elneto.bureau.bean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Message {
    private boolean mActionFinished;
    private Date mActionTime;
    private String mId;
    private String mType;
    private String mClassName;
    private String mTitle;
    private String mSender;
    private String mSenderName;
    /**
     * Filled from the JSON key child_name, not relation_name, and used as the first name in the
     * apply texts and the second name in the invite texts of getDesc.
     */
    private String mRelationName;
    private String mContent;
    private String mReceiver;
    private Date mTime;
    private String mAudit;
    private String mRelation;
    private ImageInfo mSenderPortrait;
    /**
     * Filled from the JSON key relation_name; getDesc does not use it.
     */
    private String parent;
    private String mRelationCode;
    /**
     * Filled from friend_relation_name and shown last in the invite texts of getDesc.
     */
    private String mRelationInvateName;

    private String mFriendId;
    private String mFriendName;
    private String mSenderPhone;


    public String getmType() {
        return mType;
    }

    public void setmType(String mType) {
        this.mType = mType;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }


    public String getmSenderPhone() {
        return mSenderPhone;
    }

    public void setmSenderPhone(String mSenderPhone) {
        this.mSenderPhone = mSenderPhone;
    }

    public String getmRelationInvateName() {
        return mRelationInvateName;
    }

    public void setmRelationInvateName(String mRelationInvateName) {
        this.mRelationInvateName = mRelationInvateName;
    }

    public String getmRelationCode() {
        return mRelationCode;
    }

    public void setmRelationCode(String mRelationCode) {
        this.mRelationCode = mRelationCode;
    }

    public String getmFriendId() {
        return mFriendId;
    }

    public void setmFriendId(String mFriendId) {
        this.mFriendId = mFriendId;
    }

    public String getmFriendName() {
        return mFriendName;
    }

    public void setmFriendName(String mFriendName) {
        this.mFriendName = mFriendName;
    }

    public String getId() {
        return mId;
    }

    public boolean selected() {
        return false;
    }

    public void setSelected(boolean select) {

    }

    public String getReceiver() {
        return mReceiver;
    }

    /**
     * Marks the message handled and stamps the current time; a second call overwrites the earlier
     * time.
     */
    public void action() {
        mActionTime = new Date();
        this.mActionFinished = true;
    }

    public Date getActionTime() {
        return mActionTime;
    }

    public boolean getActionFinished() {
        return mActionFinished;
    }

    /**
     * Delegates each element to the JSONObject overload, keeping array order; a failure on any
     * element aborts the whole list.
     */
    public static List<Message> parse(JSONArray array) throws Exception {
        List<Message> ret = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Message message = Message.parse(array.getJSONObject(i));
            ret.add(message);
        }
        return ret;
    }

    public static Message parse(JSONObject object) throws Exception {
        Message message = new Message();
        if (object.has("msg_id"))
            message.mId = object.getString("msg_id");

        if (object.has("msg_type"))
            message.mType = object.getString("msg_type");

        if (object.has("class_name"))
            message.mClassName = object.getString("class_name");

        if (object.has("send_id"))
            message.mSender = object.getString("send_id");

        if (object.has("user_name"))
            message.mSenderName = object.getString("user_name");

        if (object.has("receive_id"))
            message.mReceiver = object.getString("receive_id");

        // The time value is taken as seconds since the epoch, and appending three zeros turns it
        // into milliseconds, so "1500000000" becomes 1500000000000. Formatting with the pattern
        // and parsing back keeps the instant at whole-second precision. Any failure, such as a
        // non-numeric value, is only logged: mTime stays null while the rest of the message is
        // still parsed.
        if (object.has("time")) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                String d = sdf.format((new Long(Long.parseLong(object.getString("time") + "000"))));
                message.mTime = sdf.parse(d);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (object.has("child_name"))
            message.mRelationName = object.getString("child_name");

        if (object.has("relation_id"))
            message.mRelation = object.getString("relation_id");
        // Wraps the portrait URL in an ImageInfo; without the key, getSenderPortrait returns null.
        if (object.has("portrait")) {
            ImageInfo portrait = new ImageInfo();
            portrait.setUrl(object.getString("portrait"));
            message.mSenderPortrait = portrait;
        }

        if (object.has("content"))
            message.mContent = object.getString("content");

        if (object.has("friend_id"))
            message.mFriendId = object.getString("friend_id");

        if (object.has("friend_name"))
            message.mFriendName = object.getString("friend_name");

        if (object.has("relation_code"))
            message.mRelationCode = object.getString("relation_code");

        if (object.has("friend_relation_name"))
            message.mRelationInvateName = object.getString("friend_relation_name");

        if (object.has("phone"))
            message.mSenderPhone = object.getString("phone");

        if (object.has("relation_name"))
            message.parent = object.getString("relation_name");
        return message;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Type codes compared against mType, grouped as request, pass, fail and cancel codes for apply
     * messages and for invite messages.
     */
    public static final String APPLY_TYPE = "10010", APPLY_PASS = "10011", APPLY_FAIL = "10012", APPLY_CANCLE = "10013",
            INVITE_TYPE = "10020", INVITE_PASS = "10021", INVITE_FAIL = "10022", INVITE_CANCLE = "10023";

    /**
     * The values setAudit stores in mAudit.
     */
    public final static String AUDIT_PASS = "1", AUDIT_FAIL = "2";

    public ImageInfo getSenderPortrait() {
        return mSenderPortrait;
    }

    public String getSender() {
        return mSender;
    }

    public String getSenderName() {
        return mSenderName;
    }

    public String getRelation() {
        return mRelation;
    }

    public String getRelationName() {
        return mRelationName;
    }

    /**
     * Checks the type codes in order and returns the first matching snippet, with names wrapped in
     * colored font tags for rendering as HTML. Apply types fill in mRelationName and mClassName.
     * Invite types fill in mFriendName, mRelationName and mRelationInvateName, so a null field
     * prints as "null". For mType "10021" only isInvitePassState matches. An unknown or null type
     * yields an empty string.
     */
    public String getDesc() {
        if (isApplyState())
            return String.format("<font color='#1479ad'>%s</font>申请加入<font color='#147500'>%s</font>", mRelationName, mClassName);
        else if (isApplyPassState())
            return String.format("<font color='#1479ad'>%s</font>已加入<font color='#147500'>%s</font>", mRelationName, mClassName);
        else if (isApplyFailState())
            return String.format("<font color='#1479ad'>%s</font>被拒绝加入<font color='#147500'>%s</font>", mRelationName, mClassName);
        else if (isApplyCancle()) {
            return String.format("<font color='#1479ad'>%s</font>加入<font color='#147500'>%s</font>的请求已取消", mRelationName, mClassName);
        } else if (isInviteState()) {
            return String.format("申请将<font color='#1479ad'>%s</font>关联为<font color='#147550'>%s</font>的<font color='#147500'>%s</font>", mFriendName, mRelationName,mRelationInvateName);
        } else if (isInvitePassState()) {
            return String.format("已将<font color='#1479ad'>%s</font>关联为<font color='#147550'>%s</font>的<font color='#147500'>%s</font>", mFriendName, mRelationName,mRelationInvateName);
        } else if (isInviteFailState()) {
            return String.format("已拒绝将<font color='#1479ad'>%s</font>关联为<font color='#147550'>%s</font>的<font color='#147500'>%s</font>", mFriendName, mRelationName,mRelationInvateName);
        } else if (isInviteCancle()) {
            return String.format("已取消将<font color='#1479ad'>%s</font>关联为<font color='#147550'>%s</font>的<font color='#147500'>%s</font>", mFriendName, mRelationName,mRelationInvateName);
        }
        return "";
    }

    public boolean isApplyState() {
        return APPLY_TYPE.equals(mType);
    }

    public boolean isApplyPassState() {
        return APPLY_PASS.equals(mType);
    }

    public boolean isApplyFailState() {
        return APPLY_FAIL.equals(mType);
    }

    public boolean isApplyCancle(){
        return APPLY_CANCLE.equals(mType);
    }

    public boolean isInviteState() {
        return INVITE_TYPE.equals(mType);
    }

    public boolean isInvitePassState() {
        return INVITE_PASS.equals(mType);
    }

    public boolean isInviteFailState() {
        return INVITE_FAIL.equals(mType);
    }

    public boolean isInviteCancle(){
        return INVITE_CANCLE.equals(mType);
    }

    public Date getTime() {
        return mTime;
    }

    /**
     * True only for a non-null receiver equal to the stored receive_id, on a message of
     * APPLY_TYPE. Pass, fail and cancel messages can never be audited.
     */
    public boolean canAudit(String receiver) {
        return receiver != null && receiver.equals(this.mReceiver) && this.isApplyState();
    }

    /**
     * Stores "1" for pass and "2" for fail. getAudit then reports true only for "1", so an
     * unaudited message also reads as false, and only getAuditString (null) tells the two apart.
     */
    public void setAudit(boolean pass) {
        if (pass)
            mAudit = AUDIT_PASS;
        else
            mAudit = AUDIT_FAIL;
    }

    public boolean getAudit() {
        return AUDIT_PASS.equals(mAudit);
    }

    public String getAuditString() {
        return mAudit;
    }
}
