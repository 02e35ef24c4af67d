// Stand-in for the IM SDK: a conversation's messages.
package com.alibaba.mobileim.conversation;

import java.util.ArrayList;
import java.util.List;

public class YWMessageLoader {

    private final YWConversation mConversation;

    YWMessageLoader(YWConversation conversation) {
        mConversation = conversation;
    }

    /** A copy of the messages, oldest first. */
    public List<YWMessage> getLoadedMessages() {
        synchronized (IMStore.class) {
            return new ArrayList<>(mConversation.messages);
        }
    }

    /** Empties the conversation (this user's copy only) and clears its unread count. */
    public void deleteAllMessage() {
        IMStore.deleteAllMessages(mConversation);
    }
}
