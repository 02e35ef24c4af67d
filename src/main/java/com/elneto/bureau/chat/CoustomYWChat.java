/*
 * Customizes the IM chat page so that tribe chats show a group-details action in the title bar.
 * The action opens GroupDetailsActivity with the tribe id as the group id and with the bureau id
 * carried on the chat's own intent.
 */
package com.elneto.bureau.chat;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.mobileim.aop.Pointcut;
import com.alibaba.mobileim.aop.custom.IMChattingPageUI;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWTribeConversationBody;

/**
 * 聊天界面定制：群聊标题栏上的"群详情"按钮打开 GroupDetailsActivity
 */
public class CoustomYWChat extends IMChattingPageUI {

    public CoustomYWChat(Pointcut pointcut) {
        super(pointcut);
    }

    @Override
    public String getTitleBarActionText(YWConversation conversation) {
        // Returns null for other conversation types, so only group chats get the action text.
        return conversation.getConversationType() == YWConversationType.TRIBE ? "群详情" : null;
    }

    /**
     * The tribe id is the group id; the bureau id comes with the chat's intent (ChatAllHistoryAdapter).
     */
    @Override
    public void onTitleBarActionClick(Activity chattingActivity, YWConversation conversation) {
        long tribeId = ((YWTribeConversationBody) conversation.getConversationBody()).getTribe().getTribeId();
        Intent intent = new Intent(chattingActivity, GroupDetailsActivity.class);
        intent.putExtra("groupId", String.valueOf(tribeId));
        // getStringExtra gives null when the chat's intent has no "bureauId", and that null is
        // passed on as is.
        intent.putExtra("bureauId", chattingActivity.getIntent().getStringExtra("bureauId"));
        chattingActivity.startActivity(intent);
    }
}
