package com.elneto.bureau;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elneto.bureau.activity.GuideViewPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command: mvn -B test -Dtest=AppStart. Starts the backend replacement, launches
 * the app from its launcher with Robolectric as its host, follows each activity that the app
 * starts until it starts none for 5 s, and writes the screen it reaches (Main with its current
 * tab) to app-start/screen.png and that activity's name to app-start/activity.txt in the build
 * folder. With -Dapp.phone and -Dapp.password the app starts as after an earlier login: a saved
 * login, which takes it to Main; without, it is the very first start, which shows the guide.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;

    @Test
    public void start() throws Exception {
        AppHost.freshServer();
        String phone = System.getProperty("app.phone");
        String password = System.getProperty("app.password");
        GroupApplication app = (GroupApplication) AppHost.app();
        if (phone != null && password != null) {
            // as an earlier start and login leave it: Splash's launch counter and the saved login
            app.getSharedPreferences("count", Context.MODE_PRIVATE).edit().putInt("count", 1).commit();
            app.saveUserPerferences(phone, password);
        }
        Activity reached = AppHost.launch();
        for (Activity next; (next = AppHost.nextWithin(reached, 5000)) != null;) {
            reached = next;
        }
        Activity tab = null;
        if (reached instanceof Main) {
            tab = AppHost.currentTab((Main) reached);
            AppHost.nextWithin(tab, 3000); // lets its first page and images load
        }
        File dir = new File(System.getProperty("buildDir", "target"), "app-start");
        dir.mkdirs();
        OutputStream out = new FileOutputStream(new File(dir, "screen.png"));
        try {
            draw(reached, tab).compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        String name = reached.getClass().getName() + "\n" + (tab != null ? "tab " + tab.getClass().getName() + "\n" : "");
        Files.write(new File(dir, "activity.txt").toPath(), name.getBytes(StandardCharsets.UTF_8));
        System.out.println("[app-start] reached " + name + "[app-start] screen: " + new File(dir, "screen.png").getAbsolutePath());
        assertEquals(phone != null ? Main.class : GuideViewPage.class, reached.getClass());
    }

    /** The activity's window at 480x800; Main's current tab drawn into its tab content, as TabHost embeds it. */
    private static Bitmap draw(Activity activity, Activity tab) {
        View decor = activity.getWindow().getDecorView();
        layout(decor, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (tab != null) {
            View content = activity.findViewById(android.R.id.tabcontent);
            int x = 0;
            int y = 0;
            for (View v = content; v != decor; v = (View) v.getParent()) {
                x += v.getLeft();
                y += v.getTop();
            }
            View tabDecor = tab.getWindow().getDecorView();
            layout(tabDecor, content.getWidth(), content.getHeight());
            canvas.translate(x, y);
            tabDecor.draw(canvas);
        }
        return bitmap;
    }

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }
}
