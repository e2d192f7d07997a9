/*
 * Stand-in for the Pangle (CSJ) ad SDK's CSJSplashAd, an ad service that no registry serves: a
 * plain full-screen view marked "广告". It reports shown when it is attached to a window, then
 * clicked and closed when tapped, or closed by itself after COUNTDOWN_MS.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class CSJSplashAd {
    public static final int CLOSE_TYPE_COUNTDOWN_OVER = 2;
    public static final int CLOSE_TYPE_CLICK_JUMP = 3;
    static final long COUNTDOWN_MS = 3000;

    private final TextView view;
    private SplashAdListener listener;
    private boolean closed;

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    CSJSplashAd(Context context) {
        view = new TextView(context);
        view.setText("广告");
        view.setTextSize(28);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x1E, 0x3A, 0x8A));
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(v -> {
            if (closed) return;
            if (listener != null) listener.onSplashAdClick(this);
            close(CLOSE_TYPE_CLICK_JUMP);
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (listener != null) listener.onSplashAdShow(CSJSplashAd.this);
                v.postDelayed(() -> close(CLOSE_TYPE_COUNTDOWN_OVER), COUNTDOWN_MS);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public View getSplashView() {
        return view;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    private void close(int closeType) {
        if (closed) return;
        closed = true;
        if (listener != null) listener.onSplashAdClose(this, closeType);
    }
}
