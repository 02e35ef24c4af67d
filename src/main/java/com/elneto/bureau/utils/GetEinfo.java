package com.elneto.bureau.utils;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

/**
 * The device and app description sent with each login.
 */
public class GetEinfo {

    /**
     * A JSON object: brand, model, os ("Android " + release), sdk, app version name and code.
     */
    public static String getEinfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("os", "Android " + Build.VERSION.RELEASE);
            info.put("sdk", Build.VERSION.SDK_INT);
            try {
                android.content.pm.PackageInfo pi = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                info.put("version", pi.versionName);
                info.put("versionCode", pi.versionCode);
            } catch (Exception e) {
                // the version stays out
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info.toString();
    }
}
