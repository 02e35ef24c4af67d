package com.elneto.bureau.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.elneto.bureau.AppHost;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.bean.SchoolAttendance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** The rules every job rests on: ApiClient's calls against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private GroupApplication app;

    @Before
    public void setUp() {
        AppHost.freshServer();
        app = (GroupApplication) AppHost.app();
    }

    /** Logs in as Splash and Login do: the application's login task, which saves the login. */
    private void logIn() throws Exception {
        final boolean[] done = new boolean[1];
        app.login(AppHost.PHONE, AppHost.PASSWORD, new GroupApplication.LoginCompletedListener() {
            public void onFirstLogin() {
            }

            public void onLoginSuccess(String phone) {
                done[0] = true;
            }

            public void onLoginAppServerFailed(String phone, String code, String message) {
            }

            public void onFailed(String phone, String code, String message) {
            }
        });
        AppHost.waitUntil(() -> done[0]);
    }

    @Test
    public void loginGivesASessionAndAWrongPasswordNone() throws Exception {
        Result wrong = ApiClient.login(app, AppHost.PHONE, "abc1234", "");
        assertNotEquals(GroupApplication.LOGIN_SUCCESS, wrong.getCode());
        assertEquals("密码错误", wrong.getMessage());
        Result ok = ApiClient.login(app, AppHost.PHONE, AppHost.PASSWORD, "");
        assertEquals(GroupApplication.LOGIN_SUCCESS, ok.getCode());
        app.setUser((JSONObject) ok.entity);
        assertEquals(((JSONObject) ok.entity).getString("sid"), app.getSid());
        assertEquals(AppHost.PHONE, app.getUid());
    }

    @Test
    public void anExpiredSessionLogsInAgainWithTheSavedLoginAndRetries() throws Exception {
        logIn();
        String old = app.getSid();
        BackendServer.expireSessions();
        Result r = ApiClient.getSchoolAttendances(app, 1);
        assertEquals("32027", r.getCode());
        assertNotEquals(old, app.getSid());
        List<SchoolAttendance> rows = SchoolAttendance.parse((JSONArray) r.entity);
        assertEquals(12, rows.size());
        for (SchoolAttendance row : rows) {
            assertTrue(row.getAttendanceChild() <= row.getTotalChild());
        }
    }

    @Test
    public void aPostedWordIsReadBackFirst() throws Exception {
        logIn();
        assertEquals("21000", ApiClient.addSensitives(app, "rumour").getCode());
        Result r = ApiClient.getSensitives(app, 1);
        assertEquals("20004", r.getCode());
        assertEquals("rumour", ((JSONArray) r.entity).getJSONObject(0).getString("words"));
    }

    @Test
    public void pagesPastTheEndAreEmptyAndNoSchoolComesTwice() throws Exception {
        logIn();
        Set<String> seen = new HashSet<String>();
        int total = -1;
        int page = 1;
        for (;; page++) {
            JSONObject data = (JSONObject) ApiClient.getSchools(app, page, "").entity;
            total = data.getInt("total_schoolnumber");
            JSONArray schools = data.getJSONArray("school");
            if (schools.length() == 0) {
                break;
            }
            for (int i = 0; i < schools.length(); i++) {
                assertTrue(seen.add(schools.getJSONObject(i).getString("school_id")));
            }
        }
        assertTrue(page > 2);
        assertEquals(total, seen.size());
        JSONObject further = (JSONObject) ApiClient.getSchools(app, page + 1, "").entity;
        assertEquals(0, further.getJSONArray("school").length());
    }
}
