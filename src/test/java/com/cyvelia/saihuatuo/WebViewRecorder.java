package com.cyvelia.saihuatuo;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView runs no script and keeps only the last one: this keeps every script the
 * app evaluates with its callback, so a test can read them and answer as the page would, and
 * reports the page fully loaded, as a WebView does when onPageFinished comes.
 */
@Implements(WebView.class)
public class WebViewRecorder extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();
    final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
    }

    @Implementation
    protected int getProgress() {
        return 100;
    }
}
