// Stand-in for the update library's UpdateService: downloads the new APK into the external files dir with a progress notification, then stops.
package update;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.elneto.bureau.api.ApiClient;

import java.io.File;

public class UpdateService extends Service {

    private static final String CHANNEL_ID = "update";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String title = getString(intent.getIntExtra("titleId", 0));
        final String url = intent.getStringExtra("download");
        final File apk = new File(getExternalFilesDir(null), "update.apk");
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText("Downloading update…")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setProgress(0, 0, true);
        manager.notify(NOTIFICATION_ID, builder.build());

        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    // ApiClient.download reports no byte counts, so the bar stays indeterminate.
                    result = "Update downloaded: " + ApiClient.download(url, apk.getPath()).getPath();
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "Update download failed";
                }
                builder.setContentText(result)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOngoing(false)
                        .setProgress(0, 0, false);
                manager.notify(NOTIFICATION_ID, builder.build());
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }
}
