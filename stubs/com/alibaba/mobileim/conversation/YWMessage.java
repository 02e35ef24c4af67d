// Stand-in for the IM SDK: a text message.
package com.alibaba.mobileim.conversation;

public class YWMessage {

    private final String mAuthorUserId;
    private final String mContent;
    private final long mTime;

    YWMessage(String authorUserId, String content, long time) {
        mAuthorUserId = authorUserId;
        mContent = content;
        mTime = time;
    }

    public String getAuthorUserId() {
        return mAuthorUserId;
    }

    public String getContent() {
        return mContent;
    }

    public long getTime() {
        return mTime;
    }
}
