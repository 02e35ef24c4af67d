// Stand-in for the IM SDK: a tribe (group) as one member sees it.
package com.alibaba.mobileim.gingko.model.tribe;

import com.alibaba.mobileim.conversation.IMStore;

public class YWTribe {

    private final long mTribeId;
    private final String mMember;

    public YWTribe(long tribeId, String member) {
        mTribeId = tribeId;
        mMember = member;
    }

    public long getTribeId() {
        return mTribeId;
    }

    /** The member's receive flag: IMStore.TRIBE_BLOCK (0) or IMStore.TRIBE_RECEIVE (2). */
    public int getMsgRecType() {
        return IMStore.getMsgRecType(mTribeId, mMember);
    }

    /** 1 while an unread message in the tribe names "@member", else 0. */
    public int getAtFlag() {
        return IMStore.getAtFlag(mTribeId, mMember);
    }
}
