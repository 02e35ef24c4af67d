/*
 * Robolectric tests follow the app from launch to Main and back out. SplashActivity shows the
 * guide on the very first start, then Login, or Main when a login is saved. Each test sets up
 * SharedPreferences and BackendServer before launching, because Splash and the session code read
 * them. The tests cover login and tab switching, input errors, optional and forced updates,
 * renewing or ending an expired session, and an IM login conflict. assertLoggedOut checks the end
 * state that both a failed renewal and the conflict dialog must reach.
 */
package com.elneto.bureau.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWLoginParam;
import com.elneto.bureau.AppHost;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.Main;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.utils.CryptoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;
import update.UpdateService;

/** The app's start: from the launcher to Main, Login, the tabs and back out. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The application under test, used for its session values (uid, sid, login state) and its
     * SharedPreferences.
     */
    private GroupApplication app;

    @Before
    public void setUp() {
        AppHost.freshServer();
        app = (GroupApplication) AppHost.app();
    }

    /** Splash's launch counter as an earlier start leaves it. */
    private void startedBefore() {
        // A count of 1 makes Splash skip the guide. The very-first-start test leaves it unset and
        // gets GuideViewPage. commit writes the value before launch reads it.
        app.getSharedPreferences("count", Context.MODE_PRIVATE).edit().putInt("count", 1).commit();
    }

    /** Splash with the login that an earlier start saved; returns the activity that Splash opens. */
    private Activity startWithSavedLogin() {
        startedBefore();
        // The password is saved encoded with CRYPTO_KEY, so Splash must decode it before it can
        // log in on its own.
        app.getSharedPreferences(GroupApplication.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString("uid", "13800000001")
                .putString("pwd", CryptoUtils.encode(GroupApplication.CRYPTO_KEY, "abc123")).commit();
        Activity splash = AppHost.launch();
        assertTrue(splash instanceof SplashActivity);
        return AppHost.next(splash);
    }

    @Test
    public void splashWithSavedLoginReachesMain() {
        Activity next = startWithSavedLogin();
        // The class name is the failure message, so a wrong route names the screen that opened.
        assertTrue(next.getClass().getName(), next instanceof Main);
    }

    @Test
    public void loginOpensMainWhoseRadioButtonsSwitchTheTabs() {
        Main main = (Main) AppHost.login();
        assertEquals(AppHost.PHONE, app.getUid());
        // Login must fill both the uid and a non-empty session id.
        assertFalse(app.getSid().isEmpty());
        assertTrue(AppHost.currentTab(main) instanceof HomeActivity);
        main.findViewById(R.id.tab_item_me).performClick();
        assertTrue(AppHost.currentTab(main) instanceof MeActivity);
        main.findViewById(R.id.tab_item_attendance).performClick();
        assertTrue(AppHost.currentTab(main) instanceof AttendanceActivity);
    }

    @Test
    public void anEmptyPhoneOrAWrongPasswordStaysOnLoginWithTheMessage() {
        Activity login = AppHost.start(new Intent(app, LoginActivity.class));
        EditText phone = (EditText) login.findViewById(R.id.mi_login_name);
        EditText pwd = (EditText) login.findViewById(R.id.mi_login_pwd);
        pwd.setText(AppHost.PASSWORD);
        login.findViewById(R.id.mi_login_bt_longin).performClick();
        // Only the password is set, so the phone check fails before any request. This toast is
        // read at once, while the server's wrong-password toast below needs a wait.
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        phone.setText(AppHost.PHONE);
        pwd.setText("abc1234");
        login.findViewById(R.id.mi_login_bt_longin).performClick();
        AppHost.waitUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aNewerVersionOffersTheUpdateOptionalOrForced() throws Exception {
        startedBefore();
        // newer is the installed versionCode plus 1, so the server always reports a newer version.
        // For example, installed 5 gives 6, shown as 1.0.6.
        int newer = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode + 1;
        BackendServer.setVersion(newer, "0");
        Activity splash = AppHost.launch();
        AlertDialog optional = shownDialog(null);
        assertTrue(((TextView) optional.findViewById(R.id.update_version)).getText().toString()
                .contains("1.0." + newer));
        assertEquals("稍后", optional.getButton(BUTTON_POSITIVE).getText().toString());
        // The negative button starts UpdateService, not the positive "稍后" one. After it, Splash
        // still goes on to Login.
        optional.getButton(BUTTON_NEGATIVE).performClick();
        // Runs the main-thread work queued by the dialog click.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpdateService.class.getName(),
                shadowOf(splash).getNextStartedService().getComponent().getClassName());
        assertTrue(AppHost.next(splash) instanceof LoginActivity);

        BackendServer.setVersion(newer, "1");
        splash = AppHost.launch();
        // Passing the first dialog makes shownDialog wait for a new one, since the old one stays
        // the latest until the second launch shows its own.
        AlertDialog forced = shownDialog(optional);
        assertEquals("关闭", forced.getButton(BUTTON_POSITIVE).getText().toString());
        forced.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // With the forced flag, closing the dialog finishes Splash and opens nothing.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    private static AlertDialog shownDialog(AlertDialog before) {
        // Waits until a dialog other than before is the latest and is showing. When before is
        // null, any showing dialog passes.
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theVeryFirstStartShowsTheGuideWhoseLastPageLeadsToLogin() {
        Activity guide = AppHost.next(AppHost.launch());
        assertTrue(guide instanceof GuideViewPage);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
        // Jumps to the last page without animation. The idle below then lets the pager build its
        // pages.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The pager can hold neighbouring pages as children, so only the page whose guide_start
        // button is visible gets clicked.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View start = pager.getChildAt(i).findViewById(R.id.guide_start);
            if (start.getVisibility() == View.VISIBLE) {
                start.performClick();
            }
        }
        assertTrue(AppHost.next(guide) instanceof LoginActivity);
        // A second launch skips the guide, so the guide is shown only once.
        assertTrue(AppHost.next(AppHost.launch()) instanceof LoginActivity);
    }

    @Test
    public void anExpiredSessionIsRenewedByTheSavedLogin() {
        Main main = (Main) AppHost.login();
        String old = app.getSid();
        BackendServer.expireSessions();
        Activity home = AppHost.currentTab(main);
        // After the sessions expire, HOME's school count of 12 shows that a request got through
        // again. The changed sid shows it got through on a new session.
        AppHost.waitUntil(() -> "12".equals(((TextView) home.findViewById(R.id.tvSchoolNum)).getText().toString()));
        assertNotEquals(old, app.getSid());
    }

    @Test
    public void anExpiredSessionThatTheSavedLoginCannotRenewEndsOnLoginWithItsMessage() throws Exception {
        Main main = (Main) AppHost.login();
        // the password is changed on another phone, and then the session ends
        ApiClient.updatePassword(app, "elsewhere9");
        BackendServer.expireSessions();
        assertLoggedOut(AppHost.next(AppHost.currentTab(main)));
        assertTrue(ShadowToast.showedToast("无法自动登录，请重新登录"));
    }

    @Test
    public void aLoginElsewhereAfterTheAutomaticLoginShowsTheConflictDialogWhoseOkLogsOut() {
        Activity first = startWithSavedLogin();
        // the same account logs in to the IM service from another client
        YWAPI.getIMKitInstance(AppHost.PHONE, "another-client").getLoginService()
                .login(YWLoginParam.createLoginParam(AppHost.PHONE, app.getHxPwd()), null);
        Activity main = AppHost.next(first);
        // Main is started again with the conflict extra, and it shows the conflict dialog.
        assertTrue(main.getIntent().getBooleanExtra("conflict", false));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.connect_conflict), shadowOf(dialog).getMessage().toString());
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertLoggedOut(AppHost.next(main));
    }

    private void assertLoggedOut(Activity next) {
        assertTrue(next.getClass().getName(), next instanceof LoginActivity);
        // Logging out must also clear the saved uid; "" is the default, so a removed key passes
        // too.
        assertFalse(app.isLogined());
        assertEquals("", app.getSharedPreferences(GroupApplication.PREFERENCE_NAME, Context.MODE_PRIVATE)
                .getString("uid", ""));
    }
}
