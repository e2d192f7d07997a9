package com.cyvelia.saihuatuo;

import android.app.Activity;
import android.webkit.WebView;

/**
 * 注册为 JS 接口 AndroidAppAttest；页面目前不调用它的任何方法。
 */
public class AppAttestManager {
    public AppAttestManager(Activity activity, WebView webView) {
    }
}
