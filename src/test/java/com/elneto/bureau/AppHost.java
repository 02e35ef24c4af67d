package com.elneto.bureau;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.app.TabActivity;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.EditText;

import com.elneto.bureau.activity.LoginActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/**
 * Test helper: Robolectric as the app's host. Starts the backend replacement, launches the
 * manifest's launcher activity, runs the main looper and the background tasks, and starts each
 * activity that the app asks for, as the system would.
 */
public final class AppHost {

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
            return Robolectric.buildActivity(type, intent).setup().get();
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

    private static Intent nextStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent != null ? intent : shadowOf(app()).getNextStartedActivity();
    }
}
