/*
 * Shows the installed version name under the layout's app name; back closes the screen.
 */
package com.elneto.bureau.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;

/**
 * 关于: the app name and the installed version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView tvVersion = (TextView) findViewById(R.id.about_version);
        try {
            // Reads the versionName of this app's own package; with a versionName of 1.2 the label
            // reads "版本 1.2".
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvVersion.setText("版本 " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the label keeps whatever text the layout gives it.
            e.printStackTrace();
        }
    }

    public void back(View view) {
        finish();
    }
}
