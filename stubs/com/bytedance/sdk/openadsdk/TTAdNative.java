/*
 * Stand-in for the Pangle (CSJ) ad SDK's TTAdNative, an ad service that no registry serves:
 * loadSplashAd answers on the next main-loop turn, with a rendered plain splash ad once the SDK
 * is initialised and the slot has a code id, else with a load failure.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class TTAdNative {
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    public void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeoutMs) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!TTAdSdk.isInitialised() || TextUtils.isEmpty(slot.codeId)) {
                listener.onSplashLoadFail(new CSJAdError(40001, "sdk not initialised or no code id"));
                return;
            }
            CSJSplashAd ad = new CSJSplashAd(context);
            listener.onSplashLoadSuccess(ad);
            listener.onSplashRenderSuccess(ad);
        });
    }
}
