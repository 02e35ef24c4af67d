/*
 * Shows a news page inside a WebView. onCreate configures the WebView's settings and clients, then
 * starts GetNewDataTask on a thread-pool executor. The task calls ApiClient.getNews and, back on
 * the UI thread, loads the URL from the reply or shows the server message. back steps through the
 * WebView's history before closing the activity, and onDestroy cancels the task.
 */
package com.elneto.bureau.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;

/**
 * 动态资讯类页面显示的是新闻的url，用webview加载进来，并没有存在sd卡
 */
public class DynamicsActivity extends BaseActivity {
    private WebView web;
    /**
     * Cancelled in onDestroy so the result never reaches a WebView that has been destroyed.
     */
    private GetNewDataTask getNewDataTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamics);
        web = (WebView) findViewById(R.id.mi_webview);
        if (Build.VERSION.SDK_INT >= 14) {
            // The same value is passed as both the flags and the mask, so only that bit is turned
            // on and the other window flags keep their values.
            getWindow().setFlags(16777216, 16777216);
        }
        // The settings and clients must be in place before the task's result calls loadUrl.
        initWebView();
        getNewDataTask = new GetNewDataTask();
        getNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 初始化webview
     */
    private void initWebView() {
        WebSettings settings = web.getSettings();
        // 支持缩放
        settings.setBuiltInZoomControls(true);

        // With wide viewport and overview mode below, the page is laid out at its own width and
        // first shown zoomed out to fit the screen.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // 打开页面时， 自适应屏幕
        settings.setUseWideViewPort(true);
        // 缩放至屏幕的大小
        settings.setLoadWithOverviewMode(true);
        // 设置是否保存表单数据
        settings.setSaveFormData(true);

        // 运行js
        settings.setJavaScriptEnabled(true);

        settings.setGeolocationEnabled(true);
        // 设置定位的数据库路径
        settings.setGeolocationDatabasePath("/data/data/com.elneto.html5webview/databases/");

        settings.setDomStorageEnabled(true);
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        // 自定义的WebChromeClient
        web.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onShowCustomView(View view, int requestedOrientation,
                                         CustomViewCallback callback) {
                super.onShowCustomView(view, requestedOrientation, callback);
            }
        });

        // 自定义的WebViewClient， 主要用来 辅助WebViewClient处理各种通知、请求事件
        web.setWebViewClient(new WebViewClient() {

            // Because of this, followed links stay in this WebView's history, which back walks
            // before it closes the activity.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 当一个新的url请求加载时被调用，即在载入(打开)网页时执行，如果返回 true表示这个App处理该url请求
                // 返回false表示WebView处理url请求
                return false;
            }

            /**
             * 在页面开始加载时调用, 可以设置一个loding的页面，告诉用户程序正在等待网络响应
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            /**
             * 在页面加载结束时调用，我们可以关闭 loading 条，切换程序动作
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

        });

    }

    /**
     * 回到上一个页面
     */
    public void back(View view) {
        // Each press goes one page back in the WebView; the activity closes only once there is no
        // history left.
        if (web.canGoBack()) {
            web.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelled before super.onDestroy, so an interrupted request cannot go on to load a page
        // afterwards.
        if (getNewDataTask != null) {
            getNewDataTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * 获取动态数据
     */
    private class GetNewDataTask extends
            AsyncTask<Integer, Object, com.elneto.bureau.api.Result> {


        @Override
        protected void onPreExecute() {
        }


        @Override
        protected com.elneto.bureau.api.Result doInBackground(Integer... params) {
            return fetchNews(params);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Only fetchNews publishes progress, and only with its exception, so a failed request
            // shows a network-error toast. The null result it returns then makes handleResult do
            // nothing.
            if (values != null && values.length > 0 && values[0] instanceof Exception) {
                Toast.makeText(DynamicsActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPostExecute(com.elneto.bureau.api.Result result) {
            handleResult(result);
        }

        protected com.elneto.bureau.api.Result fetchNews(Integer... params) {
            com.elneto.bureau.api.Result result = null;
            try {
                // Runs on the background thread. Any exception is published to the UI thread and
                // turned into a null result.
                result = ApiClient.getNews(getApp());
            } catch (Exception e) {
                publishProgress(e);
                // 报告错误
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        protected void handleResult(com.elneto.bureau.api.Result result) {
            // Only code "32003" loads a page, using the entity's string form as the URL. Other
            // codes show the server message. A null result or entity shows nothing and leaves the
            // page blank.
            if (result != null&&result.entity!=null) {
                if (result != null && result.getCode().equals("32003")) {
                    try {
                        String url = result.entity.toString();
                        web.loadUrl(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    Toast.makeText(DynamicsActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

        }
    }
}
