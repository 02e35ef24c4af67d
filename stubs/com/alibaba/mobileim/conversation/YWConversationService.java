// Stand-in for the IM SDK: a user's conversations in the in-process store.
package com.alibaba.mobileim.conversation;

import java.util.List;

public class YWConversationService {

    private final String mOwner;

    public YWConversationService(String owner) {
        mOwner = owner;
    }

    public List<YWConversation> getConversationList() {
        return IMStore.getConversations(mOwner);
    }

    /** null when there is none; appKey is not used, every user is in the app given to YWAPI.init. */
    public YWConversation getConversationByUserId(String shortUserId, String appKey) {
        return IMStore.findConversation(mOwner, IMStore.p2pConversationId(shortUserId));
    }

    public void deleteConversation(YWConversation conversation) {
        IMStore.deleteConversation(mOwner, conversation);
    }

    public YWConversation getTribeConversation(long tribeId) {
        return IMStore.getTribeConversation(mOwner, tribeId);
    }
}
