/*
 * Robolectric tests log in, tap the HOME tab's school tiles, and follow the seeded data into
 * notices, albums and the consensus feed. They check counts, unread markers, routing and link taps
 * along the way. These lists are PullToRefreshListViews whose adapters put the pull header at
 * position 0 and a footer at the last position. So a page of 10 schools is 12 rows, and real items
 * run from 1 to count - 2. schools is the shared entry: it taps a tile and waits for the first
 * page. row builds a row from the adapter, so rows need not be on screen.
 */
package com.elneto.bureau.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.bureau.AppHost;
import com.elneto.bureau.R;
import com.elneto.bureau.bean.WatchDogBean;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** HOME's school notices, albums and consensus tiles, and the screens behind them. */
@RunWith(RobolectricTestRunner.class)
public class SchoolInfoTest {

    /**
     * The HOME tab activity inside Main, set again by setUp for each test. Tiles are tapped on it,
     * and schools reuses it to re-open a school list.
     */
    private Activity home;

    @Before
    public void setUp() {
        AppHost.freshServer();
        // StartTest shows the selected tab right after login is HomeActivity.
        home = AppHost.currentTab((TabActivity) AppHost.login());
    }

    private static ListView list(Activity a, int id) {
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** Row of a pull-to-refresh list: position 0 is the pull header. */
    private static View row(ListView lv, int position) {
        // A null convertView makes the adapter build the row again from its current data. This
        // works for positions that are scrolled off screen too.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static boolean shows(ListView lv, String text) {
        // Checks every position, header and footer included. An adapter with no rows gives false.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (AppHost.withText(row(lv, i), text) != null) {
                return true;
            }
        }
        return false;
    }

    /** Taps the tile and waits for the first page of the seeded schools. */
    private Activity schools(int tile) {
        home.findViewById(tile).performClick();
        Activity info = AppHost.next(home);
        ListView lv = list(info, R.id.schoolinfo_list);
        // More than 2 rows means data arrived beyond the header and footer. The seed then gives
        // exactly 10 schools, with the named kindergarten at position 1.
        AppHost.waitUntil(() -> lv.getAdapter().getCount() > 2);
        assertEquals(10 + 2, lv.getAdapter().getCount());
        assertEquals("青溪实验幼儿园", ((TextView) row(lv, 1).findViewById(R.id.tvSchoolName)).getText().toString());
        return info;
    }

    private static boolean unread(Activity info, int position) {
        // Positions count the header, so school n is at position n. Unread means the row's
        // ivUnRead marker is visible.
        return row(list(info, R.id.schoolinfo_list), position).findViewById(R.id.ivUnRead).getVisibility() == View.VISIBLE;
    }

    @Test
    public void schoolNoticeDetailShowsItsCommentsAndTurnsRead() {
        Activity info = schools(R.id.llSchoolNotice);
        // The fourth seeded school starts unread.
        assertTrue(unread(info, 4));
        // A null view is enough: performItemClick just calls the list's item click listener with
        // that position and id.
        list(info, R.id.schoolinfo_list).performItemClick(null, 4, 4);
        Activity notices = AppHost.next(info);
        assertTrue(notices instanceof SchoolNoticeActivity);
        ListView nl = list(notices, R.id.school_list);
        AppHost.waitUntil(() -> nl.getAdapter().getCount() > 2);
        // The tap goes to the row's grow_container view, not to the list item itself.
        row(nl, 1).findViewById(R.id.grow_container).performClick();
        Activity detail = AppHost.next(notices);
        assertTrue(detail instanceof SchoolNoticeDetail);
        ListView comments = list(detail, R.id.lvNotice_comments);
        // Waits on one comment because comments load after the screen opens. Once it shows, the
        // other must already be there.
        AppHost.waitUntil(() -> shows(comments, "好的，谢谢老师"));
        assertTrue(shows(comments, "收到"));

        // Taps the tile again from the same HOME activity, so a new school list is loaded. The
        // fourth school must now be read.
        assertFalse(unread(schools(R.id.llSchoolNotice), 4));
    }

    @Test
    public void albumDetailShowsItsImagesAndOpensTheVideo() {
        Activity info = schools(R.id.llSchoolAlbum);
        // Position 1 is the first school's albums.
        list(info, R.id.schoolinfo_list).performItemClick(null, 1, 1);
        Activity albums = AppHost.next(info);
        ListView al = list(albums, R.id.pull_refresh_list_album);
        AppHost.waitUntil(() -> al.getAdapter().getCount() > 2);
        // Row 3 of the album list holds images; row 6 below opens a video screen instead.
        row(al, 3).findViewById(R.id.grow_container).performClick();
        Activity detail = AppHost.next(albums);
        RecyclerView images = (RecyclerView) detail.findViewById(R.id.recyclerView);
        AppHost.waitUntil(() -> images.getChildCount() > 1);
        // Three images plus one other item give 4. Tapping child 2 shows 2 / 3, so child 0 is not
        // an image.
        assertEquals(1 + 3, images.getAdapter().getItemCount());
        assertEquals("2", ((TextView) detail.findViewById(R.id.commentNum)).getText().toString());

        images.getChildAt(2).performClick();
        Activity full = AppHost.next(detail);
        assertEquals("2 / 3", ((TextView) full.findViewById(R.id.imgStat)).getText().toString());
        full.findViewById(R.id.save).performClick();
        // Save succeeds only once this toast appears, so the test waits rather than reading the
        // toast at once.
        AppHost.waitUntil(() -> "下载完成,图片已保存到图库".equals(ShadowToast.getTextOfLatestToast()));

        row(al, 6).findViewById(R.id.grow_container).performClick();
        Activity video = AppHost.next(albums);
        JCVideoPlayer player = (JCVideoPlayer) video.findViewById(R.id.albumVideoView);
        AppHost.waitUntil(() -> player.getVisibility() == View.VISIBLE);
        // Only the end of the URL is checked, because the host part comes from the server's
        // address.
        assertTrue(player.url.endsWith("/files/seed/video-7006.mp4"));
        // off Wi-Fi the player asks first; going on starts the video
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving NORMAL shows that the dialog's positive button started the player. Its first
        // state after that must be PREPARING.
        AppHost.waitUntil(() -> player.currentState != JCVideoPlayer.CURRENT_STATE_NORMAL);
        assertEquals(JCVideoPlayer.CURRENT_STATE_PREPARING, player.currentState);
    }

    @Test
    public void consensusFeedRoutesEachItemTypeToItsScreen() {
        // Maps each feed item type to the screen it must open. Types that are absent, such as 5 or
        // 6, give null here, and the class assertion fails.
        Map<String, Class<?>> screens = new HashMap<String, Class<?>>();
        screens.put("1", DynamicDetailActivity.class);
        screens.put("2", DynamicDetailActivity.class);
        screens.put("3", SchoolNoticeDetail.class);
        screens.put("4", WatchDogAlbumDetailActivity.class);
        screens.put("7", WatchDogPolicyNoticeDetailActivity.class);
        Activity info = schools(R.id.llConsensus);
        StringBuilder types = new StringBuilder();
        // Schools 1 and 2 each start unread. Opening a feed must clear the marker, which is
        // checked on the school list that is still open.
        for (int school = 1; school <= 2; school++) {
            assertTrue(unread(info, school));
            list(info, R.id.schoolinfo_list).performItemClick(null, school, school);
            Activity feed = AppHost.next(info);
            ListView fl = list(feed, R.id.plWatchDogList);
            AppHost.waitUntil(() -> fl.getAdapter().getCount() > 2);
            assertFalse(unread(info, school));
            // Skips the header at 0 and the footer at count - 1.
            for (int i = 1; i < fl.getAdapter().getCount() - 1; i++) {
                WatchDogBean item = (WatchDogBean) fl.getAdapter().getItem(i);
                boolean link = item.getContent().contains(LINK);
                if (link) {
                    // For link items, the link in the list row is tapped first. populateItems
                    // makes the ListView create its children, and getChildAt counts only rows on
                    // screen, so the index is shifted by the first visible position.
                    shadowOf(fl).populateItems();
                    View row = fl.getChildAt(i - fl.getFirstVisiblePosition());
                    assertLinkOpensTheAppsWebPage(feed, (TextView) row.findViewById(R.id.tvContent));
                }
                fl.performItemClick(null, i, i);
                Activity screen = AppHost.next(feed);
                // The type is the failure message, so a failure names the item type that went to
                // the wrong screen.
                assertEquals(item.getType(), screens.get(item.getType()), screen.getClass());
                if (link) {
                    TextView content = (TextView) screen.findViewById(R.id.tvContent);
                    // The detail screen fills its text after loading, so the test waits for the
                    // link before tapping it.
                    AppHost.waitUntil(() -> content.getText().toString().contains(LINK));
                    assertLinkOpensTheAppsWebPage(screen, content);
                }
                types.append(item.getType());
            }
            types.append('|');
        }
        // School 1's feed holds types 3, 4, 7, 1 and school 2's holds 7, 2. Each school ends with
        // '|', and every type in screens is visited.
        assertEquals("3471|72|", types.toString());
    }

    @Test
    public void aTapOnTheFinishedFooterOpensNothing() {
        Activity info = schools(R.id.llConsensus);
        // Tries the footer of the school list first, then the footer inside school 1's feed.
        tapTheFinishedFooter(info, list(info, R.id.schoolinfo_list));
        list(info, R.id.schoolinfo_list).performItemClick(null, 1, 1);
        Activity feed = AppHost.next(info);
        tapTheFinishedFooter(feed, list(feed, R.id.plWatchDogList));
    }

    /** Scrolls to the end until the footer says that all is loaded, then taps it. */
    private static void tapTheFinishedFooter(Activity a, ListView lv) {
        AppHost.waitUntil(() -> lv.getAdapter().getCount() > 2);
        // The footer is fetched once, before the loop.
        View footer = row(lv, lv.getAdapter().getCount() - 1);
        // Each pass scrolls to the end, which may load another page. It stops once the footer
        // shows its finish_load view, so the list has nothing more to load.
        AppHost.waitUntil(() -> {
            AppHost.scrollToEnd(lv);
            return footer.getVisibility() == View.VISIBLE && footer.findViewById(R.id.finish_load).getVisibility() == View.VISIBLE;
        });
        // Clicks the footer's position with the footer as the view. After that no screen may have
        // been started.
        lv.performItemClick(footer, lv.getAdapter().getCount() - 1, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * A feed item counts as a link item when its content contains this URL. Both the list row and
     * the opened screen must route it to the app's web page screen.
     */
    private static final String LINK = "http://bureau.example/news/100";

    /** Taps the link in the text, as a finger does: the app's own web page screen opens it. */
    private static void assertLinkOpensTheAppsWebPage(Activity a, TextView text) {
        // Runs pending main-thread work so the TextView is laid out; getLayout returns null before
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        Layout layout = text.getLayout();
        // Aims two characters into the link so the touch lands inside the link span, not on its
        // edge. For example, a link starting at index 10 gives offset 12.
        int offset = text.getText().toString().indexOf(LINK) + 2;
        float x = text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        // Two pixels above the baseline keeps y inside that line's glyphs. Padding is added
        // because Layout coordinates start inside the padding.
        float y = text.getTotalPaddingTop() + layout.getLineBaseline(layout.getLineForOffset(offset)) - 2;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap that the text's movement
        // method turns into a link click.
        text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent opened = shadowOf(a).getNextStartedActivity();
        // The link must open the app's own MiNewWebViewActivity with the URL in the "url" extra,
        // not another app.
        assertEquals(MiNewWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(LINK, opened.getStringExtra("url"));
    }
}
