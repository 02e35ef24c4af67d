// Stand-in for the IM SDK: base of the notification advice; kit.common.IMPushNotificationHandler asks it.
package com.alibaba.mobileim.aop.custom;

import com.alibaba.mobileim.aop.Pointcut;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.utility.IMSmilyCache;
import com.alibaba.wxlib.util.SysUtil;

public class IMNotification {

    public IMNotification(Pointcut pointcut) {
    }

    /** The notification's text; null for "author: message". */
    public CharSequence getNotificationTips(YWConversation conversation, YWMessage message, int totalCount,
                                            IMSmilyCache smilyCache) {
        return null;
    }

    public String getAppName() {
        return SysUtil.getApplication().getApplicationInfo()
                .loadLabel(SysUtil.getApplication().getPackageManager()).toString();
    }

    /** A raw sound resource, or 0 for the default sound. */
    public int getNotificationSoundResId() {
        return 0;
    }

    /** A drawable for the status bar, or 0 for the system's chat icon. */
    public int getNotificationIconResID() {
        return 0;
    }

    public boolean needVibrator(YWConversation conversation, YWMessage message) {
        return true;
    }

    /** True: no notification for this message. */
    public boolean needQuiet(YWConversation conversation, YWMessage message) {
        return false;
    }

    public boolean needSound(YWConversation conversation, YWMessage message) {
        return true;
    }
}
