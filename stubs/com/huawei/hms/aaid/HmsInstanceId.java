/*
 * Stand-in for Huawei HMS Push's HmsInstanceId, which no registry serves: getToken hands back
 * this app's push token on this device.
 */
package com.huawei.hms.aaid;

import android.content.Context;

import vendorpush.PushTokens;

public final class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) {
        return PushTokens.of(context, "huawei");
    }
}
