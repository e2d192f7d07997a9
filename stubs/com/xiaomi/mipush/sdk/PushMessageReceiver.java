/*
 * Stand-in for Xiaomi Push's PushMessageReceiver, which no registry serves. Xiaomi's service
 * sends com.xiaomi.mipush.RECEIVE_MESSAGE to the app's receiver: a MiPushCommandMessage under
 * KEY_COMMAND goes to onReceiveRegisterResult, a MiPushMessage under KEY_CLICKED (a tapped
 * notification) to onNotificationMessageClicked.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String KEY_COMMAND = "key_command";
    public static final String KEY_CLICKED = "key_clicked_message";

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Object command = intent.getSerializableExtra(KEY_COMMAND);
        Object clicked = intent.getSerializableExtra(KEY_CLICKED);
        if (command instanceof MiPushCommandMessage) {
            onReceiveRegisterResult(context, (MiPushCommandMessage) command);
        } else if (clicked instanceof MiPushMessage) {
            onNotificationMessageClicked(context, (MiPushMessage) clicked);
        }
    }
}
