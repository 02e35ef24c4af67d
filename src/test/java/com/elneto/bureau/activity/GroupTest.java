/*
 * Walks one teacher group through its life from the home tab's group tile: create it with two
 * ticked teachers, open it, edit it down to one and delete it. Each screen is taken from
 * AppHost.next after the click that starts it, and lists are polled with AppHost.waitUntil because
 * they load asynchronously. The teacher picker is driven by tick, which filters by name, ticks the
 * row and clears the filter. Member names are read with names, which keeps only rows with a
 * teacher name.
 */
package com.elneto.bureau.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.bureau.AppHost;
import com.elneto.bureau.Main;
import com.elneto.bureau.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The bureau's teacher groups: HOME's group tile, create, open, edit and delete a group. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    @Before
    public void setUp() {
        // Runs before every test; the test expects the group list to start with 2 groups.
        AppHost.freshServer();
    }

    @Test
    public void createdGroupListsItsTwoTeachersAnEditDropsOneAndDeleteRemovesIt() {
        Activity home = AppHost.currentTab((Main) AppHost.login());
        home.findViewById(R.id.llGroup).performClick();
        GroupMainActivity groups = (GroupMainActivity) AppHost.next(home);
        ListView list = (ListView) groups.findViewById(R.id.lvGroup);
        // Two groups at the start; after the delete the count must return to 2.
        AppHost.waitUntil(() -> list.getAdapter().getCount() == 2);

        AppHost.withText(groups.getWindow().getDecorView(), groups.getString(R.string.new_text)).performClick();
        CreateGroupActivity create = (CreateGroupActivity) AppHost.next(groups);
        ListView teachers = rows(create);
        // More than two teachers must be loaded before the filter can narrow the list.
        AppHost.waitUntil(() -> teachers.getAdapter() != null && teachers.getAdapter().getCount() > 2);
        ((EditText) create.findViewById(R.id.etGroupName)).setText("教研群");
        tick(create, "黄军");
        tick(create, "秦芳");
        // tvEditGroup is the confirm button; the screen finishes once the group is saved.
        create.findViewById(R.id.tvEditGroup).performClick();
        AppHost.waitUntil(create::isFinishing);

        AppHost.comeBack(groups);
        AppHost.waitUntil(() -> AppHost.row(list, "教研群") != null);
        // The new group's row shows "成员2人", matching the two teachers ticked.
        assertEquals("成员2人", text(AppHost.row(list, "教研群"), R.id.tvGroupNum));
        View created = AppHost.row(list, "教研群");
        // The position comes from getPositionForView, so any header rows are allowed for.
        list.performItemClick(created, list.getPositionForView(created), 0);
        GroupActivity group = (GroupActivity) AppHost.next(groups);
        ListView members = rows(group);
        AppHost.waitUntil(() -> !names(members).isEmpty());
        // Members are listed in the order asserted, matching the order in which they were ticked.
        assertEquals(Arrays.asList("黄军", "秦芳"), names(members));

        group.findViewById(R.id.tvEditGroup).performClick();
        CreateGroupActivity edit = (CreateGroupActivity) AppHost.next(group);
        AppHost.waitUntil(() -> rows(edit).getAdapter() != null && rows(edit).getAdapter().getCount() > 2);
        // Ticking a selected teacher again unticks them, leaving one selected.
        tick(edit, "秦芳");
        // The confirm button's text carries the number of selected teachers.
        assertEquals("确认(1)", text(edit.getWindow().getDecorView(), R.id.tvEditGroup));
        edit.findViewById(R.id.tvEditGroup).performClick();
        AppHost.waitUntil(edit::isFinishing);
        AppHost.comeBack(group);
        AppHost.waitUntil(() -> names(members).equals(Arrays.asList("黄军")));

        group.finish();
        AppHost.comeBack(groups);
        // Back on the group list, the row must show one member after the edit.
        AppHost.waitUntil(() -> "成员1人".equals(text(AppHost.row(list, "教研群"), R.id.tvGroupNum)));
        AppHost.row(list, "教研群").findViewById(R.id.ivDelete).performClick();
        // Deleting asks for confirmation; the positive button removes the group.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> list.getAdapter().getCount() == 2);
        assertNull(AppHost.row(list, "教研群"));
    }

    private static ListView rows(Activity activity) {
        // The teacher list's rows live in the inner ListView of the pull-to-refresh widget.
        return ((PullToRefreshListView) activity.findViewById(R.id.plTeacher)).getRefreshableView();
    }

    /** Filters the teacher list by the name and ticks the teacher's row. */
    private static void tick(Activity activity, String name) {
        ((EditText) activity.findViewById(R.id.filter_edit)).setText(name);
        // The filter brings the teacher's row on screen; only laid-out rows can be found.
        AppHost.waitUntil(() -> AppHost.row(rows(activity), name) != null);
        // Clicking rlItem toggles the teacher's tick.
        AppHost.row(rows(activity), name).findViewById(R.id.rlItem).performClick();
        ((EditText) activity.findViewById(R.id.filter_edit)).setText("");
    }

    /** The teacher names that the list shows. */
    private static List<String> names(ListView list) {
        // Lays out the rows so getChildAt returns real views.
        shadowOf(list).populateItems();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = text(list.getChildAt(i), R.id.tvTeacherName);
            // Rows without a teacher name view give null and are skipped.
            if (name != null) {
                names.add(name);
            }
        }
        return names;
    }

    private static String text(View view, int id) {
        // A null row or a row without the view gives null instead of throwing.
        View text = view == null ? null : view.findViewById(id);
        return text == null ? null : ((TextView) text).getText().toString();
    }
}
