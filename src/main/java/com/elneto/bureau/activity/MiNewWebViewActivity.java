/*
 * Loads the page named by the "url" extra in a WebView with JavaScript and DOM storage on and
 * caching off. A loading panel shows until the page finishes, and an error panel with a reload
 * button shows on failure. The page title becomes the header text unless the "from" extra is
 * "school_news". The back key and the back button step through WebView history, revealing the
 * close control, and finish the activity when no history is left; onDestroy destroys the WebView.
 */
package com.elneto.bureau.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elneto.bureau.R;

/**
 * 统一的Web页面展示页
 */
public class MiNewWebViewActivity extends AppCompatActivity {
    private String url;
    private String img;
    private String note;
    private LinearLayout llClose;
    private TextView textView1;
    private String from;
    private String notes;
    private WebView wbDiscover;
    private RelativeLayout is_getting;
    private LinearLayout webError;
    private TextView reloadBtn;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_new_web_view);
        Intent i = getIntent();
        // Must be present, because onReceivedTitle calls equals on it.
        from = i.getStringExtra("from");
        url = i.getStringExtra("url");
        llClose = (LinearLayout) findViewById(R.id.close);
        textView1 = (TextView) findViewById(R.id.textView1);
        wbDiscover = (WebView) findViewById(R.id.wbDiscover);
        is_getting = (RelativeLayout) findViewById(R.id.is_getting);
        webError = (LinearLayout) findViewById(R.id.webview_error);
        reloadBtn = (TextView) findViewById(R.id.btn_reload);
        // Reload returns the screen to the loading state; onPageFinished reveals the WebView
        // again.
        reloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webError.setVisibility(View.GONE);
                wbDiscover.clearView();
                wbDiscover.setVisibility(View.GONE);
                wbDiscover.reload();
                is_getting.setVisibility(View.VISIBLE);
                
            }
        });
        
        initWebView();
    }

    private void initWebView() {
        WebSettings s = wbDiscover.getSettings();
        s.setBuiltInZoomControls(false);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // LOAD_NO_CACHE fetches each page from the network.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A wide viewport with overview mode fits desktop-width pages to the screen.
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSaveFormData(true);
        s.setJavaScriptEnabled(true);

        // enable Web Storage: localStorage, sessionStorage
        s.setDomStorageEnabled(true);

        wbDiscover.setOverScrollMode(View.OVER_SCROLL_NEVER);
        wbDiscover.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onShowCustomView(View view, int requestedOrientation,
                    CustomViewCallback callback) {
                super.onShowCustomView(view, requestedOrientation, callback);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                notes = title;
                // For school_news, textView1 keeps whatever text it already shows.
                if(!from.equals("school_news")){
                    textView1.setText(notes);
                }
            }

        });

        wbDiscover.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Shows the error panel; reloadBtn hides it and retries.
                webError.setVisibility(View.VISIBLE);
            }

            // Returning false keeps every link inside this WebView instead of handing it to
            // another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 已经通过setWebViewClient 设置了，这里直接访问url即可。
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Leaves the loading state after every finished load, including reloads started
                // from reloadBtn, and hides the error panel.
                wbDiscover.setVisibility(View.VISIBLE);
                is_getting.setVisibility(View.GONE);
                webError.setVisibility(View.GONE);
            }
        });
        // Starts in the loading state before the first load.
        wbDiscover.setVisibility(View.GONE);
        webError.setVisibility(View.GONE);
        is_getting.setVisibility(View.VISIBLE);
        wbDiscover.loadUrl(url);
        

        }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        // Only back presses are intercepted; every other key goes to the default dispatch.
        if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(wbDiscover.canGoBack()) {
                wbDiscover.goBack();
                // The close control appears once the user has gone back, giving a way to leave
                // without walking the rest of the history.
                llClose.setVisibility(View.VISIBLE);
                ret = true;
            } else {
                // With no history the activity finishes and ret stays false.
                finish();
            }
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    public void close(View view) {
        finish();
    }

    /**
     * Mirrors the back key handling for an on-screen button.
     */
    public void back(View view) {
        if(wbDiscover.canGoBack()) {
            wbDiscover.goBack();
            llClose.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the WebView's resources when the activity is destroyed.
        wbDiscover.destroy();
    }
    
}
