// Stand-in for the IM SDK: one user's conversation (its messages and unread count live in IMStore's lock).
package com.alibaba.mobileim.conversation;

public class YWConversation {

    private final String mOwner;
    private final String mConversationId;
    private final YWConversationType mType;
    private final YWConversationBody mBody;
    private final YWMessageLoader mMessageLoader = new YWMessageLoader(this);
    final java.util.List<YWMessage> messages = new java.util.ArrayList<>();
    int unreadCount;
    int atFlag;

    protected YWConversation(String owner, String conversationId, YWConversationType type,
                             YWConversationBody body) {
        mOwner = owner;
        mConversationId = conversationId;
        mType = type;
        mBody = body;
    }

    /** The user whose conversation this is. */
    public String getOwner() {
        return mOwner;
    }

    /** A YWP2PConversationBody or a YWTribeConversationBody. */
    public YWConversationBody getConversationBody() {
        return mBody;
    }

    public YWConversationType getConversationType() {
        return mType;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public int getUnreadCount() {
        synchronized (IMStore.class) {
            return unreadCount;
        }
    }

    public YWMessageLoader getMessageLoader() {
        return mMessageLoader;
    }

    /** The latest message's text, "" when there is none. */
    public String getLatestContent() {
        synchronized (IMStore.class) {
            return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getContent();
        }
    }

    /** The latest message's time in milliseconds, 0 when there is none. */
    public long getLatestTime() {
        synchronized (IMStore.class) {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).getTime();
        }
    }
}
