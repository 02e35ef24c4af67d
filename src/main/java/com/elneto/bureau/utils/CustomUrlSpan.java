/*
 * Makes a clickable text link that, when tapped, starts MiNewWebViewActivity with its URL and a
 * "from" extra of "link".
 */
package com.elneto.bureau.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.elneto.bureau.activity.MiNewWebViewActivity;

/**
 * A link that opens in the app's own web page screen instead of the system browser.
 */
public class CustomUrlSpan extends ClickableSpan {

    /**
     * Held for the span's lifetime, since the click needs it to start the activity.
     */
    private final Context context;
    private final String url;

    public CustomUrlSpan(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(context, MiNewWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("from", "link");
        // A context that is not an Activity, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
