package com.elneto.bureau.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The attendance tab's rows come from the server's JSON through SchoolAttendance.parse. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SchoolAttendanceTest {

    @Test
    public void parsesEveryRowAndLeavesAbsentKeysAtTheirDefault() throws Exception {
        List<SchoolAttendance> rows = SchoolAttendance.parse(new JSONArray(
                "[{\"school_id\":\"7\",\"name\":\"Sunflower\",\"class_number\":3,\"teacher_number\":9,"
                        + "\"attendance_teacher\":8,\"child_number\":60,\"attendance_child\":55,"
                        + "\"total_teacher\":9,\"total_child\":60},{\"total_child\":12}]"));
        assertEquals(2, rows.size());
        assertEquals("Sunflower", rows.get(0).getSchoolName());
        assertEquals(8, rows.get(0).getAttendanceTeacher());
        assertEquals(55, rows.get(0).getAttendanceChild());
        assertEquals(12, rows.get(1).getTotalChild());
        assertNull(rows.get(1).getSchoolId());
    }

    @Test(expected = JSONException.class)
    public void aCountThatIsNoNumberFailsTheWholeList() throws Exception {
        SchoolAttendance.parse(new JSONArray("[{\"child_number\":\"many\"}]"));
    }
}
