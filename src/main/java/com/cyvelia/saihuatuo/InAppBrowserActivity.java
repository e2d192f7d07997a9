package com.cyvelia.saihuatuo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 应用内浏览器：在自己的 WebView 里打开 http(s) 页面；返回键先回退页面历史，再关闭。
 */
public class InAppBrowserActivity extends Activity {
    private static final String TAG = "InAppBrowser";
    private static final String EXTRA_URL = "url";

    private WebView webView;

    /** 仅接受 http(s) 地址；空地址、其他协议或启动失败时返回 false。 */
    static boolean open(Context context, String url) {
        String scheme = url == null ? null : Uri.parse(url.trim()).getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            NativeLog.w(TAG, "拒绝打开非 http(s) 地址: " + url);
            return false;
        }
        try {
            context.startActivity(new Intent(context, InAppBrowserActivity.class)
                    .putExtra(EXTRA_URL, url.trim()));
            return true;
        } catch (Exception e) {
            NativeLog.w(TAG, "打开应用内浏览器失败: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
