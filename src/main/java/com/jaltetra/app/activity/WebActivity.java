package com.jaltetra.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.view.ToolBarView;

/**
 * 网页浏览页
 * Extras: "title" (toolbar title), "url" (the page, opened inside this WebView), "zoom" (pinch
 * zoom on or off, default off). Back goes back in the page history first.
 */
public class WebActivity extends BaseActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String url = intent.getStringExtra("url");
        boolean zoom = intent.getBooleanExtra("zoom", false);
        Log.v(TAG, "url = " + url + " zoom = " + zoom);

        ((ToolBarView) findViewById(R.id.tool_bar_view)).getTitle().setText(title);

        mWebView = (WebView) findViewById(R.id.wv_web);
        WebSettings settings = mWebView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(zoom);
        settings.setBuiltInZoomControls(zoom);
        // Pinch only; the on-screen +/- buttons would cover the page.
        settings.setDisplayZoomControls(false);
        // Links open here rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
