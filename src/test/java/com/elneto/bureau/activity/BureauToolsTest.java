/*
 * Exercises each bureau tool reached from a HOME tile against the seeded backend. setUp resets the
 * store, logs in and starts the HOME tab activity, and each test opens its tile from there. Tests
 * follow the app across activities with AppHost.next and hand results back with
 * AppHost.returnResult, running the main looper until lists, toasts or texts show what the server
 * returned. The list helpers convert between the app's adapter indexes and the pull-to-refresh
 * list's own rows, which carry a header first, so clicked item positions start at 1.
 */
package com.elneto.bureau.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elneto.bureau.AppHost;
import com.elneto.bureau.Main;
import com.elneto.bureau.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The bureau's tools, each opened from its HOME tile, which the seeded bureau's flags show. */
@RunWith(RobolectricTestRunner.class)
public class BureauToolsTest {

    /**
     * The HOME tab activity of a fresh login, rebuilt before each test.
     */
    private Activity home;

    @Before
    public void setUp() {
        AppHost.freshServer();
        home = AppHost.currentTab((Main) AppHost.login());
    }

    /** Opens the HOME tile (the second row of tiles after the more button), once it shows. */
    private Activity openTile(int tile) {
        View view = home.findViewById(tile);
        // Tiles beyond the first row stay hidden until the more button expands them.
        if (!view.isShown()) {
            home.findViewById(R.id.ivMore).performClick();
        }
        assertTrue(view.isShown());
        view.performClick();
        return AppHost.next(home);
    }

    private static ListView list(Activity a, int id) {
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** The rows of the app's own adapter, without the list's header and footer. */
    private static int rows(ListView list) {
        // The wrapped adapter's count leaves out the header and footer that the list adds.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The list's row that shows the adapter's item at index (null until laid out). */
    private static View row(ListView list, int index) {
        // The child index is shifted by the header count and the first visible position. With one
        // header and the list at the top, item 0 is child 1. It is null when the row is scrolled
        // off.
        return list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static View withText(Activity a, int string) {
        return AppHost.withText(a.getWindow().getDecorView(), a.getString(string));
    }

    /** Taps the row's more button and the like button of the popup that it opens. */
    private static void like(ListView list, int index) {
        row(list, index).findViewById(R.id.ivButton).performClick();
        // The popup is taken as the latest one the app has shown, so this must run right after the
        // button click.
        PopupWindow pop = shadowOf(AppHost.app()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.ivParentLike).performClick();
    }

    @Test
    public void teacherOfSeededSchoolIsFoundByNameAndDialled() {
        Activity schools = openTile(R.id.llCall);
        ListView schoolList = list(schools, R.id.school_list);
        AppHost.waitUntil(() -> rows(schoolList) > 1);
        ((EditText) schools.findViewById(R.id.etSearch)).setText("实验");
        // The search text narrows the schools to one row.
        assertEquals(1, rows(schoolList));
        // Position 1 is the first item after the header.
        schoolList.performItemClick(null, 1, 0);
        Activity teachers = AppHost.next(schools);
        ListView phones = list(teachers, R.id.phone_list);
        AppHost.waitUntil(() -> rows(phones) > 1);
        ((EditText) teachers.findViewById(R.id.etSearch)).setText("高海燕");
        assertEquals(1, rows(phones));
        phones.performItemClick(null, 1, 0);
        // Dialling goes to the system, so the test reads the started intent directly instead of
        // starting it.
        Intent dial = shadowOf(teachers).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900003002", dial.getDataString());
    }

    @Test
    public void likeRaisesTheCountOnceAndTheServerRefusesASecond() {
        ListView meals = list(openTile(R.id.llCookBook), R.id.cook_list);
        // A second meal list loaded before the like, so it still holds the old count and the old
        // like state.
        Activity stale = AppHost.start(new Intent(AppHost.app(), CookBookActivity.class));
        ListView staleMeals = list(stale, R.id.cook_list);
        // Both lists must have loaded, and the stale one must be laid out, before its row can be
        // clicked.
        AppHost.waitUntil(() -> rows(meals) > 0 && rows(staleMeals) > 0 && row(staleMeals, 0) != null);
        assertTrue(text(row(meals, 0), R.id.like_name).endsWith(" 2人点赞"));
        like(meals, 0);
        AppHost.waitUntil(() -> text(row(meals, 0), R.id.like_name).endsWith(" 3人点赞"));
        // Clears earlier toasts, so the wait below can only match the toast from the second like.
        ShadowToast.reset();
        // A second like of the same meal is sent from the stale screen. The server refuses it, the
        // app shows its network error, and the count stays at 2.
        like(staleMeals, 0);
        AppHost.waitUntil(() -> stale.getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(text(row(staleMeals, 0), R.id.like_name).endsWith(" 2人点赞"));
    }

    @Test
    public void newsPageIsTheUrlThatTheServerGives() {
        WebView web = (WebView) openTile(R.id.llInformation).findViewById(R.id.mi_webview);
        // The page loads once the server's response arrives, so the test waits until some URL has
        // been loaded.
        AppHost.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("http://bureau.example/news/100", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void sensitiveWordAddedThenDeleted() {
        Activity words = openTile(R.id.llSensitive);
        ListView list = list(words, R.id.sensitive_list);
        AppHost.waitUntil(() -> rows(list) > 0);
        withText(words, R.string.add).performClick();
        Activity add = AppHost.next(words);
        // An empty word is rejected with a toast, and the add screen stays open.
        withText(add, R.string.done).performClick();
        assertEquals("请输入敏感词", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.editView)).setText("克扣伙食");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the double-tap guard
        // A second tap within the guard time would be ignored, so it comes after the looper time
        // passed above.
        withText(add, R.string.done).performClick();
        // The words list reloads once the add screen's result reaches it.
        AppHost.returnResult(add, words);
        // A new word is expected at the top of the list.
        AppHost.waitUntil(() -> row(list, 0) != null && text(row(list, 0), R.id.text_name).equals("克扣伙食"));
        row(list, 0).findViewById(R.id.del_img).performClick();
        // After the delete, the top row shows some other word.
        AppHost.waitUntil(() -> !text(row(list, 0), R.id.text_name).equals("克扣伙食"));
    }

    @Test
    public void replyToMailShowsInItsDetailAndTheMailbox() {
        Activity box = openTile(R.id.llDirectorEmail);
        ListView mails = list(box, R.id.mail_list);
        AppHost.waitUntil(() -> rows(mails) > 0 && row(mails, 0) != null);
        mails.performItemClick(null, 1, 0);
        Activity detail = AppHost.next(box);
        // The reply button's state is only known once the loading view is gone.
        AppHost.waitUntil(() -> detail.findViewById(R.id.rlLoading).getVisibility() == View.GONE);
        assertTrue(detail.findViewById(R.id.btnReply).isShown());
        detail.findViewById(R.id.btnReply).performClick();
        Activity reply = AppHost.next(detail);
        ((EditText) reply.findViewById(R.id.etContent)).setText("已转交园所处理");
        // Publishing finishes the reply screen, and returnResult hands its result to the detail,
        // which then shows the reply.
        reply.findViewById(R.id.publishButton).performClick();
        AppHost.returnResult(reply, detail);
        ListView replies = (ListView) detail.findViewById(R.id.replyListView);
        AppHost.waitUntil(() -> replies.getChildCount() == 1);
        assertEquals("已转交园所处理", text(replies.getChildAt(0), R.id.replyTextView));
        // A mail that has been replied to hides its reply button.
        assertEquals(View.GONE, detail.findViewById(R.id.btnReply).getVisibility());
        withText(detail, R.string.back).performClick();
        // Going back hands the detail's result to the mailbox, which then marks the mail as
        // replied.
        AppHost.returnResult(detail, box);
        AppHost.waitUntil(() -> text(row(mails, 0), R.id.state).equals("已回复"));
    }

    @Test
    public void districtAddedRenamedAndDeleted() {
        Activity districts = openTile(R.id.llDistrictManagement);
        ListView list = (ListView) districts.findViewById(R.id.lvDistrict);
        // The seed holds three districts, and each shows as a child row because the list has no
        // header.
        AppHost.waitUntil(() -> list.getChildCount() == 3);
        districts.findViewById(R.id.tvAddDistrict).performClick();
        Activity add = AppHost.next(districts);
        ((EditText) add.findViewById(R.id.etDistrict)).setText("北山学区");
        add.findViewById(R.id.tvSave).performClick();
        AppHost.returnResult(add, districts);
        // The new district is added as the fourth row, at index 3.
        AppHost.waitUntil(() -> list.getChildCount() == 4);
        assertEquals("北山学区", text(list.getChildAt(3), R.id.tvDistrict));
        list.getChildAt(3).findViewById(R.id.tvEdit).performClick();
        Activity edit = AppHost.next(districts);
        ((EditText) edit.findViewById(R.id.etDistrict)).setText("北山新区");
        edit.findViewById(R.id.tvSave).performClick();
        AppHost.returnResult(edit, districts);
        AppHost.waitUntil(() -> text(list.getChildAt(3), R.id.tvDistrict).equals("北山新区"));
        list.getChildAt(3).findViewById(R.id.tvDelete).performClick();
        // Deleting asks for confirmation. The positive button of the latest dialog confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> list.getChildCount() == 3);
    }

    @Test
    public void statisticsAddUpToTheChildrenOnHome() {
        // The children count on HOME arrives from the server, so the test waits until it is filled
        // in.
        AppHost.waitUntil(() -> !text(home, R.id.tvChildrenNum).isEmpty());
        String children = text(home, R.id.tvChildrenNum);
        Activity stats = openTile(R.id.rlChildStatistics);
        ListView list = (ListView) stats.findViewById(R.id.lvChildStatistics);
        AppHost.waitUntil(() -> list.getAdapter().getCount() == 3);
        int total = Integer.parseInt(text(stats, R.id.tvTotal));
        assertEquals(children, String.valueOf(total));
        // The boy and girl counts must add up to the total.
        assertEquals(total, Integer.parseInt(text(stats, R.id.tvBoyNum)) + Integer.parseInt(text(stats, R.id.tvGirlNum)));
        int sum = 0;
        // The three rows of the list must also add up to the same total.
        for (int i = 0; i < 3; i++) {
            sum += Integer.parseInt(text(list.getAdapter().getView(i, null, list), R.id.tvTotal));
        }
        assertEquals(total, sum);
    }
}
