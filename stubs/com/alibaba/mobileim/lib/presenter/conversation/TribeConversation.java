// Stand-in for the IM SDK: a user's conversation in a tribe (group).
package com.alibaba.mobileim.lib.presenter.conversation;

import com.alibaba.mobileim.conversation.IMStore;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWTribeConversationBody;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;

public class TribeConversation extends YWConversation {

    public TribeConversation(String owner, long tribeId) {
        super(owner, IMStore.tribeConversationId(tribeId), YWConversationType.TRIBE,
                new YWTribeConversationBody(new YWTribe(tribeId, owner)));
    }
}
