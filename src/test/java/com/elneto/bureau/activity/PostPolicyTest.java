/*
 * Publishes a policy notice from the home screen's policy tile. setUp logs in, opens the tile
 * behind the more button and types the shared text, so each test starts on a filled
 * PostPolicyActivity with no title. The main test adds a photo through the gallery screen, picks
 * two kindergartens, reopens the chooser to check that the ticks are kept, and publishes with the
 * button found by its label. It then follows the consensus tile to a school's feed and to the
 * item's detail. The refusal test publishes with the empty title setUp leaves.
 */
package com.elneto.bureau.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.bureau.AppHost;
import com.elneto.bureau.R;
import com.elneto.bureau.bean.WatchDogBean;
import com.google.gson.JsonArray;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** A policy notice to picked kindergartens, from HOME's policy notice tile. */
@RunWith(RobolectricTestRunner.class)
public class PostPolicyTest {

    /**
     * Typed in setUp and looked for again in the feed, so the feed item can be tied to this
     * notice.
     */
    private static final String TEXT = "各园严禁体罚幼儿。";

    /**
     * The home screen is kept so the main test can reach the consensus tile after publishing.
     */
    private Activity home;
    private Activity post;

    @Before
    public void setUp() {
        AppHost.freshServer();
        // login returns a TabActivity whose current tab is the home screen.
        home = AppHost.currentTab((TabActivity) AppHost.login());
        home.findViewById(R.id.ivMore).performClick();
        // The policy tile is only shown after ivMore is tapped, so the test asserts that before
        // clicking it.
        assertTrue(home.findViewById(R.id.llPolicy).isShown());
        home.findViewById(R.id.llPolicy).performClick();
        post = AppHost.next(home);
        assertTrue(post instanceof PostPolicyActivity);
        ((EditText) post.findViewById(R.id.edNote)).setText(TEXT);
    }

    private void publish() {
        // The publish button is found by its label text.
        AppHost.withText(post.getWindow().getDecorView(), post.getString(R.string.publish)).performClick();
    }

    @Test
    public void noticeToTwoPickedGardensShowsInTheirConsensusFeed() throws Exception {
        ((EditText) post.findViewById(R.id.et_notice_title)).setText("关于规范办园行为的通知");
        ((CheckBox) post.findViewById(R.id.teacher_checkbox)).setChecked(true);

        ((GridView) post.findViewById(R.id.gvGrowPhotos)).performItemClick(null, 0, 0);
        // The grid's first tile opens a popup, and its photo item starts the gallery screen.
        shadowOf(AppHost.app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.item_popupwindows_Photo).performClick();
        // The gallery screen is answered by hand: the test writes a small PNG, sets a PHOTOS
        // result, finishes the screen and returns the result to PostPolicyActivity.
        Activity gallery = AppHost.next(post);
        File photo = new File(AppHost.app().getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ArrayList<String> photos = new ArrayList<String>();
        photos.add(photo.getPath());
        gallery.setResult(Activity.RESULT_OK, new Intent().putExtra("PHOTOS", photos));
        gallery.finish();
        AppHost.returnResult(gallery, post);
        // After one photo the grid's adapter counts 2 items.
        assertEquals(2, ((GridView) post.findViewById(R.id.gvGrowPhotos)).getAdapter().getCount());

        post.findViewById(R.id.choose_garden).performClick();
        Activity choose = AppHost.next(post);
        ListView gardens = (ListView) choose.findViewById(R.id.garden_list);
        AppHost.waitUntil(() -> gardens.getChildCount() > 2);
        // The first two rows are ticked, at positions 0 and 1.
        gardens.performItemClick(gardens.getChildAt(0), 0, 0);
        gardens.performItemClick(gardens.getChildAt(1), 1, 1);
        AppHost.withText(choose.getWindow().getDecorView(), choose.getString(R.string.done)).performClick();
        AppHost.returnResult(choose, post);
        // The count label confirms that two kindergartens came back from the chooser.
        assertEquals("已选中2所幼儿园", ((TextView) post.findViewById(R.id.count_num)).getText().toString());

        // the chooser remembers the ticks, and they count as chosen
        post.findViewById(R.id.choose_garden).performClick();
        Activity again = AppHost.next(post);
        ListView ticks = (ListView) again.findViewById(R.id.garden_list);
        AppHost.waitUntil(() -> ticks.getChildCount() > 2);
        // Row 1, ticked earlier, comes back checked and row 2 does not, so the chooser shows the
        // earlier picks.
        assertTrue(((CheckBox) ticks.getChildAt(1).findViewById(R.id.garden_box)).isChecked());
        assertFalse(((CheckBox) ticks.getChildAt(2).findViewById(R.id.garden_box)).isChecked());
        AppHost.withText(again.getWindow().getDecorView(), again.getString(R.string.done)).performClick();
        AppHost.returnResult(again, post);
        // Closing the chooser again without changes keeps the count at two.
        assertEquals("已选中2所幼儿园", ((TextView) post.findViewById(R.id.count_num)).getText().toString());

        publish();
        // The screen finishes only on a successful publish.
        AppHost.waitUntil(post::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        JsonArray notices = BackendServer.state("notices").getAsJsonArray();
        // The new notice is the last one in the server's notices and names two schools.
        assertEquals(2, notices.get(notices.size() - 1).getAsJsonObject().getAsJsonArray("schools").size());

        home.findViewById(R.id.llConsensus).performClick();
        Activity info = AppHost.next(home);
        ListView schools = ((PullToRefreshListView) info.findViewById(R.id.schoolinfo_list)).getRefreshableView();
        AppHost.waitUntil(() -> schools.getAdapter().getCount() > 2);
        // Position 2 of the school list is tapped to open that school's feed.
        schools.performItemClick(null, 2, 2);
        Activity feed = AppHost.next(info);
        ListView items = ((PullToRefreshListView) feed.findViewById(R.id.plWatchDogList)).getRefreshableView();
        AppHost.waitUntil(() -> items.getAdapter().getCount() > 2);
        // The newest feed item is at adapter position 1; its type must be "7" and its content the
        // text from setUp.
        WatchDogBean newest = (WatchDogBean) items.getAdapter().getItem(1);
        assertEquals("7", newest.getType());
        assertEquals(TEXT, newest.getContent());

        items.performItemClick(null, 1, 1);
        Activity detail = AppHost.next(feed);
        GridView images = (GridView) detail.findViewById(R.id.gvImages);
        // The detail loads its images asynchronously, so the wait lasts until the grid has an
        // adapter holding the single photo.
        AppHost.waitUntil(() -> images.getAdapter() != null && images.getAdapter().getCount() == 1);
    }

    @Test
    public void emptyTitleIsRefused() {
        // setUp typed only the text and no title, so publishing is refused.
        publish();
        // With nothing to wait for, the always-true wait lets the refusal happen before the toast
        // is read.
        AppHost.waitUntil(() -> true);
        assertEquals(post.getString(R.string.input_title_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());
    }
}
