/*
 * Sends package-scoped broadcasts for token refresh and notification opening.
 * handleNotificationClick stores the click payload, launches the app's launcher activity and then
 * broadcasts, so both the launched screen and any receiver can read the pending payload from
 * PushTokenStore. Every send failure is logged and swallowed.
 */
package com.cyvelia.saihuatuo.push;

import android.content.Context;
import android.content.Intent;

import com.cyvelia.saihuatuo.NativeLog;

/**
 * 推送事件的应用内广播：token 刷新与通知点击。
 */
public final class PushBridge {
    private static final String TAG = "PushBridge";

    public static final String ACTION_TOKEN_REFRESHED =
            "com.cyvelia.saihuatuo.push.TOKEN_REFRESHED";
    public static final String ACTION_NOTIFICATION_OPENED =
            "com.cyvelia.saihuatuo.push.NOTIFICATION_OPENED";

    private PushBridge() {}

    public static void notifyTokenRefreshed(Context context) {
        sendLocal(context, ACTION_TOKEN_REFRESHED);
    }

    public static void notifyNotificationOpened(Context context) {
        sendLocal(context, ACTION_NOTIFICATION_OPENED);
    }

    private static void sendLocal(Context context, String action) {
        try {
            // setPackage 限定仅本应用组件接收
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            context.getApplicationContext().sendBroadcast(intent);
        } catch (Throwable e) {
            NativeLog.w(TAG, "广播发送失败 " + action + ": " + e.getMessage());
        }
    }

    /**
     * 保存通知点击的 payload，拉起主界面并广播点击事件。
     */
    public static void handleNotificationClick(Context context, String payloadJson) {
        Context app = context.getApplicationContext();
        // The payload is saved before launching, so it is already stored when the activity starts,
        // even if that activity never receives the broadcast.
        PushTokenStore.savePendingNotification(app, payloadJson);

        // 显式拉起主界面，待处理的 payload 已保存在 PushTokenStore 中
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // With no launcher activity, the launch is skipped but the broadcast below is still
            // sent.
            if (launch != null) {
                // NEW_TASK is required because the start comes from the application context, not
                // an activity.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(launch);
            }
        } catch (Throwable e) {
            NativeLog.w(TAG, "拉起主界面失败: " + e.getMessage());
        }

        notifyNotificationOpened(app);
    }
}
