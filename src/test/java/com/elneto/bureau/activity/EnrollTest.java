/*
 * Drives the enrolment screens reached from the home tab's enrolment tile, under Robolectric,
 * against the BackendServer that AppHost prepares before each test. Each test logs in and opens
 * EnrollActivity through openEnroll. It then reaches a sub-screen with open, which clicks a view
 * and returns the activity that the click started, taken from AppHost.next. Lists are read from
 * the inner ListView of a PullToRefreshListView, and applications counts only rows with a detail
 * link, so other rows do not skew page sizes. Stored results are checked against
 * BackendServer.state, the backend's JSON store.
 */
package com.elneto.bureau.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.bureau.AppHost;
import com.elneto.bureau.Main;
import com.elneto.bureau.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.BackendServer;

/** Enrolment from HOME's enrolment tile: schools, applications with their audits, search by school. */
@RunWith(RobolectricTestRunner.class)
public class EnrollTest {

    @Before
    public void setUp() {
        // Runs before every test, so the switched-off and added schools of one test are not
        // assumed by another.
        AppHost.freshServer();
    }

    @Test
    public void schoolSwitchedOffShowsClosedAfterAReloadAndAnAddedSchoolIsListed() {
        EnrollActivity enroll = openEnroll();
        EnrollSchoolActivity schools = (EnrollSchoolActivity) open(enroll, R.id.shoolTextView);
        ListView list = rows(schools, R.id.schoolListView);
        // The school list fills asynchronously, so the row is polled for before it is clicked.
        AppHost.waitUntil(() -> AppHost.row(list, "东城阳光幼儿园") != null);
        AppHost.row(list, "东城阳光幼儿园").findViewById(R.id.btnOnOff).performClick();
        // Switching a school off asks for confirmation; only the positive button carries the
        // change through.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> "已停用".equals(text(AppHost.row(list, "东城阳光幼儿园"), R.id.tvState)));

        // Finishing the screen and opening a new EnrollSchoolActivity makes the list load again,
        // so the assertions below check what the backend kept, not the old row's drawing.
        schools.finish();
        AppHost.comeBack(enroll);
        EnrollSchoolActivity reloaded = (EnrollSchoolActivity) open(enroll, R.id.shoolTextView);
        ListView again = rows(reloaded, R.id.schoolListView);
        AppHost.waitUntil(() -> AppHost.row(again, "东城阳光幼儿园") != null);
        assertEquals("已停用", text(AppHost.row(again, "东城阳光幼儿园"), R.id.tvState));
        // After the switch the button offers the opposite action, with text "启用".
        assertEquals("启用", text(AppHost.row(again, "东城阳光幼儿园"), R.id.btnOnOff));

        reloaded.findViewById(R.id.fab).performClick();
        // The floating button starts AddSchoolActivity, taken as the next started activity.
        AddSchoolActivity add = (AddSchoolActivity) AppHost.next(reloaded);
        ((EditText) add.findViewById(R.id.etSchoolName)).setText("北苑新星幼儿园");
        ((EditText) add.findViewById(R.id.etSchoolAddress)).setText("青溪区北苑路8号");
        ((EditText) add.findViewById(R.id.etSchoolPhone)).setText("0571-86000009");
        ((EditText) add.findViewById(R.id.etSchoolAccount)).setText("byxx009");
        // The save button is found by its text, not by an id.
        AppHost.withText(add.getWindow().getDecorView(), add.getString(R.string.save)).performClick();
        // Hands the add screen's result back to the reopened list, which must then show the new
        // school.
        AppHost.returnResult(add, reloaded);
        AppHost.waitUntil(() -> AppHost.row(again, "北苑新星幼儿园") != null);
        // A newly added school is asserted to show the same "已停用" state as the switched-off one.
        assertEquals("已停用", text(AppHost.row(again, "北苑新星幼儿园"), R.id.tvState));
    }

    @Test
    public void pendingTabListsTheApplicationsPageByPageAndTheDetailShowsTheStoredAudits() {
        EnrollInfoActivity info = (EnrollInfoActivity) open(openEnroll(), R.id.enrollTextView);
        ListView list = rows(info, R.id.studentListView);
        // The adapter count includes rows other than applications, so it only signals loading; the
        // exact count of 10, the first page, comes from applications.
        AppHost.waitUntil(() -> list.getAdapter().getCount() > 2);
        assertEquals(10, applications(list).size());
        AppHost.scrollToEnd(list);
        // Scrolling to the end asks for the second page; 10 plus 1 gives the 11 rows asserted
        // below.
        AppHost.waitUntil(() -> applications(list).size() > 10);
        List<String> states = new ArrayList<String>();
        for (View row : applications(list)) {
            states.add(text(row, R.id.tvState));
        }
        assertEquals(11, states.size());
        // All 11 rows on both pages must be in the "待审核" state.
        assertEquals(11, java.util.Collections.frequency(states, "待审核"));

        // back on the pending tab after another, its first page pages on afresh
        TabLayout tabs = (TabLayout) info.findViewById(R.id.tabLayout);
        // Tab 1 is shown and awaited first, so that returning to tab 0 starts a fresh load.
        tabs.getTabAt(1).select();
        AppHost.waitUntil(() -> AppHost.row(list, "任佳琪") != null);
        tabs.getTabAt(0).select();
        // Exactly 10, not 11, proves the pending tab started again at its first page; the next
        // scroll must then reach 11 again.
        AppHost.waitUntil(() -> applications(list).size() == 10);
        AppHost.scrollToEnd(list);
        AppHost.waitUntil(() -> applications(list).size() == 11);
        tabs.getTabAt(1).select();
        AppHost.waitUntil(() -> AppHost.row(list, "任佳琪") != null);
        // The detail link of the application on tab 1 opens EnrollHistoryDetailActivity.
        AppHost.row(list, "任佳琪").findViewById(R.id.tvDetail).performClick();
        EnrollHistoryDetailActivity detail = (EnrollHistoryDetailActivity) AppHost.next(info);
        // The detail fills asynchronously; its state text is the signal that the data arrived.
        AppHost.waitUntil(() -> "通过".equals(text(detail.getWindow().getDecorView(), R.id.tvState)));
        assertEquals("任芳", text(detail.getWindow().getDecorView(), R.id.tvFatherName));
        detail.findViewById(R.id.historyLog).performClick();
        HistoryLogActivity log = (HistoryLogActivity) AppHost.next(detail);
        ListView audits = (ListView) log.findViewById(R.id.lvHistory);
        // Reads the same child's audit history from the backend's store, newest first, to compare
        // with the screen.
        List<JsonObject> stored = storedHistory("8502");
        AppHost.waitUntil(() -> audits.getAdapter().getCount() == stored.size());
        // Makes Robolectric lay out the rows, so getChildAt returns real row views.
        shadowOf(audits).populateItems();
        for (int i = 0; i < stored.size(); i++) {
            // Row i must match stored audit i, so the screen must list audits newest first as
            // well.
            assertEquals(stored.get(i).get("result").getAsString(), text(audits.getChildAt(i), R.id.tvAuditResult));
            assertEquals(stored.get(i).get("reason").getAsString(), text(audits.getChildAt(i), R.id.tvReason));
        }
    }

    @Test
    public void searchBySchoolFindsItsChildrenAndShowsTheEmptyViewForASchoolWithNone() {
        EnrollInfoActivity info = (EnrollInfoActivity) open(openEnroll(), R.id.enrollTextView);
        // The search button is found by its text.
        AppHost.withText(info.getWindow().getDecorView(), info.getString(R.string.search)).performClick();
        SearchStudentBySchoolActivity search = (SearchStudentBySchoolActivity) AppHost.next(info);
        ListView list = rows(search, R.id.lvSearch);
        EditText field = (EditText) search.findViewById(R.id.etSearch);
        field.setText("青溪实验");
        // Calls the click handler directly with a null view instead of tapping a button.
        search.searchClick(null);
        AppHost.waitUntil(() -> applications(list).size() == 10);
        AppHost.scrollToEnd(list);
        AppHost.waitUntil(() -> applications(list).size() > 10);
        // The school's applications fill a page of 10 and then 2 more, 12 in all.
        assertEquals(12, applications(list).size());
        for (View row : applications(list)) {
            // Only part of the name was typed, yet every row must show the full school name.
            assertEquals("青溪实验幼儿园", text(row, R.id.tvApplySchool));
        }

        field.setText("南湖星星");
        search.searchClick(null);
        // A school without applications shows the empty notice rather than rows.
        AppHost.waitUntil(() -> search.findViewById(R.id.no_class_notice).getVisibility() == View.VISIBLE);
        assertEquals(0, applications(list).size());

        field.setText("");
        // Clearing the field brings back the search history, which must hold the earlier term.
        assertEquals(View.VISIBLE, search.findViewById(R.id.llSearchHistory).getVisibility());
        assertNotNull(AppHost.row((ListView) search.findViewById(R.id.lvSearchHistory), "青溪实验"));
    }

    @Test
    public void statisticsShowTheYearPickedFromTheYearList() {
        Activity count = open(openEnroll(), R.id.counTextView);
        count.findViewById(R.id.tvYear).performClick();
        // The year list is in the latest popup window, which the year view's click opened.
        ListView years = (ListView) shadowOf(AppHost.app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_class_list);
        // Picking position 0 must set "2018年" and put "/year/2018/" into the statistics page's
        // URL.
        years.performItemClick(null, 0, 0);
        assertEquals("2018年", text(count.getWindow().getDecorView(), R.id.tvYear));
        assertTrue(shadowOf((WebView) count.findViewById(R.id.wvEnrollCount)).getLastLoadedUrl().contains("/year/2018/"));
    }

    /**
     * Logs in, takes the current tab of Main and taps the enrolment tile.
     */
    private static EnrollActivity openEnroll() {
        Activity home = AppHost.currentTab((Main) AppHost.login());
        home.findViewById(R.id.llEnroll).performClick();
        return (EnrollActivity) AppHost.next(home);
    }

    /**
     * Clicks the view and returns the activity it started.
     */
    private static Activity open(Activity from, int id) {
        from.findViewById(id).performClick();
        return AppHost.next(from);
    }

    private static ListView rows(Activity activity, int id) {
        // The pull-to-refresh widget wraps the ListView that holds the rows.
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /** The list's application rows (those with a detail link). */
    private static List<View> applications(ListView list) {
        // Rows only exist as children after Robolectric lays them out.
        shadowOf(list).populateItems();
        List<View> found = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a tvDetail view, for example header or footer rows, are skipped.
            if (list.getChildAt(i).findViewById(R.id.tvDetail) != null) {
                found.add(list.getChildAt(i));
            }
        }
        return found;
    }

    /** The child's audits in the backend's store, the latest first. */
    private static List<JsonObject> storedHistory(String childId) {
        // Walks the stored applications until it finds the one whose child_id matches.
        for (JsonElement e : BackendServer.state("applications").getAsJsonArray()) {
            JsonObject application = e.getAsJsonObject();
            if (childId.equals(application.get("child_id").getAsString())) {
                List<JsonObject> history = new ArrayList<JsonObject>();
                for (JsonElement h : application.getAsJsonArray("history")) {
                    history.add(h.getAsJsonObject());
                }
                // Sorts by time, larger first, so index 0 is the latest audit.
                history.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
                return history;
            }
        }
        // An unknown child fails the test at once instead of comparing against an empty list.
        throw new AssertionError(childId);
    }

    private static String text(View view, int id) {
        // A null row gives null, so waitUntil conditions can be checked before the row exists.
        return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
    }
}
