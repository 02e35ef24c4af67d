package com.elneto.bureau;

import com.elneto.bureau.db.DatabaseManager;
import com.elneto.bureau.db.SunnyDbOpenHelper;
import com.elneto.bureau.db.SyncManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric makes a new Application for every test in one JVM, where the app expects one per
 * process: this clears the app's process-wide singletons first (as a new process would), then runs
 * the app's own GroupApplication.onCreate. Robolectric picks it by its name (Test + app class).
 */
public class TestGroupApplication extends GroupApplication {

    @Override
    public void onCreate() {
        Object sync = ReflectionHelpers.getStaticField(SyncManager.class, "instance");
        if (sync != null) {
            ReflectionHelpers.callInstanceMethod(sync, "stopMonitor");
            ReflectionHelpers.<java.util.concurrent.ExecutorService>getField(sync, "executor").shutdownNow();
        }
        ReflectionHelpers.setStaticField(SyncManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SunnyDbOpenHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(GroupManager.class, "instance", null);
        ReflectionHelpers.setStaticField(GroupApplication.class, "mIMKit", null);
        ReflectionHelpers.<List<?>>getStaticField(
                com.elneto.bureau.utils.ActivityCollector.class, "activities").clear();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        super.onCreate();
    }
}
