/*
 * Stand-in for vivo Push's OpenClientPushMessageReceiver, which no registry serves. vivo's
 * service sends com.vivo.pushclient.action.RECEIVE to the app's receiver: a KEY_REG_ID string goes
 * to onReceiveRegId, a UPSNotificationMessage under KEY_CLICKED (a tapped notification) to
 * onNotificationMessageClicked.
 */
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.vivo.pushclient.action.RECEIVE";
    public static final String KEY_REG_ID = "reg_id";
    public static final String KEY_CLICKED = "clicked_message";

    public void onReceiveRegId(Context context, String regId) {
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Object clicked = intent.getSerializableExtra(KEY_CLICKED);
        if (intent.hasExtra(KEY_REG_ID)) {
            onReceiveRegId(context, intent.getStringExtra(KEY_REG_ID));
        } else if (clicked instanceof UPSNotificationMessage) {
            onNotificationMessageClicked(context, (UPSNotificationMessage) clicked);
        }
    }
}
