// Stand-in for the IM SDK: IYWTribeService on the in-process store.
package com.alibaba.mobileim.tribe;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.IMStore;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;

public class TribeService implements IYWTribeService {

    private static final int ERROR_NOT_LOGGED_IN = 1;
    private static final int ERROR_NO_TRIBE = 2;

    private final String mUserId;

    public TribeService(String userId) {
        mUserId = userId;
    }

    @Override
    public void getTribeFromServer(IWxCallback callback, long tribeId) {
        if (!IMStore.isLoggedIn(mUserId)) {
            callback.onError(ERROR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        IMStore.getTribeConversation(mUserId, tribeId);
        callback.onSuccess(new YWTribe(tribeId, mUserId));
    }

    @Override
    public YWTribe getTribe(long tribeId) {
        return IMStore.isTribeMember(tribeId, mUserId) ? new YWTribe(tribeId, mUserId) : null;
    }

    @Override
    public void blockTribe(YWTribe tribe, IWxCallback callback) {
        setMsgRecType(tribe, IMStore.TRIBE_BLOCK, callback);
    }

    @Override
    public void unblockTribe(YWTribe tribe, IWxCallback callback) {
        setMsgRecType(tribe, IMStore.TRIBE_RECEIVE, callback);
    }

    private void setMsgRecType(YWTribe tribe, int flag, IWxCallback callback) {
        if (!IMStore.isLoggedIn(mUserId)) {
            callback.onError(ERROR_NOT_LOGGED_IN, "not logged in");
        } else if (tribe == null || !IMStore.isTribeMember(tribe.getTribeId(), mUserId)) {
            callback.onError(ERROR_NO_TRIBE, "not a member of this tribe");
        } else {
            IMStore.setMsgRecType(tribe.getTribeId(), mUserId, flag);
            callback.onSuccess(tribe);
        }
    }
}
