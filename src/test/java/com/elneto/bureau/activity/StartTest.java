package com.elneto.bureau.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.elneto.bureau.AppHost;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.Main;
import com.elneto.bureau.R;
import com.elneto.bureau.utils.CryptoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: from the launcher to Main, Login, the tabs and back out. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppHost.freshServer();
    }

    @Test
    public void splashWithSavedLoginReachesMain() {
        Context app = AppHost.app();
        app.getSharedPreferences("count", Context.MODE_PRIVATE).edit().putInt("count", 1).commit();
        app.getSharedPreferences(GroupApplication.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString("uid", "13800000001")
                .putString("pwd", CryptoUtils.encode(GroupApplication.CRYPTO_KEY, "abc123")).commit();
        Activity splash = AppHost.launch();
        assertTrue(splash instanceof SplashActivity);
        Activity next = AppHost.next(splash);
        assertTrue(next.getClass().getName(), next instanceof Main);
    }

    @Test
    public void loginOpensMainWhoseRadioButtonsSwitchTheTabs() {
        Main main = (Main) AppHost.login();
        assertTrue(AppHost.currentTab(main) instanceof HomeActivity);
        main.findViewById(R.id.tab_item_me).performClick();
        assertTrue(AppHost.currentTab(main) instanceof MeActivity);
        main.findViewById(R.id.tab_item_attendance).performClick();
        assertTrue(AppHost.currentTab(main) instanceof AttendanceActivity);
    }
}
