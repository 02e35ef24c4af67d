// Stand-in for the IM SDK: kinds of conversation.
package com.alibaba.mobileim.conversation;

public enum YWConversationType {
    P2P,
    TRIBE
}
