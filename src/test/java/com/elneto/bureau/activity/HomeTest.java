/*
 * Tests the home tab's school list: paging through the seeded schools, searching them by part of a
 * name, opening a school's classes and a class roster, and setting the cover picture from the
 * album. home logs in and waits until the first page of schools arrives. list unwraps a
 * pull-to-refresh widget to its ListView, and rows unwraps that list's adapter to the one that
 * holds schools. Background work is awaited with AppHost.waitUntil before any assertion depends on
 * it.
 */
package com.elneto.bureau.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elneto.bureau.AppHost;
import com.elneto.bureau.Main;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.ClassmateListViewAdapter;
import com.elneto.bureau.bean.ChildInfo;
import com.elneto.bureau.bean.School;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The HOME tab: the kindergartens page by page, the search, a school's classes and rosters, the cover picture. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        // Runs before every test; the counts below depend on the schools present at the start.
        AppHost.freshServer();
    }

    @Test
    public void listShowsTheSeededSchoolsPageByPage() {
        Activity home = home();
        ListView list = list(home, R.id.kindergarten_list);
        ListAdapter schools = rows(list);
        // The first page holds 10 schools, while tvSchoolNum already shows the total of 12.
        assertEquals(10, schools.getCount());
        assertEquals("12", text(home, R.id.tvSchoolNum));
        AppHost.scrollToEnd(list);
        // Scrolling to the end loads the second page, bringing the rows to 12.
        AppHost.waitUntil(() -> schools.getCount() == 12);
        // Index 11 is the last of the 12 schools.
        assertEquals("青溪花园幼儿园", ((School) schools.getItem(11)).getName());
        // the empty third page ends the paging
        AppHost.scrollToEnd(list);
        // The last position of the list's own adapter is the footer row.
        View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
        // After the empty third page the footer shows finish_load, ending the paging.
        AppHost.waitUntil(() -> footer.findViewById(R.id.finish_load).getVisibility() == View.VISIBLE);
    }

    @Test
    public void searchFindsASchoolByPartOfItsNameOrShowsTheEmptyView() {
        Activity home = home();
        home.findViewById(R.id.ivSearch).performClick();
        Activity search = AppHost.next(home);
        ListView list = list(search, R.id.kindergarten_list);
        ListAdapter schools = rows(list);
        // Waiting for the first 10 schools ensures the counts below come from the search.
        AppHost.waitUntil(() -> schools.getCount() == 10);
        search(search, "彩虹");
        // A part of a name finds the one school that contains it.
        AppHost.waitUntil(() -> schools.getCount() == 1);
        assertEquals("西城彩虹幼儿园", ((School) schools.getItem(0)).getName());
        search(search, "没有这所");
        AppHost.waitUntil(() -> search.findViewById(R.id.noSearch).getVisibility() == View.VISIBLE);
        // With no result the list itself is hidden and noSearch is shown.
        assertEquals(View.GONE, search.findViewById(R.id.kindergarten_list).getVisibility());
    }

    @Test
    public void aSchoolRowOpensItsClassesAndAClassItsRoster() {
        Activity home = home();
        ListView list = list(home, R.id.kindergarten_list);
        // Scrolls so the school's row is laid out, since row only looks at on-screen children.
        list.setSelection(3);
        AppHost.waitUntil(() -> row(list, "东城阳光幼儿园") != null);
        row(list, "东城阳光幼儿园").performClick();
        Activity school = AppHost.next(home);
        ListView classList = list(school, R.id.school_list);
        ListAdapter classes = rows(classList);
        AppHost.waitUntil(() -> classes.getCount() == 2);
        // The school name is shown with a leading space.
        assertEquals(" 东城阳光幼儿园", text(school, R.id.tvSchoolName));
        // getView builds the first class row, whose tvDetails opens the roster.
        classes.getView(0, null, classList).findViewById(R.id.tvDetails).performClick();
        Activity roster = AppHost.next(school);
        // rlContent becomes visible once the roster has loaded.
        AppHost.waitUntil(() -> roster.findViewById(R.id.rlContent).getVisibility() == View.VISIBLE);
        assertEquals(" 东城阳光幼儿园-小一班", text(roster, R.id.tvGartenName));
        assertEquals("(3人)", text(roster, R.id.child_count));
        List<String> names = new ArrayList<>();
        // The roster adapter is cast to reach the children in the order it holds them.
        for (ChildInfo child : ((ClassmateListViewAdapter) rows(list(roster, R.id.pull_refresh_list_classmate))).getMates()) {
            names.add(child.getName());
        }
        // in the order of the letter side bar
        assertEquals(Arrays.asList("胡霞", "罗子涵", "杨强"), names);
        // a father's number is dialled without the " : " that it is shown after
        AppHost.row(list(roster, R.id.pull_refresh_list_classmate), "胡霞").findViewById(R.id.tvFatherPhone).performClick();
        // The dialled number is checked through the started activity's data string.
        assertEquals("tel:13700005014", shadowOf(roster).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPictureFromTheAlbumBecomesTheCover() throws Exception {
        Activity home = home();
        home.findViewById(R.id.cover_image).performClick();
        // Tapping the cover opens a popup sheet of picture sources.
        PopupWindow sheet = shadowOf(AppHost.app()).getLatestPopupWindow();
        sheet.getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
        // The sheet's photo item starts a picker; its intent is answered below.
        Intent pick = shadowOf(home).getNextStartedActivity();
        File picture = new File(AppHost.app().getCacheDir(), "cover.jpg");
        // Writes a real 64 by 48 JPEG into the cache directory for the app to read.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // Answers the picker with RESULT_OK and the picture's file URI.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The "更新成功" toast shows the server took the upload.
        AppHost.waitUntil(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
        // the cover loads the picture from the address that the server gave it
        AppHost.waitUntil(() -> ImageLoader.getInstance().getMemoryCache().keys().stream()
                .anyMatch(key -> key.startsWith("http://app-server.example/files/up/")));
    }

    private static Activity home() {
        Activity home = AppHost.currentTab((Main) AppHost.login());
        ListAdapter schools = rows(list(home, R.id.kindergarten_list));
        // Waits for the first page, so each test starts from a filled list.
        AppHost.waitUntil(() -> schools.getCount() > 0);
        return home;
    }

    private static ListView list(Activity activity, int id) {
        // The pull-to-refresh widget holds the real ListView.
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /** The adapter of the list's own rows, without its header and footer rows. */
    private static ListAdapter rows(ListView list) {
        // The list's adapter is a HeaderViewListAdapter whose wrapped adapter holds the schools.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The list's row on screen that shows the school. */
    private static View row(ListView list, String school) {
        for (int k = 0; k < list.getChildCount(); k++) {
            TextView name = list.getChildAt(k).findViewById(R.id.tvGartenName);
            // Names are trimmed because they are shown with a leading space.
            if (name != null && name.getText().toString().trim().equals(school)) {
                return list.getChildAt(k);
            }
        }
        // Gives null when the school's row is not laid out yet.
        return null;
    }

    private static void search(Activity search, String text) {
        ((EditText) search.findViewById(R.id.etSearch)).setText(text);
        // Types the term and taps the search button.
        search.findViewById(R.id.tvSearch).performClick();
    }
}
