/*
 * Drives the notice screens under Robolectric and checks them against adapters, views and
 * BackendServer's stored state. Each test logs in; most then reach the notice list through
 * openNotices and open a detail through openDetail. Rows are found by their visible text with
 * AppHost.row. Counts come from the wrapped adapter, so pull-to-refresh headers and footers are
 * left out. Screens load asynchronously, so every check that follows a click waits first through
 * AppHost.waitUntil.
 */
package com.elneto.bureau.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.bureau.AppHost;
import com.elneto.bureau.Main;
import com.elneto.bureau.R;
import com.elneto.bureau.bean.Notice;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.BackendServer;

/** The bureau's own notices: list and search, detail with comments, delete, who confirmed. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    /**
     * Set only by openNotices, so that tearDown can destroy the list; it stays null when a test
     * opens the detail directly.
     */
    private NoticeActivity notices;

    @Before
    public void setUp() {
        // The fixed counts asserted below (10 notices, 9 after one delete, 10 then 11 comments)
        // depend on each test starting from the state AppHost.freshServer sets up.
        AppHost.freshServer();
    }

    @After
    public void tearDown() {
        // the list polls the upload queue every second while it is open
        if (notices != null) {
            // The null check covers tests that never open the list, such as
            // readCountsOpenWhoConfirmedAndWhoDidNot.
            AppHost.destroy(notices);
        }
    }

    @Test
    public void listShowsTheNoticesNewestFirstWithTheirTypeIconsAndTheSearchFindsOneByTitle() {
        // This local shadows the field, but openNotices assigns the field too, so tearDown still
        // finds the activity.
        NoticeActivity notices = openNotices();
        // The first page holds 10 notices, and position 0 is the newest.
        assertEquals(10, rows(notices).getCount());
        assertEquals("关于做好秋季开学准备工作的通知", ((Notice) rows(notices).getItem(0)).getmTitle());
        ListView list = list(notices, R.id.pull_refresh_list_notice);
        // icon compares the resource id each drawable was created from, so two rows of different
        // types must show two different drawables.
        assertEquals(R.drawable.notice_left_park, icon(AppHost.row(list, "关于做好秋季开学准备工作的通知")));
        assertEquals(R.drawable.notice_left_group, icon(AppHost.row(list, "学前教育宣传月活动方案")));

        // search only returns once exactly one row is left, so a keyword matching several notices
        // would make it time out.
        search(notices, "招生工作会议");
        assertEquals("招生工作会议通知", ((Notice) rows(notices).getItem(0)).getmTitle());
    }

    @Test
    public void detailShowsTheNoticeItsCommentsAndReadCounts() {
        NoticeActivity notices = openNotices();
        // openDetail returns only after rlContent is visible, so the sender and counts below are
        // read after the detail has loaded.
        NoticeDetail detail = openDetail(notices, "关于开展食品安全检查的通知");

        assertEquals("周局长", text(detail, R.id.sender));
        // The read and unread counts are compared as the text on screen, not as numbers.
        assertEquals("12", text(detail, R.id.read_txt));
        assertEquals("5", text(detail, R.id.unread_txt));
        ListView comments = list(detail, R.id.lvNotice_comments);
        assertNotNull(AppHost.row(comments, "收到"));
        assertNotNull(AppHost.row(comments, "有家长反映退费难，希望出台细则"));
    }

    @Test
    public void commentsPastTheFirstPageLoadAtTheEndOfTheList() {
        NoticeDetail detail = openDetail(openNotices(), "关于做好秋季开学准备工作的通知");
        ListView comments = list(detail, R.id.lvNotice_comments);
        // The first page of comments fills 10 rows, and scrolling to the end loads a second page
        // with one more, making 11.
        assertEquals(10, wrapped(comments).getCount());
        AppHost.scrollToEnd(comments);
        AppHost.waitUntil(() -> wrapped(comments).getCount() == 11);
        // the empty third page ends the paging
        AppHost.scrollToEnd(comments);
        // The footer is the last position of the header-wrapped adapter, which is why
        // comments.getCount() is used here and not the wrapped count.
        View footer = comments.getAdapter().getView(comments.getCount() - 1, null, comments);
        AppHost.waitUntil(() -> footer.findViewById(R.id.finish_load).getVisibility() == View.VISIBLE);
    }

    @Test
    public void readCountsOpenWhoConfirmedAndWhoDidNot() {
        // Logs in but skips the list; the intent carries the same two extras a list row would put.
        AppHost.login();
        // as the list's row starts it (the road through the list is walked above)
        NoticeDetail detail = (NoticeDetail) AppHost.start(new Intent(AppHost.app(), NoticeDetail.class)
                .putExtra("noticeId", "7407").putExtra("type", Notice.NOTICE_TYPE_SCHOOL));
        // readNumView only becomes visible once the detail has loaded, so a click before that
        // would not open the confirm list.
        AppHost.waitUntil(() -> detail.findViewById(R.id.readNumView).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.readNumView).performClick();
        ConfirmListActivity confirm = (ConfirmListActivity) AppHost.next(detail);

        // The test relies on the fragment manager's order: page 0 lists those who confirmed, and
        // page 1 those who did not.
        List<Fragment> pages = confirm.getSupportFragmentManager().getFragments();
        ListView confirmed = ((PullToRefreshListView) pages.get(0).getView()
                .findViewById(R.id.confirmListView)).getRefreshableView();
        ListView unconfirmed = ((PullToRefreshListView) pages.get(1).getView()
                .findViewById(R.id.confirmListView)).getRefreshableView();
        // Both pages load on their own, so the wait covers both counts together: 5 confirmed and 4
        // unconfirmed.
        AppHost.waitUntil(() -> wrapped(confirmed).getCount() == 5 && wrapped(unconfirmed).getCount() == 4);
        // The same person is checked in both lists, to show that a name appears only on the side
        // that matches.
        assertNotNull(AppHost.row(confirmed, "文子涵"));
        assertNull(AppHost.row(confirmed, "赵可馨"));
        assertNotNull(AppHost.row(unconfirmed, "赵可馨"));
    }

    @Test
    public void deletingFromTheDetailMenuDropsTheNoticeFromTheList() {
        NoticeActivity notices = openNotices();
        NoticeDetail detail = openDetail(notices, "关于开展食品安全检查的通知");

        // The menu button opens a popup window; the delete item is found in the latest popup's
        // content view, and a confirm dialog then needs its positive button.
        detail.findViewById(R.id.noticedetail_pop).performClick();
        shadowOf(AppHost.app()).getLatestPopupWindow().getContentView().findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list drops the row only once the detail's result has been handed back to it.
        AppHost.returnResult(detail, notices);

        assertNull(AppHost.row(list(notices, R.id.pull_refresh_list_notice), "关于开展食品安全检查的通知"));
        assertEquals(9, rows(notices).getCount());
        // The server's state, searched as JSON text, must no longer hold the deleted notice's id.
        assertFalse(BackendServer.state("notices").toString().contains("\"notice_id\":\"7403\""));
    }

    // ---- the road ---------------------------------------------------------------------------

    private NoticeActivity openNotices() {
        // login returns the Main tab host, and its current tab is the home screen that carries the
        // notice tile.
        Activity home = AppHost.currentTab((Main) AppHost.login());
        home.findViewById(R.id.llNotice).performClick();
        notices = (NoticeActivity) AppHost.next(home);
        // The list fills asynchronously, so callers get it only once at least one row is there.
        AppHost.waitUntil(() -> rows(notices).getCount() > 0);
        return notices;
    }

    /** Types into the search box (which has the focus, as after a tap) and presses search. */
    private static void search(NoticeActivity notices, String keyword) {
        // Robolectric does not move the focus as a tap would, so the box asks for focus and the
        // shadow's current focus is set to match.
        EditText box = (EditText) notices.findViewById(R.id.etSearch);
        box.requestFocus();
        shadowOf(notices).setCurrentFocus(box);
        box.setText(keyword);
        notices.findViewById(R.id.searchBtn).performClick();
        AppHost.waitUntil(() -> rows(notices).getCount() == 1);
    }

    private static NoticeDetail openDetail(NoticeActivity notices, String title) {
        // The click goes to grow_container inside the row, not to the list item, so it follows the
        // same path as a tap on the row's content.
        AppHost.row(list(notices, R.id.pull_refresh_list_notice), title).findViewById(R.id.grow_container).performClick();
        NoticeDetail detail = (NoticeDetail) AppHost.next(notices);
        AppHost.waitUntil(() -> detail.findViewById(R.id.rlContent).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static ListView list(Activity a, int id) {
        // PullToRefreshListView wraps a plain ListView, and getRefreshableView returns that inner
        // list.
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** The list's own adapter, without the pull-to-refresh header and the footer. */
    private static ListAdapter rows(NoticeActivity notices) {
        return wrapped(list(notices, R.id.pull_refresh_list_notice));
    }

    private static ListAdapter wrapped(ListView list) {
        ListAdapter a = list.getAdapter();
        // A HeaderViewListAdapter counts header and footer views among its items, so it is
        // unwrapped; any other adapter is returned as it is.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static int icon(View row) {
        // getCreatedFromResId gives the drawable resource the ImageView was set from, so the check
        // works without comparing pixels.
        return shadowOf(((ImageView) row.findViewById(R.id.notice_type)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity a, int id) {
        // Returns the text as a String, so the comparison does not depend on the CharSequence type
        // the view holds.
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
