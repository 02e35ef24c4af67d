// Stand-in for the IM SDK: the contact of a one-to-one conversation.
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.contact.IYWContact;

public class YWP2PConversationBody extends YWConversationBody {

    private final IYWContact mContact;

    public YWP2PConversationBody(final String userId) {
        mContact = () -> userId;
    }

    public IYWContact getContact() {
        return mContact;
    }
}
