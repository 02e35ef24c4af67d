/*
 * Tests group chat with two accounts in one Robolectric process: the logged-in user at
 * AppHost.PHONE and OTHER, who also logs into the IM service directly. The first test sends a
 * tribe message from one user's chat screen, checks the last message and the unread badge in each
 * user's ChatHistory, then clears the history from group details and checks that the message list
 * and the last message are emptied. The second test drives the IM core's disconnect and reconnect
 * notices and checks the error bar. openChatHistory logs in, taps the group-chat tile and waits
 * for the list's adapter, and text reads the first row, the bureau's tribe.
 */
package com.elneto.bureau.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.YWLoginParam;
import com.elneto.bureau.AppHost;
import com.elneto.bureau.BuildConfig;
import com.elneto.bureau.Main;
import com.elneto.bureau.R;
import com.elneto.bureau.chat.GroupDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The bureau's group chat: HOME's group-chat tile, ChatHistory, the tribe chat and its details. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    /**
     * The second tribe member's phone, used both as IM user id and as login phone.
     */
    private static final String OTHER = "13800000002";

    @Before
    public void setUp() {
        // Runs before every test.
        AppHost.freshServer();
    }

    @Test
    public void tribeMessageShowsInChatHistoryWithUnreadCountAndGroupDetailsClearsIt() {
        // the other member is in the bureau's tribe, logged in to the IM service elsewhere
        YWIMKit other = YWAPI.getIMKitInstance(OTHER, BuildConfig.YW_APP_KEY);
        // OTHER is logged into the IM service before any screen opens, so the message sent below
        // can reach that account.
        other.getLoginService().login(YWLoginParam.createLoginParam(OTHER, "im9002"), null);

        ChatHistory history = openChatHistory(AppHost.PHONE);
        // Empties OTHER's copy of the tribe conversation, so the unread count and message list
        // hold only this test's message.
        other.getConversationService().getTribeConversation(5100100L).getMessageLoader().deleteAllMessage();
        ListView list = (ListView) history.findViewById(R.id.chat_list);
        // The tribe's row is the first row of the conversation list.
        assertEquals("青溪区教育局", text(list, R.id.tv_chat_name));
        list.getChildAt(0).performClick();
        Activity chat = AppHost.next(history);
        // The send button is found by its text, and the message field is the first child of its
        // parent.
        View send = AppHost.withText(chat.getWindow().getDecorView(), "发送");
        ((EditText) ((ViewGroup) send.getParent()).getChildAt(0)).setText("明天上午九点开会");
        send.performClick();
        chat.finish();
        // Returning to ChatHistory lets its row show the sent message.
        AppHost.comeBack(history);
        AppHost.waitUntil(() -> "明天上午九点开会".equals(text(list, R.id.tv_chat_message)));
        // The sender's own message does not raise the unread badge.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tv_chat_unread).getVisibility());

        // A second login, as OTHER, opens that account's ChatHistory in the same process.
        ChatHistory otherHistory = openChatHistory(OTHER);
        ListView otherList = (ListView) otherHistory.findViewById(R.id.chat_list);
        assertEquals("明天上午九点开会", text(otherList, R.id.tv_chat_message));
        // One unread message, the one just sent.
        assertEquals("1", text(otherList, R.id.tv_chat_unread));

        otherList.getChildAt(0).performClick();
        Activity otherChat = AppHost.next(otherHistory);
        ListAdapter shown = messages(otherChat.getWindow().getDecorView());
        assertEquals(1, shown.getCount());
        // Each message item's string form ends with ": " and the message text.
        assertTrue(shown.getItem(0).toString().endsWith(": 明天上午九点开会"));
        AppHost.withText(otherChat.getWindow().getDecorView(), "群详情").performClick();
        GroupDetailsActivity details = (GroupDetailsActivity) AppHost.next(otherChat);
        // Group details load asynchronously; a non-empty group name shows they arrived.
        AppHost.waitUntil(() -> ((TextView) details.findViewById(R.id.group_name)).length() > 0);
        details.findViewById(R.id.clear_all_history).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clearing history posts work to the main looper; idling runs it before leaving.
        shadowOf(Looper.getMainLooper()).idle();
        details.onBackPressed();
        AppHost.comeBack(otherChat);
        // shown is the adapter captured before details opened, so the same adapter must now be
        // empty.
        assertEquals(0, shown.getCount());
        otherChat.finish();
        AppHost.comeBack(otherHistory);
        // The conversation row's last message becomes empty after the history is cleared.
        AppHost.waitUntil(() -> "".equals(text(otherList, R.id.tv_chat_message)));
    }

    @Test
    public void theErrorBarShowsWhileTheImConnectionIsDown() {
        ChatHistory history = openChatHistory(AppHost.PHONE);
        View bar = history.findViewById(R.id.rl_error_item);
        assertEquals(View.GONE, bar.getVisibility());
        YWIMKit kit = ((com.elneto.bureau.GroupApplication) AppHost.app()).getIMKit();
        // A disconnect notice with a message must show the error bar and its text.
        kit.getIMCore().notifyDisconnect(-1, "连接已断开");
        AppHost.waitUntil(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals("连接已断开", ((TextView) history.findViewById(R.id.tv_connect_errormsg)).getText().toString());
        // A reconnect notice must hide the bar again.
        kit.getIMCore().notifyReConnected();
        AppHost.waitUntil(() -> bar.getVisibility() == View.GONE);
    }

    /**
     * Logs in with the phone and AppHost.PASSWORD, then opens ChatHistory from the group-chat
     * tile.
     */
    private static ChatHistory openChatHistory(String phone) {
        Activity home = AppHost.currentTab((Main) AppHost.login(phone, AppHost.PASSWORD));
        home.findViewById(R.id.groupChat).performClick();
        ChatHistory history = (ChatHistory) AppHost.next(home);
        ListView list = (ListView) history.findViewById(R.id.chat_list);
        // The conversation list gets its adapter after loading; rows are laid out only after that.
        AppHost.waitUntil(() -> list.getAdapter() != null);
        shadowOf(list).populateItems();
        return history;
    }

    /** The chat screen's messages: the adapter of its list. */
    private static ListAdapter messages(View root) {
        // The chat screen's message list is the first ListView under its root.
        return ((ListView) AppHost.first(root, v -> v instanceof ListView)).getAdapter();
    }

    /** The text of the view in the list's first row: the bureau's group chat. */
    private static String text(ListView list, int id) {
        // Lays out the rows first, so getChildAt(0) is a real row view.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }
}
