// Stand-in for the IM SDK: one user's kit (login, conversations, tribes, chat screen, notifications).
package com.alibaba.mobileim;

import android.content.Intent;

import com.alibaba.mobileim.conversation.IMStore;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationService;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.fundamental.widget.shortcutbadger.ShortcutBadger;
import com.alibaba.mobileim.kit.chat.ChattingActivity;
import com.alibaba.mobileim.kit.common.IMPushNotificationHandler;
import com.alibaba.mobileim.login.YWLoginService;
import com.alibaba.mobileim.tribe.IYWTribeService;
import com.alibaba.mobileim.tribe.TribeService;
import com.alibaba.wxlib.util.SysUtil;

public class YWIMKit {

    private final String mUserId;
    private final YWLoginService mLoginService;
    private final YWIMCore mIMCore = new YWIMCore();
    private final YWConversationService mConversationService;
    private final IYWTribeService mTribeService;
    private final UserContext mUserContext;
    private volatile boolean mEnableNotification = true;

    YWIMKit(String userId) {
        mUserId = userId;
        mLoginService = new YWLoginService(this);
        mConversationService = new YWConversationService(userId);
        mTribeService = new TribeService(userId);
        mUserContext = new UserContext(userId);
    }

    public String getUserId() {
        return mUserId;
    }

    /** Sets the launcher badge to count. */
    public void setShortcutBadger(int count) {
        ShortcutBadger.applyCount(SysUtil.getApplication(), count);
    }

    public YWLoginService getLoginService() {
        return mLoginService;
    }

    public YWIMCore getIMCore() {
        return mIMCore;
    }

    public void setEnableNotification(boolean enable) {
        mEnableNotification = enable;
    }

    /** Opens this user's chat with userId; appKey is not used, every user is in the app given to YWAPI.init. */
    public Intent getChattingActivityIntent(String userId, String appKey) {
        return ChattingActivity.newP2PIntent(SysUtil.getApplication(), mUserId, userId);
    }

    /** Opens this user's chat in the tribe (group) tribeId. */
    public Intent getTribeChattingActivityIntent(long tribeId) {
        return ChattingActivity.newTribeIntent(SysUtil.getApplication(), mUserId, tribeId);
    }

    public YWConversationService getConversationService() {
        return mConversationService;
    }

    public UserContext getUserContext() {
        return mUserContext;
    }

    public IYWTribeService getTribeService() {
        return mTribeService;
    }

    /** Called by the store when a message reached this logged-in user: notification and badge. */
    public void onMessageReceived(YWConversation conversation, YWMessage message) {
        if (!mEnableNotification) {
            return;
        }
        int unread = IMStore.getUnreadCount(mUserId);
        IMPushNotificationHandler.getInstance(mUserContext).showNotification(conversation, message, unread);
        ShortcutBadger.applyCount(SysUtil.getApplication(), unread);
    }
}
