/*
 * Stand-in for OPPO Push's HeytapPushManager, which no registry serves: push is supported, and
 * register answers onRegister(0, token) with this app's push token on this device.
 */
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

import vendorpush.PushTokens;

public final class HeytapPushManager {
    private HeytapPushManager() {}

    public static void init(Context context, boolean debug) {
    }

    public static boolean isSupportPush(Context context) {
        return true;
    }

    public static void register(Context context, String appKey, String appSecret,
                                ICallBackResultService callback) {
        callback.onRegister(0, PushTokens.of(context, "oppo"));
    }
}
