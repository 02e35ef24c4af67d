package com.elneto.bureau;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elneto.bureau.bean.UserInfo;
import com.elneto.bureau.utils.ActivityCollector;

/**
 * Base of the app's screens. Each one registers with ActivityCollector while it lives, so logout
 * (GroupApplication.clear) and Main can finish them all.
 */
public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCollector.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		ActivityCollector.removeActivity(this);
		super.onDestroy();
	}

	public GroupApplication getApp() {
		return (GroupApplication) getApplication();
	}

	public UserInfo getCurrentUser() {
		return getApp().getCurrentUser();
	}
}
