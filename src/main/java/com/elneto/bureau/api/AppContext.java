package com.elneto.bureau.api;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

/**
 * Application base: persisted settings (kept apart from the login preferences, which logout
 * wipes), package and network information.
 */
public class AppContext extends Application {

	private static final String CONFIG_NAME = "app_config";
	private static final String APP_ID = "app_unique_id";

	private SharedPreferences config() {
		return getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
	}

	public String getProperty(String key) {
		return config().getString(key, null);
	}

	public void setProperty(String key, String value) {
		config().edit().putString(key, value).commit();
	}

	public PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return new PackageInfo();
		}
	}

	/**
	 * A random id made on first use and kept from then on.
	 */
	public String getAppId() {
		String id = getProperty(APP_ID);
		if (id == null || id.length() == 0) {
			id = UUID.randomUUID().toString();
			setProperty(APP_ID, id);
		}
		return id;
	}

	public boolean isNetworkConnected() {
		return getNetworkType() != 0;
	}

	/**
	 * 0 no connection, 1 Wi-Fi, 2 another (mobile) network.
	 */
	public int getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}
}
