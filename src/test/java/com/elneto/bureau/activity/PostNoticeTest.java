/*
 * Runs notice publishing end to end, from the list's publish tile to the upload queue and the
 * server. openNotices sets the network and opens the list. compose opens PostNotice and fills it
 * in, pickImages, addClip and chooseTwoSchools add attachments and recipients, and a click on
 * tvName publishes. Results are read either from BackendServer's notices (published) or from the
 * queue's table through UploadBatchDao (stored). The network is faked on the ConnectivityManager
 * shadow and announced with a connectivity broadcast. queuedOffline depends on a fixed order: open
 * the queue screen, drop the network, then publish.
 */
package com.elneto.bureau.activity;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.elneto.bureau.AppHost;
import com.elneto.bureau.Main;
import com.elneto.bureau.R;
import com.elneto.bureau.bean.AudioInfo;
import com.elneto.bureau.bean.UploadBatch;
import com.elneto.bureau.db.SunnyDbOpenHelper;
import com.elneto.bureau.db.SystemUserDao;
import com.elneto.bureau.db.UploadAudioDao;
import com.elneto.bureau.db.UploadBatchDao;
import com.elneto.bureau.db.UploadImageDao;
import com.elneto.bureau.fragment.UpFinishFragment;
import com.elneto.bureau.fragment.UpLoadingFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Publishing a notice from the notice list, and the upload queue (db.SyncManager) that sends it. */
@RunWith(RobolectricTestRunner.class)
public class PostNoticeTest {

    /**
     * Not a ConnectivityManager type; network treats it as no active network at all.
     */
    private static final int NONE = -1;
    /**
     * The user id that every batch lookup in the queue table filters by.
     */
    private static final String USER = "9001";

    private NoticeActivity notices;
    private TransmissionActivity queue;

    @Before
    public void setUp() {
        // Each test starts from fresh server state, so published can find a title without mixing
        // in notices from other tests.
        AppHost.freshServer();
        // a new process starts without the queue pages that an earlier test's queue screen kept
        UpLoadingFragment.fragment = null;
        UpFinishFragment.fragment = null;
    }

    @After
    public void tearDown() {
        // the list polls the queue every second while it is open
        AppHost.destroy(notices);
    }

    @Test
    public void noticeWithImagesAndClipGoesThroughTheQueueToTheServerAndTheList() throws Exception {
        // On Wi-Fi, compose opens the publish screen with a single tap and no dialog.
        NoticeActivity notices = openNotices(TYPE_WIFI);
        PostNotice post = compose(notices, "春游通知");
        pickImages(post, Color.RED, Color.BLUE);
        addClip(post);
        chooseTwoSchools(post);
        // tvName acts as the publish button; the send itself runs in the background, hence the
        // wait.
        post.findViewById(R.id.tvName).performClick();

        // published only matches a notice whose published flag is true, so a half-sent batch does
        // not end the wait.
        AppHost.waitUntil(() -> published("春游通知") != null);
        JsonObject n = published("春游通知");
        assertEquals(2, n.getAsJsonArray("images").size());
        assertEquals(1, n.getAsJsonArray("audio").size());
        // The school ids are compared as JSON text, in the order the two chooser rows were picked.
        assertEquals("[\"1001\",\"1002\"]", n.get("schools").toString());
        assertEquals(3, n.get("range").getAsInt());
        // the list reloads once the queue reports the batch finished
        ListView list = ((PullToRefreshListView) notices.findViewById(R.id.pull_refresh_list_notice)).getRefreshableView();
        // The list reloads when the queue reports the batch finished, which can happen after the
        // server already has the notice.
        AppHost.waitUntil(() -> AppHost.row(list, "春游通知") != null);
    }

    @Test
    public void aPictureThatCannotBeScaledIsSentAsItIsAndStaysOnThePhone() throws Exception {
        // a file that holds no picture decodes to nothing, as on a phone
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // On Wi-Fi, so the send starts as soon as publish is tapped.
        NoticeActivity notices = openNotices(TYPE_WIFI);
        PostNotice post = compose(notices, "体检通知");
        pickImages(post, Color.RED, Color.BLUE);
        // pickImages names each file by its color's int value, so this path is the blue picture
        // already picked, now overwritten with text that decodes to nothing.
        File unreadable = new File(post.getFilesDir(), Color.BLUE + ".png");
        try (FileOutputStream out = new FileOutputStream(unreadable)) {
            out.write("not a picture".getBytes("US-ASCII"));
        }
        chooseTwoSchools(post);
        post.findViewById(R.id.tvName).performClick();

        AppHost.waitUntil(() -> published("体检通知") != null);
        // Both pictures still arrive, the unreadable one sent as it is.
        assertEquals(2, published("体检通知").getAsJsonArray("images").size());
        // Sending must not remove the source file of a picture it could not scale.
        assertTrue(unreadable.exists());
    }

    @Test
    public void aPhoneUpdatedFromTheVersion2DatabasePublishesANotice() throws Exception {
        // the database as version 2 of the app left it: the user table alone
        SQLiteDatabase db = SunnyDbOpenHelper.getInstance(AppHost.app()).getWritableDatabase();
        // The file's path is kept before closing, so that the same file can be deleted and
        // rebuilt.
        File file = new File(db.getPath());
        db.close();
        // The helper's open connection is closed first, so the file can be deleted and opened
        // again directly.
        SQLiteDatabase.deleteDatabase(file);
        // Opened without the helper, so the helper's create and upgrade steps do not run while the
        // old schema is built.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE " + SystemUserDao.TABLE_NAME + " (" + SystemUserDao.COLUMN_NAME_ID + " TEXT)");
        // Only the user table exists, stamped version 2; the app must cope with this file when it
        // next opens the database itself.
        old.setVersion(2);
        old.close();
        // Publishing needs the queue tables, so a successful publish shows that the old database
        // was brought up to date.
        NoticeActivity notices = openNotices(TYPE_WIFI);
        PostNotice post = compose(notices, "运动会通知");
        chooseTwoSchools(post);
        post.findViewById(R.id.tvName).performClick();
        AppHost.waitUntil(() -> published("运动会通知") != null);
    }

    @Test
    public void onMobileWithWifiOnlyTheBatchWaitsPausedAndResumesOnWifi() throws Exception {
        // On mobile, compose does not tap the tile, because the test taps it here and must answer
        // the dialog first.
        NoticeActivity notices = openNotices(TYPE_MOBILE);
        notices.findViewById(R.id.container_publish).performClick();
        // a mobile network asks first
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // compose only picks up the PostNotice that the confirmed dialog started.
        PostNotice post = compose(notices, "雨天停课");
        chooseTwoSchools(post);
        // The batch sent with no network fails and waits, paused.
        UploadBatch batch = queuedOffline(notices, post);

        // Mobile comes back and is broadcast, but with Wi-Fi-only sending the batch must stay
        // paused.
        network(TYPE_MOBILE);
        // There is nothing to wait for here; the always-true wait only lets the broadcast be
        // handled before the checks that follow.
        AppHost.waitUntil(() -> true);
        assertEquals(UploadBatch.UPLOAD_STATE_PAUSE, stored(batch).getUpLoadState());
        assertNull(published("雨天停课"));

        // Wi-Fi resumes the batch; once it is sent it leaves the queue's table, so stored returns
        // null.
        network(TYPE_WIFI);
        AppHost.waitUntil(() -> published("雨天停课") != null);
        AppHost.waitUntil(() -> stored(batch) == null);
    }

    @Test
    public void deleteInTheQueueRemovesTheBatchAndItsRows() throws Exception {
        NoticeActivity notices = openNotices(TYPE_WIFI);
        PostNotice post = compose(notices, "家长会");
        pickImages(post, Color.GREEN);
        addClip(post);
        chooseTwoSchools(post);
        UploadBatch batch = queuedOffline(notices, post);
        // One picked picture gives one image row under the batch's id.
        assertEquals(1, new UploadImageDao(post).getImagesByBatchId(batch.getId()).size());

        // In the queue screen, container_publish opens a popup, and its tvCheck item is tapped
        // before a row's checkbox is ticked.
        queue.findViewById(R.id.container_publish).performClick();
        shadowOf(AppHost.app()).getLatestPopupWindow().getContentView().findViewById(R.id.tvCheck).performClick();
        ListView rows = (ListView) queue.findViewById(R.id.transmissionList);
        // The shadow list lays out no children by itself, and populateItems creates them so that
        // getChildAt(0) is not null.
        shadowOf(rows).populateItems();
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.cbChoose)).setChecked(true);
        // Deletes the ticked row, the only batch in the queue.
        queue.findViewById(R.id.btDelete).performClick();

        // The batch, its image rows and its audio rows must all be gone, along with the row on
        // screen.
        assertNull(stored(batch));
        assertEquals(0, new UploadImageDao(post).getImagesByBatchId(batch.getId()).size());
        assertEquals(0, new UploadAudioDao(post).getAudiosByBatchId(batch.getId()).size());
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void emptyTitleIsRefusedWithItsMessage() throws Exception {
        NoticeActivity notices = openNotices(TYPE_WIFI);
        PostNotice post = compose(notices, "");
        chooseTwoSchools(post);
        // The queue size before publishing, so the check below shows nothing was added.
        int queued = new UploadBatchDao(post).getUpLoadBatchs(USER).size();
        post.findViewById(R.id.tvName).performClick();

        // The refusal is shown as a toast with the title hint string.
        assertEquals(post.getString(R.string.input_title_hint), ShadowToast.getTextOfLatestToast());
        // The screen stays open, so the text typed so far is kept.
        assertFalse(post.isFinishing());
        assertEquals(queued, new UploadBatchDao(post).getUpLoadBatchs(USER).size());
    }

    // ---- the road ---------------------------------------------------------------------------

    private NoticeActivity openNotices(int network) {
        // The network is set before login, so every screen opened later starts with that state.
        network(network);
        Activity home = AppHost.currentTab((Main) AppHost.login());
        home.findViewById(R.id.llNotice).performClick();
        // Stored in the field as well, so that tearDown destroys the list.
        return notices = (NoticeActivity) AppHost.next(home);
    }

    /** Opens the publish screen (on Wi-Fi at once) and types the title and the text. */
    private static PostNotice compose(NoticeActivity notices, String title) {
        // On Wi-Fi the tile opens PostNotice at once; on mobile the caller taps it and confirms
        // the dialog. getActiveNetworkInfo is null when NONE is set, so compose is only called
        // with a network up.
        if (AppHost.app().getSystemService(ConnectivityManager.class).getActiveNetworkInfo().getType() == TYPE_WIFI) {
            notices.findViewById(R.id.container_publish).performClick();
        }
        // Picks up the PostNotice the tile started, whichever way it was started.
        PostNotice post = (PostNotice) AppHost.next(notices);
        ((EditText) post.findViewById(R.id.et_notice_title)).setText(title);
        ((EditText) post.findViewById(R.id.edNote)).setText("请各园按时落实");
        return post;
    }

    /** The add tile, the sheet's album button, and the picker's answer: small real pictures. */
    private static void pickImages(PostNotice post, int... colors) throws Exception {
        // Each picture is a real 64x48 PNG in one color, so it can be decoded and scaled. Passing
        // the same color twice would write the same file twice.
        ArrayList<String> picked = new ArrayList<String>();
        for (int color : colors) {
            File f = new File(post.getFilesDir(), color + ".png");
            Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            b.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            picked.add(f.getPath());
        }
        GridView photos = (GridView) post.findViewById(R.id.gvGrowPhotos);
        // The grid fills after the screen starts; position 0 is the tile that opens the picture
        // source sheet.
        AppHost.waitUntil(() -> photos.getChildCount() > 0);
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        // The sheet is reached through PostNotice's mImageSourcePop field, not through the latest
        // popup.
        post.mImageSourcePop.getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
        // The screen's own picker request is answered with RESULT_OK and a PHOTOS list of file
        // paths, as the picker would return it.
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("PHOTOS", picked));
    }

    /** A clip, added the way AudioPopupWindow adds a recording (MediaRecorder writes nothing here). */
    private static void addClip(PostNotice post) throws Exception {
        // The file starts with the AMR file header followed by 320 zero bytes, so it exists and is
        // not empty.
        File clip = new File(post.getFilesDir(), "clip.amr");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            out.write(new byte[320]);
        }
        AudioInfo info = new AudioInfo();
        info.setFile(clip.getPath());
        info.setLength(3);
        // The clip is added straight to the detail's audio list, and the adapter is notified so
        // that the screen shows it.
        post.mDetail.getmAudios().add(info);
        post.mAudiosAdapter.notifyDataSetChanged();
    }

    /** The school chooser: none, then the first two rows, with teachers added to the principals. */
    private static void chooseTwoSchools(PostNotice post) {
        // rlSchool opens ChooseSchoolActivity for a result.
        post.findViewById(R.id.rlSchool).performClick();
        ChooseSchoolActivity choose = (ChooseSchoolActivity) AppHost.next(post);
        ListView schools = (ListView) choose.findViewById(R.id.lvSchool);
        // At least three rows must be laid out, so that children 0 and 1 both exist before they
        // are tapped.
        AppHost.waitUntil(() -> schools.getChildCount() > 2);
        // choose_option opens a popup list, and position 1 is chosen in it, with no view passed.
        choose.findViewById(R.id.choose_option).performClick();
        ((ListView) shadowOf(AppHost.app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_title_list)).performItemClick(null, 1, 1);
        schools.getChildAt(0).findViewById(R.id.ll_choose_school).performClick();
        schools.getChildAt(1).findViewById(R.id.ll_choose_school).performClick();
        ((CheckBox) choose.findViewById(R.id.teacher_checkbox)).setChecked(true);
        // The chooser hands its picks back only when tvFinish is tapped and its result is returned
        // to PostNotice.
        choose.findViewById(R.id.tvFinish).performClick();
        AppHost.returnResult(choose, post);
    }

    /**
     * Opens the queue from the list (so that it hears the network), then publishes with the
     * network gone: the send fails and the batch waits paused. Returns the batch.
     */
    private UploadBatch queuedOffline(NoticeActivity notices, PostNotice post) {
        // The queue screen is kept in the field so that the delete test can work in it.
        notices.findViewById(R.id.upLoad).performClick();
        queue = (TransmissionActivity) AppHost.next(notices);
        // The network goes down only after the queue screen is open, so its receiver gets the
        // broadcast.
        network(NONE);
        post.findViewById(R.id.tvName).performClick();
        UploadBatchDao dao = new UploadBatchDao(post);
        // Waits until a batch exists and the first one has failed into PAUSE, not merely been
        // queued.
        AppHost.waitUntil(() -> !dao.getUpLoadBatchs(USER).isEmpty()
                && dao.getUpLoadBatchs(USER).get(0).getUpLoadState() == UploadBatch.UPLOAD_STATE_PAUSE);
        // Read from the table again, so the caller has the stored ids, including the task id that
        // stored matches on.
        return dao.getUpLoadBatchs(USER).get(0);
    }

    /** The batch as the queue's table holds it while unfinished; null once finished or deleted. */
    private static UploadBatch stored(UploadBatch batch) {
        // Each call reads new objects from the table, so the batch is matched by task id, not by
        // object identity.
        for (UploadBatch b : new UploadBatchDao(AppHost.app()).getUpLoadBatchs(USER)) {
            if (b.getTaskId().equals(batch.getTaskId())) {
                return b;
            }
        }
        return null;
    }

    /** The server's published notice of that title, or null. */
    private static JsonObject published(String title) {
        for (JsonElement e : BackendServer.state("notices").getAsJsonArray()) {
            JsonObject n = e.getAsJsonObject();
            // A notice counts only when both its title matches and its published flag is true.
            if (n.get("title").getAsString().equals(title) && n.get("published").getAsBoolean()) {
                return n;
            }
        }
        return null;
    }

    /** Sets the active network (TYPE_WIFI, TYPE_MOBILE or NONE) and broadcasts the change. */
    private static void network(int type) {
        ConnectivityManager cm = AppHost.app().getSystemService(ConnectivityManager.class);
        // Both networks are always registered as connected, but only the chosen type is marked as
        // connected (the last flag).
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, TYPE_WIFI, 0, true, type == TYPE_WIFI);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, TYPE_MOBILE, 0, true, type == TYPE_MOBILE);
        // For NONE there is no active network at all, which the queue treats as offline.
        shadowOf(cm).setActiveNetworkInfo(type == TYPE_WIFI ? wifi : type == TYPE_MOBILE ? mobile : null);
        shadowOf(cm).setNetworkInfo(TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(TYPE_MOBILE, mobile);
        // Setting the shadow's state does not notify anyone, so the connectivity broadcast makes
        // receivers read it again.
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
