package com.elneto.bureau;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.app.TabActivity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;

import com.elneto.bureau.activity.LoginActivity;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.BackendServer;

/**
 * Test helper: Robolectric as the app's host. Starts the backend replacement, launches the
 * manifest's launcher activity, runs the main looper and the background tasks, and starts each
 * activity that the app asks for, as the system would.
 */
public final class AppHost {

    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<>();

    private AppHost() {
    }

    /** Starts the backend replacement (once per JVM) and puts its store back to the seed. */
    public static void freshServer() {
        BackendServer.start();
        BackendServer.reset();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The activity that the manifest's launcher intent names, started like a tap on its icon. */
    public static Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    public static Activity start(Intent intent) {
        try {
            ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            String name = info != null ? info.activityInfo.name : intent.getComponent().getClassName();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, letting time pass, until the condition holds (at most 20 s). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app from the given activity until it starts another one, and starts that one. */
    public static Activity next(Activity from) {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = nextStarted(from)) != null);
        return start(started[0]);
    }

    /**
     * The activity of the tab that the TabActivity shows now (Main's HOME, ATTENDANCE, ME),
     * started from the tab's own Intent: Robolectric's TabHost keeps the tabs' Intents but embeds
     * no activity, so the host starts it, as the tab host would.
     */
    public static Activity currentTab(TabActivity main) {
        TabHost host = main.getTabHost();
        return start(shadowOf(shadowOf(host).getSpecByTag(host.getCurrentTabTag())).getContentAsIntent());
    }

    /** The seeded bureau account that the tests log in with. */
    public static final String PHONE = "13800000001";
    public static final String PASSWORD = "abc123";

    /** Logs in as a person does: Login's fields and button; returns the activity it opens (Main). */
    public static Activity login(String phone, String password) {
        Activity login = start(new Intent(app(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.mi_login_name)).setText(phone);
        ((EditText) login.findViewById(R.id.mi_login_pwd)).setText(password);
        login.findViewById(R.id.mi_login_bt_longin).performClick();
        return next(login);
    }

    public static Activity login() {
        return login(PHONE, PASSWORD);
    }

    /**
     * Runs the app until the activity finishes, then hands its result to the activity that
     * started it for a result, as the system does.
     */
    public static void returnResult(Activity finished, Activity caller) {
        waitUntil(finished::isFinishing);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** The first view under root that shows the text (for views that a layout wires without an id). */
    public static View withText(View root, String text) {
        return first(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The first view under root, root included, that matches; null if none. */
    public static View first(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = first(((ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of the list that shows the text, once the list has laid out its rows; null if none. */
    public static View row(ListView list, String text) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Scrolls the list to its last row and lets it come to rest there. */
    public static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        shadowOf(list).populateItems();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Comes back to an activity once the one started over it has finished, as the system does:
     * the covered activity is paused and stopped, then restarted and resumed.
     */
    public static <T extends Activity> T comeBack(T activity) {
        CONTROLLERS.get(activity).pause().stop().restart().resume();
        return activity;
    }

    /**
     * Leaves an activity for good, as the back key does: paused, stopped and destroyed (so that
     * its timers and listeners don't run on into the next test).
     */
    public static void destroy(Activity activity) {
        CONTROLLERS.get(activity).pause().stop().destroy();
    }

    /**
     * Runs the app from the given activity, with looper time passing as fast as real time, and
     * starts the next activity that it starts; null when it starts none within the given time.
     */
    public static Activity nextWithin(Activity from, long millis) {
        for (long t = 0; t <= millis; t += 100) {
            Intent started = nextStarted(from);
            if (started != null) {
                return start(started);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    private static Intent nextStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent != null ? intent : shadowOf(app()).getNextStartedActivity();
    }
}
