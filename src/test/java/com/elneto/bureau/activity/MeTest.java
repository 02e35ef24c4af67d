/*
 * Tests the ME tab's screens: changing the name and the password, sending feedback with an image,
 * the FAQ and about screens, clearing the cache, a forced update and logging out. setUp logs in
 * fresh and switches to the ME tab before each test, and every test starts from me. tap finds a
 * control by its shown text and clicks the nearest ancestor with a click listener. Server-side
 * effects are read from BackendServer.state.
 */
package com.elneto.bureau.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elneto.bureau.AppHost;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.Main;
import com.elneto.bureau.R;
import com.elneto.bureau.bean.ImageInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** The ME tab: name, password, feedback, FAQ, about, cache and logout. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {

    private MeActivity me;

    @Before
    public void setUp() {
        AppHost.freshServer();
        Main main = (Main) AppHost.login();
        main.findViewById(R.id.tab_item_me).performClick();
        // me is the ME tab's activity inside Main, shared by the test and the helpers.
        me = (MeActivity) AppHost.currentTab(main);
    }

    /** Taps the row or button that shows the text, as a person does. */
    private static void tap(Activity a, int text) {
        View v = AppHost.withText(a.getWindow().getDecorView(), a.getString(text));
        // The text usually sits inside a clickable row, so the walk climbs to the first view that
        // handles clicks.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static JsonObject serverUser() {
        // The first stored user is the logged-in one in these tests.
        return BackendServer.state("users").getAsJsonArray().get(0).getAsJsonObject();
    }

    private static JsonArray serverFeedback() {
        return BackendServer.state("feedback").getAsJsonArray();
    }

    private Activity userInfo() {
        ((View) me.findViewById(R.id.me_user_name).getParent()).performClick();
        return AppHost.next(me);
    }

    @Test
    public void aNewNameIsShownOnMeAndHeldByTheServer() {
        Activity info = userInfo();
        info.findViewById(R.id.user_name).performClick();
        Activity change = AppHost.next(info);
        type(change, R.id.user_info_dialog_name, "王局长");
        tap(change, R.string.save);
        // The name screen finishes once saving succeeds.
        AppHost.waitUntil(change::isFinishing);
        // Returning to me shows the name that the screen must now display.
        AppHost.comeBack(me);
        assertEquals("王局长", ((TextView) me.findViewById(R.id.me_user_name)).getText().toString());
        assertEquals("王局长", serverUser().get("name").getAsString());
    }

    @Test
    public void aPasswordChangeLogsOutToLoginWithThePhoneAndTheNewPasswordLogsIn() {
        Activity info = userInfo();
        info.findViewById(R.id.user_pwd).performClick();
        Activity change = AppHost.next(info);
        type(change, R.id.etOldPassword, AppHost.PASSWORD);
        type(change, R.id.user_info_pwd1, "newpass99");
        type(change, R.id.user_info_pwd2, "newpass99");
        View save = change.findViewById(R.id.tvSavePwd);
        // Save is clickable only with the right old password and two matching new passwords.
        assertTrue(save.isClickable());
        save.performClick();
        // Hands the change screen's result back to the info screen, which then starts
        // LoginActivity.
        AppHost.returnResult(change, info);
        Activity login = AppHost.next(info);
        assertTrue(login instanceof LoginActivity);
        // The login screen is prefilled with the phone.
        assertEquals(AppHost.PHONE, ((EditText) login.findViewById(R.id.mi_login_name)).getText().toString());
        // A fresh login with the new password must reach Main.
        assertTrue(AppHost.login(AppHost.PHONE, "newpass99") instanceof Main);
    }

    @Test
    public void saveStaysOffWhileTheOldPasswordIsEmptyOrWrong() {
        Activity info = userInfo();
        info.findViewById(R.id.user_pwd).performClick();
        Activity change = AppHost.next(info);
        type(change, R.id.user_info_pwd1, "newpass99");
        type(change, R.id.user_info_pwd2, "newpass99");
        // With the old password empty, save stays off even though the new passwords match.
        assertFalse(change.findViewById(R.id.tvSavePwd).isClickable());
        type(change, R.id.etOldPassword, "wrong123");
        assertFalse(change.findViewById(R.id.tvSavePwd).isClickable());
        // A wrong old password keeps save off and shows "密码错误".
        assertEquals("密码错误", ((TextView) change.findViewById(R.id.tvIcon)).getText().toString());
    }

    @Test
    public void feedbackWithAPickedImageReachesTheServer() throws IOException {
        tap(me, R.string.feedback);
        Activity feedback = AppHost.next(me);
        GridView grid = (GridView) feedback.findViewById(R.id.gvGrowPhotos);
        // The first grid cell starts PhotoPickerActivity, allowing at most 3 pictures.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent pick = shadowOf(feedback).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPickerActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(3, pick.getIntExtra("maxpic", 0));
        // the picker's answer: the ticked images under "selectedImgs"
        File photo = new File(feedback.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A small file is written so the picked image has real content to upload.
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        ImageInfo picked = new ImageInfo();
        picked.setLocalPath(photo.getPath());
        ArrayList<ImageInfo> selected = new ArrayList<ImageInfo>();
        selected.add(picked);
        // The picker's answer carries the picked image list under "selectedImgs".
        shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("selectedImgs", selected));
        type(feedback, R.id.etContactWay, "13800000001");
        type(feedback, R.id.etContent, "考勤页面打不开");
        tap(feedback, R.string.send);
        AppHost.waitUntil(feedback::isFinishing);
        // The first stored feedback must hold the typed content and one image.
        JsonObject sent = serverFeedback().get(0).getAsJsonObject();
        assertEquals("考勤页面打不开", sent.get("content").getAsString());
        assertEquals(1, sent.getAsJsonArray("images").size());
    }

    @Test
    public void anEmptyFeedbackIsRefused() {
        tap(me, R.string.feedback);
        Activity feedback = AppHost.next(me);
        type(feedback, R.id.etContactWay, "13800000001");
        // Only the contact is filled in, so the content is empty.
        tap(feedback, R.string.send);
        AppHost.waitUntil(() -> true);
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
        // A refused feedback leaves the screen open and stores nothing.
        assertFalse(feedback.isFinishing());
        assertEquals(0, serverFeedback().size());
    }

    @Test
    public void theCacheSizeFallsToAFewBytesAfterClearing() throws IOException {
        DiskCache images = ImageLoader.getInstance().getDiskCache();
        // Puts 4096 bytes in the image disk cache and 4096 bytes in the external files folder.
        images.save("http://app-server.example/files/a.jpg", new ByteArrayInputStream(new byte[4096]), null);
        try (FileOutputStream out = new FileOutputStream(new File(me.getExternalFilesDir(""), "b.jpg"))) {
            out.write(new byte[4096]);
        }
        // Returning to me refreshes the shown cache size.
        AppHost.comeBack(me);
        TextView size = (TextView) me.findViewById(R.id.tvCache);
        assertTrue(size.getText().toString().endsWith("KB"));
        tap(me, R.string.clear_cache);
        AppHost.comeBack(me);
        // Clearing removes the cached image and every file in the external folder.
        assertNull(images.get("http://app-server.example/files/a.jpg"));
        assertEquals(0, me.getExternalFilesDir("").list().length);
        // what stays is the empty disk cache's own journal, a few bytes
        assertTrue(size.getText().toString().matches("\\d+B"));
    }

    @Test
    public void aForcedUpdateWhosePackageDoesNotInstallClosesItsDownloadDialog() throws Exception {
        // A version code one above the installed one makes the server's version newer.
        int newer = me.getPackageManager().getPackageInfo(me.getPackageName(), 0).versionCode + 1;
        BackendServer.setVersion(newer, "1");
        tap(me, R.string.check_for_updates);
        // The offer dialog is recognised by its update_version view.
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_version) != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // On this offer the negative button starts the download, which opens a new dialog.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != offer);
        Dialog download = ShadowDialog.getLatestDialog();
        // the package is no APK of this app, or it can't be saved: either way the dialog goes
        AppHost.waitUntil(() -> !download.isShowing());
    }

    @Test
    public void theFaqAndAboutRowsOpenTheirScreens() throws Exception {
        tap(me, R.string.common_questions);
        assertTrue(AppHost.next(me) instanceof NormalQuestionActivity);
        tap(me, R.string.about);
        Activity about = AppHost.next(me);
        String version = me.getPackageManager().getPackageInfo(me.getPackageName(), 0).versionName;
        // The about screen's text must contain the installed version name.
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().contains(version));
    }

    @Test
    public void logoutLandsOnLoginAndForgetsTheSavedLogin() {
        tap(me, R.string.sign_out);
        // Logging out asks for confirmation; the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.next(me) instanceof LoginActivity);
        // The saved uid is removed from the app's preferences.
        assertNull(me.getSharedPreferences(GroupApplication.PREFERENCE_NAME, Context.MODE_PRIVATE).getString("uid", null));
    }
}
