// Stand-in for the IM SDK: base of the chat screen advice; the chat screen asks it for its title-bar action.
package com.alibaba.mobileim.aop.custom;

import android.app.Activity;

import com.alibaba.mobileim.aop.Pointcut;
import com.alibaba.mobileim.conversation.YWConversation;

public class IMChattingPageUI {

    public IMChattingPageUI(Pointcut pointcut) {
    }

    /** Label of a button at the right of the chat's title bar, or null for none. */
    public String getTitleBarActionText(YWConversation conversation) {
        return null;
    }

    /** Called when that button is clicked, with the chat screen. */
    public void onTitleBarActionClick(Activity chattingActivity, YWConversation conversation) {
    }
}
