/*
 * Stand-in for Xiaomi Push's MiPushClient, which no registry serves: registerPush issues this
 * app's push token on this device and delivers the "register" result (code 0, the token as its
 * first argument) to the app's PushMessageReceiver, as Xiaomi's service does.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import vendorpush.PushTokens;

public final class MiPushClient {
    private MiPushClient() {}

    public static void registerPush(Context context, String appId, String appKey) {
        Context app = context.getApplicationContext();
        MiPushCommandMessage result = new MiPushCommandMessage("register", 0L, null,
                Collections.singletonList(PushTokens.of(app, "xiaomi")));
        Intent intent = new Intent(PushMessageReceiver.ACTION)
                .setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.KEY_COMMAND, result);
        app.sendBroadcast(intent);
    }
}
