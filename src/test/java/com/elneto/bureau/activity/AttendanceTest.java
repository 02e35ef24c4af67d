/*
 * Drives the attendance tab end to end through AppHost. Each test resets the backend store to its
 * seed, logs in, opens the tab and waits for its rows, then works the screens with clicks, text
 * input and synthetic touches on the calendar. The first test works out each school's expected
 * counts from the seed file itself, so the rows are checked against the same data the backend
 * serves. The other tests open one school's attendance activity, pick its teacher or class
 * fragment, page the calendar back, and read the counts, grids and month views that follow.
 */
package com.elneto.bureau.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.bureau.AppHost;
import com.elneto.bureau.Main;
import com.elneto.bureau.R;
import com.elneto.bureau.bean.ChildInfo;
import com.elneto.bureau.fragment.ClassAttendFragment;
import com.elneto.bureau.fragment.TeacherAttendFragment;
import com.elneto.bureau.views.KCalendar;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.FileReader;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** The ATTENDANCE tab: today's schools, a school's teachers and classes by day and month. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {

    @Before
    public void setUp() {
        AppHost.freshServer();
    }

    @Test
    public void todaysListShowsEachSchoolsCounts() throws Exception {
        Activity tab = attendanceTab();
        ListView list = ((PullToRefreshListView) tab.findViewById(R.id.attendance_list)).getRefreshableView();
        JsonObject seed = JsonParser.parseReader(new FileReader("stubs/server/seed.json")).getAsJsonObject();
        JsonObject absences = seed.getAsJsonObject("attendance").getAsJsonObject("absences");
        // The day is wrapped in quotes so that a search on the JSON text matches whole entries
        // only: on the 1st, "0/1" in quotes does not match inside "0/12" in quotes.
        String today = "\"0/" + LocalDate.now().getDayOfMonth() + "\"";
        // per school: teachers and children with a card ("staff", "children"), and those of them here today ("+")
        Map<String, Integer> counts = new HashMap<>();
        Map<String, String> schoolOf = new HashMap<>();
        // Children carry only a class_id, so this map lets the loop below find a child's school.
        for (JsonElement c : seed.getAsJsonArray("classes")) {
            schoolOf.put(s(c, "class_id"), s(c, "school_id"));
        }
        for (String kind : new String[] {"staff", "children"}) {
            for (JsonElement p : seed.getAsJsonArray(kind)) {
                String id = s(p, kind.equals("staff") ? "user_id" : "child_id");
                String at = kind.equals("staff") ? s(p, "school_id") : schoolOf.get(s(p, "class_id"));
                // Only people whose card field is "1" are counted, both in the totals and in the
                // present counts.
                if (s(p, "card").equals("1")) {
                    // Keys join the school id and the kind, with "+" for those present today. An
                    // absent person still merges 0, so a school whose carded people are all away
                    // gets 0 rather than null in the expected text.
                    counts.merge(at + kind, 1, Integer::sum);
                    counts.merge(at + kind + "+", absences.has(id) && absences.get(id).toString().contains(today) ? 0 : 1, Integer::sum);
                }
            }
        }
        // This assumes the adapter lists the first 12 seeded schools in seed order. Position k + 1
        // skips the pull-to-refresh header at position 0.
        for (int k = 0; k < 12; k++) {
            JsonElement school = seed.getAsJsonArray("schools").get(k);
            String id = s(school, "school_id");
            View row = list.getAdapter().getView(k + 1, null, list);
            assertEquals(s(school, "name"), text(row, R.id.tvGartenName));
            assertEquals("  老师 " + counts.get(id + "staff") + "人", text(row, R.id.tvTeacherNum));
            assertEquals("出勤人数：" + counts.get(id + "staff+"), text(row, R.id.tvAttendTeacher));
            assertEquals("  孩子 " + counts.get(id + "children") + "人", text(row, R.id.tvChildNum));
            assertEquals("出勤人数：" + counts.get(id + "children+"), text(row, R.id.tvAttendChild));
        }
        ((EditText) tab.findViewById(R.id.etSearch)).setText("东城");
        // The search text filters the list down to three schools, plus the header.
        assertEquals(1 + 3, list.getCount());
    }

    @Test
    public void aTeachersMonthShowsTheDaysTheStoreMarks() {
        FragmentActivity school = school(R.id.rlTeacher);
        View page = page(school, TeacherAttendFragment.class);
        // Pages the calendar back one month, so the month view opened next covers last month.
        page.findViewById(R.id.iv_left).performClick();
        page.findViewById(R.id.tvThisMonth).performClick();
        Activity month = AppHost.next(school);
        ListView teachers = month.findViewById(R.id.attendance_list);
        // Waits for the header plus the school's four teachers.
        AppHost.waitUntil(() -> teachers.getCount() == 1 + 4);
        // 秦芳, the first of the school's teachers, was away on the 2nd and the 23rd of last month
        int days = YearMonth.now().minusMonths(1).lengthOfMonth();
        // A teacher away on two days shows the month's length minus two. In a 30-day month that is
        // "28天".
        assertEquals(days - 2 + "天", text(teachers.getAdapter().getView(1, null, teachers), R.id._state_text));
        teachers.performItemClick(null, 1, 1);
        Activity teacher = AppHost.next(month);
        AppHost.waitUntil(() -> text(teacher, R.id.tvName).equals("秦芳"));
        assertEquals("  " + (days - 2) + "天", text(teacher, R.id.tvPresence));
        assertEquals("  2天", text(teacher, R.id.tvAbsence));
        // each day of the month that the store holds carries a mark
        Canvas canvas = new Canvas();
        teacher.findViewById(R.id.calendar).draw(canvas);
        // The legacy canvas shadow counts drawCircle calls, so one circle for each day of the
        // month proves that every day is marked.
        assertEquals(days, ((ShadowLegacyCanvas) Shadow.extract(canvas)).getCirclePaintHistoryCount());
    }

    @Test
    public void aClassOnADateListsItsPresentAndAbsentChildren() {
        FragmentActivity school = school(R.id.rlChild);
        View page = page(school, ClassAttendFragment.class);
        GridView classes = page.findViewById(R.id.gvClass);
        // Waits until both of the school's classes have loaded before paging or clicking.
        AppHost.waitUntil(() -> classes.getCount() == 2);
        page.findViewById(R.id.iv_left).performClick();
        // paging alone leaves today's grid, and a class opens on today
        classes.performItemClick(null, 0, 0);
        // The class activity receives the grid's date as an ISO string in the "date" extra.
        assertEquals(LocalDate.now().toString(), AppHost.next(school).getIntent().getStringExtra("date"));
        // The tap must come after paging, because tap() places the touch in the month that the
        // calendar shows now.
        tap(page.findViewById(R.id.calendar), LocalDate.now().minusMonths(1).withDayOfMonth(8));
        // on the 8th of last month one of the three children of 小一班 came
        AppHost.waitUntil(() -> text(classes.getAdapter().getView(0, null, classes), R.id.tvClassRate).equals("33.0%"));
        classes.performItemClick(null, 0, 0);
        Activity day = AppHost.next(school);
        AppHost.waitUntil(() -> text(day, R.id.tvAttend).equals("已出勤(1)"));
        assertEquals("未出勤(2)", text(day, R.id.tvUnAttend));
        assertEquals("杨强", ((ChildInfo) ((GridView) day.findViewById(R.id.gvChild)).getAdapter().getItem(0)).getName());
        ListAdapter absent = ((GridView) day.findViewById(R.id.gvChildAbsence)).getAdapter();
        assertEquals("胡霞", ((ChildInfo) absent.getItem(0)).getName());
        assertEquals("罗子涵", ((ChildInfo) absent.getItem(1)).getName());
    }

    @Test
    public void aDayWithoutRecordsShowsNoTeachers() {
        FragmentActivity school = school(R.id.rlTeacher);
        View page = page(school, TeacherAttendFragment.class);
        // Waits for the first day's load to finish, so that the zeros checked below come from the
        // tapped day and not from a late first response.
        AppHost.waitUntil(() -> text(page, R.id.tvUnAttend).startsWith("未出勤("));
        page.findViewById(R.id.iv_left).performClick();
        page.findViewById(R.id.iv_left).performClick();
        // The calendar is paged back twice before the tap, since tap() locates the 15th inside the
        // month shown.
        tap(page.findViewById(R.id.calendar), LocalDate.now().minusMonths(2).withDayOfMonth(15));
        AppHost.waitUntil(() -> text(page, R.id.tvAttend).equals("已出勤(0)"));
        assertEquals("未出勤(0)", text(page, R.id.tvUnAttend));
        assertEquals(0, ((GridView) page.findViewById(R.id.gvTeacher)).getCount());
        assertEquals(0, ((GridView) page.findViewById(R.id.gvTeacherAbsence)).getCount());
    }

    private static Activity attendanceTab() {
        // Each call logs in afresh and opens the tab, so every test starts from a new Main.
        Main main = (Main) AppHost.login();
        main.findViewById(R.id.tab_item_attendance).performClick();
        // The tab's activity is started from its intent, as the tab host would do.
        Activity tab = AppHost.currentTab(main);
        ListView list = ((PullToRefreshListView) tab.findViewById(R.id.attendance_list)).getRefreshableView();
        // Waits for the header plus all twelve seeded schools.
        AppHost.waitUntil(() -> list.getCount() == 1 + 12);
        return tab;
    }

    /** 东城阳光幼儿园's attendance, opened from the teacher or child part of its row. */
    private static FragmentActivity school(int part) {
        Activity tab = attendanceTab();
        ListView list = ((PullToRefreshListView) tab.findViewById(R.id.attendance_list)).getRefreshableView();
        // Position 2 is the second school row after the header. Clicking the chosen part of that
        // row opens the school's attendance activity.
        list.getAdapter().getView(2, null, list).findViewById(part).performClick();
        return (FragmentActivity) AppHost.next(tab);
    }

    private static View page(FragmentActivity school, Class<? extends Fragment> type) {
        // The fragment is found by its type, not by tag. An AssertionError naming the type is
        // thrown when the activity holds no such fragment.
        for (Fragment f : school.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static String s(JsonElement o, String key) {
        // A missing key makes get return null, so this throws instead of returning an empty
        // string.
        return o.getAsJsonObject().get(key).getAsString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A finger's tap on the day's cell of the month that the calendar shows. */
    private static void tap(KCalendar calendar, LocalDate day) {
        LocalDate first = day.withDayOfMonth(1);
        // The grid starts on Sunday: getValue gives Monday as 1 and Sunday as 7, so % 7 turns
        // Sunday into 0. For a month that starts on a Wednesday, the 8th is cell 3 + 7 = 10, which
        // is column 3 in row 1.
        int cell = first.getDayOfWeek().getValue() % 7 + (int) ChronoUnit.DAYS.between(first, day);
        // Height of the weekday label strip, taken as 28 sp in pixels, above the day rows.
        float weekdays = 28 * calendar.getResources().getDisplayMetrics().scaledDensity;
        float x = (cell % 7 + 0.5f) * calendar.getWidth() / 7;
        // Centre of the cell's row, with the space below the label strip split into six equal
        // rows.
        float y = weekdays + (cell / 7 + 0.5f) * (calendar.getHeight() - weekdays) / 6;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a plain tap rather than a drag or
        // a long press.
        calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
