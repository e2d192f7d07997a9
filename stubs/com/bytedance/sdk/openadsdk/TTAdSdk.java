/*
 * Stand-in for the Pangle (CSJ) ad SDK, an ad service that no registry serves: init succeeds for
 * any app id at once, and its ad manager loads plain splash ads (see CSJSplashAd).
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;

public final class TTAdSdk {
    private static volatile boolean initialised;

    private TTAdSdk() {}

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, TTAdConfig config, InitCallback callback) {
        if (TextUtils.isEmpty(config.appId)) {
            callback.fail(4000, "app id missing");
            return;
        }
        initialised = true;
        callback.success();
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }

    static boolean isInitialised() {
        return initialised;
    }
}
