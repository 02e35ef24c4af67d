/*
 * Shows one list with the bureau group chats first and the one-to-one conversations after them.
 * getCount adds the bureau count to the adapter's conversation count. getView maps a position
 * below the bureau count to a bureau and any other position to the conversation at position minus
 * that count. Bureau rows find their tribe conversation through GroupApplication's IM kit and open
 * the tribe chat themselves, passing the bureau id along for CoustomYWChat. Contact names come
 * from the application's users list and fall back to the contact's id.
 */
package com.elneto.bureau.chat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWP2PConversationBody;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.bean.BureauInfo;
import com.elneto.bureau.bean.Users;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 会话列表：先是各单位的群聊（点击进入群聊），后是单聊会话。
 * getItem(i) is conversation i: callers subtract the bureau rows from the list position.
 */
public class ChatAllHistoryAdapter extends ArrayAdapter<YWConversation> {

    private final List<BureauInfo> bureaus;
    /**
     * Shows the latest message time as two-digit month and day, then hour and minute on a 24-hour
     * clock, in the device locale.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

    public ChatAllHistoryAdapter(Context context, int resource, List<BureauInfo> bureaus,
                                 List<YWConversation> conversations) {
        super(context, resource, conversations);
        this.bureaus = bureaus;
    }

    @Override
    public int getCount() {
        // Example: 2 bureaus and 5 conversations give 7 rows; positions 0 and 1 are bureaus, and
        // positions 2 to 6 are conversations 0 to 4.
        return bureaus.size() + super.getCount();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 for bureau rows and 1 for conversation rows means a recycled view only returns to
        // a row of its own kind, so a bureau row's click listener never lands on a conversation
        // row.
        return position < bureaus.size() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_chat_all_history, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.tv_chat_name);
        TextView message = (TextView) convertView.findViewById(R.id.tv_chat_message);
        TextView time = (TextView) convertView.findViewById(R.id.tv_chat_time);
        TextView unread = (TextView) convertView.findViewById(R.id.tv_chat_unread);
        YWConversation conversation;
        if (position < bureaus.size()) {
            final BureauInfo bureau = bureaus.get(position);
            name.setText(bureau.getName());
            conversation = tribeConversation(bureau);
            // The list ignores clicks on bureau rows, so the row opens its group chat itself.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGroupChat(bureau);
                }
            });
        } else {
            conversation = getItem(position - bureaus.size());
            name.setText(contactName(conversation));
        }
        // A missing conversation, or one with a latest time of 0, shows blank text and time
        // instead of a 1970 timestamp.
        if (conversation == null || conversation.getLatestTime() == 0) {
            message.setText("");
            time.setText("");
        } else {
            message.setText(conversation.getLatestContent());
            time.setText(timeFormat.format(new Date(conversation.getLatestTime())));
        }
        // The badge hides at zero; 3 unread messages show "3".
        int count = conversation == null ? 0 : conversation.getUnreadCount();
        unread.setText(String.valueOf(count));
        unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private YWConversation tribeConversation(BureauInfo bureau) {
        YWIMKit kit = GroupApplication.getInstance().getIMKit();
        // A kit not yet created, or a group id that is not all digits, gives no conversation, so
        // the row shows only the bureau name; the digit check also keeps Long.valueOf away from
        // non-numeric text.
        if (kit == null || !isTribeId(bureau.getGroupId())) {
            return null;
        }
        return kit.getConversationService().getTribeConversation(Long.valueOf(bureau.getGroupId()));
    }

    private void openGroupChat(BureauInfo bureau) {
        YWIMKit kit = GroupApplication.getInstance().getIMKit();
        if (kit == null || !isTribeId(bureau.getGroupId())) {
            return;
        }
        Intent intent = kit.getTribeChattingActivityIntent(Long.valueOf(bureau.getGroupId()));
        // Read by CoustomYWChat when it opens GroupDetailsActivity from the chat's title bar.
        intent.putExtra("bureauId", bureau.getBureauId());
        getContext().startActivity(intent);
    }

    private static boolean isTribeId(String groupId) {
        // Needs one or more digits and nothing else; null and empty ids fail.
        return groupId != null && groupId.matches("\\d+");
    }

    /** The contact's user name from the chat list's users, else the contact's id. */
    private static String contactName(YWConversation conversation) {
        // The cast requires every conversation given to this adapter to be one-to-one; the bureau
        // group chats come in separately through the bureau list.
        String userId = ((YWP2PConversationBody) conversation.getConversationBody()).getContact().getUserId();
        List<Users> users = GroupApplication.getInstance().getUsers();
        if (users != null) {
            for (Users user : users) {
                // A linear scan where the first match wins; calling equals on userId means a user
                // with a null uid simply does not match.
                if (userId.equals(user.getUid())) {
                    return user.getUserName();
                }
            }
        }
        return userId;
    }
}
