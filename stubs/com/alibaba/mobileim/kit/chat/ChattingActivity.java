// Stand-in for the IM SDK: its chat screen (title bar, the messages, an input and a send button).
package com.alibaba.mobileim.kit.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.mobileim.aop.AdviceBinder;
import com.alibaba.mobileim.aop.PointCutEnum;
import com.alibaba.mobileim.aop.custom.IMChattingPageUI;
import com.alibaba.mobileim.conversation.IMStore;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWP2PConversationBody;
import com.alibaba.mobileim.conversation.YWTribeConversationBody;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The bound IMChattingPageUI advice may add a button to the title bar. */
public class ChattingActivity extends Activity {

    private static final String EXTRA_OWNER = "im_owner";
    private static final String EXTRA_PEER = "im_peer";
    private static final String EXTRA_TRIBE_ID = "im_tribe_id";

    private String mOwner;
    private String mPeer;
    private long mTribeId;
    private ListView mList;
    private ArrayAdapter<String> mAdapter;
    private EditText mInput;
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

    public static Intent newP2PIntent(Context context, String owner, String peer) {
        return new Intent(context, ChattingActivity.class).putExtra(EXTRA_OWNER, owner).putExtra(EXTRA_PEER, peer);
    }

    public static Intent newTribeIntent(Context context, String owner, long tribeId) {
        return new Intent(context, ChattingActivity.class).putExtra(EXTRA_OWNER, owner)
                .putExtra(EXTRA_TRIBE_ID, tribeId);
    }

    public static Intent newIntent(Context context, YWConversation conversation) {
        if (conversation.getConversationBody() instanceof YWTribeConversationBody) {
            return newTribeIntent(context, conversation.getOwner(),
                    ((YWTribeConversationBody) conversation.getConversationBody()).getTribe().getTribeId());
        }
        return newP2PIntent(context, conversation.getOwner(),
                ((YWP2PConversationBody) conversation.getConversationBody()).getContact().getUserId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOwner = getIntent().getStringExtra(EXTRA_OWNER);
        mPeer = getIntent().getStringExtra(EXTRA_PEER);
        mTribeId = getIntent().getLongExtra(EXTRA_TRIBE_ID, 0);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setTextSize(18);
        title.setText(mPeer != null ? mPeer : String.valueOf(mTribeId));
        titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final IMChattingPageUI pageUI =
                AdviceBinder.newAdvice(PointCutEnum.CHATTING_FRAGMENT_UI_POINTCUT, IMChattingPageUI.class);
        String action = pageUI == null ? null : pageUI.getTitleBarActionText(conversation());
        if (action != null) {
            Button actionButton = new Button(this);
            actionButton.setText(action);
            actionButton.setOnClickListener(v -> pageUI.onTitleBarActionClick(this, conversation()));
            titleBar.addView(actionButton);
        }
        root.addView(titleBar);

        mList = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        mList.setAdapter(mAdapter);
        root.addView(mList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout inputBar = new LinearLayout(this);
        inputBar.setGravity(Gravity.CENTER_VERTICAL);
        inputBar.setPadding(padding, 0, padding, padding);
        mInput = new EditText(this);
        inputBar.addView(mInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(this);
        send.setText("发送");
        send.setOnClickListener(v -> send());
        inputBar.addView(send);
        root.addView(inputBar);

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private YWConversation conversation() {
        return mPeer != null ? IMStore.getP2PConversation(mOwner, mPeer)
                : IMStore.getTribeConversation(mOwner, mTribeId);
    }

    private void send() {
        String text = mInput.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        if (IMStore.send(mOwner, conversation(), text)) {
            mInput.setText("");
            refresh();
        } else {
            Toast.makeText(this, "未登录，发送失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** Shows the messages and marks them read. */
    private void refresh() {
        YWConversation conversation = conversation();
        IMStore.markRead(conversation);
        mAdapter.clear();
        for (YWMessage message : conversation.getMessageLoader().getLoadedMessages()) {
            mAdapter.add(mTimeFormat.format(new Date(message.getTime())) + "  "
                    + message.getAuthorUserId() + ": " + message.getContent());
        }
        mList.setSelection(mAdapter.getCount() - 1);
    }
}
