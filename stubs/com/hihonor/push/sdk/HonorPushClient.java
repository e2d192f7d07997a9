/*
 * Stand-in for Honor Push's HonorPushClient, which no registry serves: after init,
 * getPushToken answers onSuccess with this app's push token on this device.
 */
package com.hihonor.push.sdk;

import android.content.Context;

import vendorpush.PushTokens;

public final class HonorPushClient {
    private static final HonorPushClient INSTANCE = new HonorPushClient();
    private Context context;

    private HonorPushClient() {}

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, boolean autoInitEnabled) {
        this.context = context.getApplicationContext();
    }

    public void getPushToken(HonorPushCallback<String> callback) {
        if (context == null) {
            callback.onFailure(-1, "HonorPushClient not initialised");
            return;
        }
        callback.onSuccess(PushTokens.of(context, "honor"));
    }
}
