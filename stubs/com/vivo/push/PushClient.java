/*
 * Stand-in for vivo Push's PushClient, which no registry serves: push is supported, turnOnPush
 * reports state 0 and getRegId returns this app's push token on this device.
 */
package com.vivo.push;

import android.content.Context;

import vendorpush.PushTokens;

public final class PushClient {
    private final Context context;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PushClient getInstance(Context context) {
        return new PushClient(context);
    }

    public void initialize() {
    }

    public boolean isSupport() {
        return true;
    }

    public void turnOnPush(IPushActionListener listener) {
        listener.onStateChanged(0);
    }

    public String getRegId() {
        return PushTokens.of(context, "vivo");
    }
}
