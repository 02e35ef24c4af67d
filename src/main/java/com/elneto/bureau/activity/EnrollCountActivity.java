/*
 * Shows a web-rendered enrollment statistics page for the current bureau and lets the user switch
 * the year. init builds url from urlPrefix, the year and getApp().getBureauId(), configures the
 * WebView and starts the first load. SelectYear rebuilds url for a picked year and reloads it. The
 * reload button loads the shared url field, so it always retries the last chosen year. The two
 * client classes toggle the loading overlay, progress bar, error panel and WebView visibility, and
 * back tears down the WebView before finishing.
 */
package com.elneto.bureau.activity;

import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.utils.DisplayUtils;
import com.elneto.bureau.views.MaxHightListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EnrollCountActivity extends BaseActivity {

	/**
	 * The year and then "/bureau_id/" with the bureau id are appended to this prefix to form url.
	 */
	private String urlPrefix = "http://bureau.example/index.php/Home/Registration/StatisticsApp/p/1/year/";
	/**
	 * Page currently shown; written by init and by year selection, and reused by the reload
	 * button.
	 */
	private String url;
	/**
	 * Loading overlay, hidden once a page finishes or when the device is offline at start.
	 */
	private RelativeLayout isGetting;
	private TextView topBarTitle, reloadBtn;
	TextView tvYear;
	private PopupWindow popupWindow;
	private MaxHightListView popuplist;
	/**
	 * Years offered in the popup; rebuilt on every SelectYear call and read by list position in
	 * the item click handler.
	 */
	List<Integer> yearlist;
	private WebView web;
	private RelativeLayout webLayout;
	private LinearLayout webError;
	private ProgressBar pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enroll_count);
		// findView must run before init, which dereferences the views it looks up.
		findView();
		init();
	}

	private void findView() {
		tvYear = (TextView) findViewById(R.id.tvYear);
		web = (WebView) findViewById(R.id.wvEnrollCount);
		webLayout = (RelativeLayout) findViewById(R.id.web_layout);
		webError = (LinearLayout) findViewById(R.id.webview_error);
		reloadBtn = (TextView) findViewById(R.id.btn_reload);
		pb = (ProgressBar) findViewById(R.id.webview_pb);
		isGetting = (RelativeLayout) findViewById(R.id.is_getting);
	}

	private void init() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		tvYear.setText(year + "年");

		url = urlPrefix + year + "/bureau_id/" + getApp().getBureauId();
		tvYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectYear();
			}
		});
		reloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webError.setVisibility(View.GONE);
				// Reloads url, so after a year pick this retries the selected year rather than the
				// current one.
				web.loadUrl(url);
			}
		});

		pb.setMax(100);
		//启用javascript
		web.getSettings().setJavaScriptEnabled(true);
		//启用硬件加速
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		web.setWebViewClient(new MyWebViewClient());
		web.setWebChromeClient(new MyWebChromeClient());
		// Below KitKat, images start off and are switched on in onPageFinished once the page is
		// done; from KitKat on they load straight away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			web.getSettings().setLoadsImagesAutomatically(true);
		} else {
			web.getSettings().setLoadsImagesAutomatically(false);
		}
		// Kept hidden until onPageFinished or a progress of 100 makes it visible.
		web.setVisibility(View.GONE);
		web.loadUrl(url);

		// The check runs after loadUrl has been issued; when offline it shows the error panel and
		// hides both loading indicators, leaving the reload button to retry.
		if (!isNetworkConnected()) {
			webError.setVisibility(View.VISIBLE);
			isGetting.setVisibility(View.GONE);
			pb.setVisibility(View.GONE);
		}
	}

	public void SelectYear() {
		//加载选择年份view
		View vchose = LayoutInflater.from(this).inflate(R.layout.year_list, null);
		popuplist = (MaxHightListView) vchose.findViewById(R.id.popup_class_list);
		popuplist.setListViewHeight(DisplayUtils.Dp2Px(this, 200));
		popuplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Cache is cleared before the chosen year's page is loaded.
				web.clearCache(true);
				url = urlPrefix + String.valueOf(yearlist.get(position)) + "/bureau_id/" + getApp().getBureauId();
				web.loadUrl(url);
				tvYear.setText(yearlist.get(position) + "年");
				popupWindow.dismiss();
			}
		});

		// Holds 2018 through the current year in ascending order, one entry per year; if the clock
		// reads 2018 or earlier, only 2018 is offered because the loop body never runs.
		yearlist = new ArrayList<>();
		yearlist.add(2018);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		if (year - 2018 > 0) {
			for (int i = 0; i < (year - 2018); i++) {
				yearlist.add(2018 + i + 1);
			}
		}

		YearAdapter yearAdapter = new YearAdapter(yearlist);
		popuplist.setAdapter(yearAdapter);

		popupWindow = new PopupWindow(vchose, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.update();
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		if (!popupWindow.isShowing()) {
			// Drops below the year label, shifted 25 px left and 5 px down.
			popupWindow.showAsDropDown(tvYear, -25, 5);
		}
	}

	/**
	 * Binds each year to a row showing it with the 年 suffix, reusing rows through the Holder tag.
	 */
	private class YearAdapter extends BaseAdapter {
		private List<Integer> yearList;

		public YearAdapter(List<Integer> yearList) {
			this.yearList = yearList;
		}

		@Override
		public int getCount() {
			return yearList.size();
		}

		@Override
		public Object getItem(int position) {
			return yearList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int year = yearList.get(position);
			Holder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(EnrollCountActivity.this).inflate(R.layout.year_list_item, null);
				holder = new Holder();
				holder.year = (TextView) convertView.findViewById(R.id.tvYear);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.year.setText(year + "年");
			return convertView;
		}

		class Holder {
			private TextView year;
		}
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Only shows the error panel; the overlay and WebView visibility are left to the other
			// callbacks.
			webError.setVisibility(View.VISIBLE);
		}

		//页面加载结束
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Turns image loading on after the first page on versions where init started with it
			// off.
			if (!web.getSettings().getLoadsImagesAutomatically()) {
				web.getSettings().setLoadsImagesAutomatically(true);
			}
			isGetting.setVisibility(View.GONE);
			web.setVisibility(View.VISIBLE);
		}
	}

	private class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			pb.setProgress(newProgress);
			// At 100 the bar hides and the WebView is shown, independently of onPageFinished;
			// below 100 the bar is made visible again, which happens on each new load, such as a
			// year change.
			if (newProgress == 100) {
				pb.setVisibility(View.GONE);
				web.setVisibility(View.VISIBLE);
			} else {
				if (pb.getVisibility() == View.GONE) {
					pb.setVisibility(View.VISIBLE);
				}
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}
	}

	/**
	 * Clears the cache, detaches the WebView from its parent, then destroys it before finishing. v
	 * is never read, so onKeyDown calls this with null.
	 */
	public void back(View v) {
		if (web != null) {
			web.clearCache(true);
			ViewGroup parent = (ViewGroup) web.getParent();
			if (parent != null) {
				parent.removeView(web);
			}
			web.removeAllViews();
			web.destroy();
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event of a held key is consumed; repeats fall through to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	//检测网络是否连接
	private boolean isNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// A null result means there is no active network; isAvailable also rejects a network that
		// exists but cannot be used.
		return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
	}

}
