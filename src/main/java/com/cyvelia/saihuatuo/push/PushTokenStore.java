/*
 * Stores push state in one private SharedPreferences file: the latest token with its channel, plus
 * a single pending notification payload. saveToken is called from PushTokenManager and the
 * receivers. It signals PushBridge only when the token text changes. The pending slot holds one
 * payload: a save overwrites it, and consume returns it and clears it.
 */
package com.cyvelia.saihuatuo.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cyvelia.saihuatuo.NativeLog;

import org.json.JSONObject;

/**
 * 推送 token 持久化（SharedPreferences）+ 待处理通知缓存。
 *
 * <p>这里有两类数据：
 * <ol>
 *   <li>{@code push_token} / {@code push_channel}：厂商回调到达后写入；</li>
 *   <li>{@code pending_notification}：暂存的通知事件，取走后清空。</li>
 * </ol>
 */
public final class PushTokenStore {

    private static final String TAG = "PushTokenStore";
    private static final String PREFS = "saihuatuo_push";
    private static final String KEY_TOKEN = "push_token";
    private static final String KEY_CHANNEL = "push_channel";
    private static final String KEY_PENDING = "pending_notification";

    private PushTokenStore() {}

    /**
     * Opened through the application context, so callers may pass any Context.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveToken(Context context, String channel, String token) {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(channel)) {
            return;
        }
        // The old token is read before the write, so the comparison below sees the previous value.
        String old = getToken(context);
        // Written even when the token is unchanged, so a new channel name still replaces the old
        // one.
        prefs(context).edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_CHANNEL, channel)
                .apply();
        if (!token.equals(old)) {
            NativeLog.i(TAG, "推送 token 已更新: channel=" + channel + ", 长度=" + token.length());
            // token 变化时通知桥接层
            PushBridge.notifyTokenRefreshed(context);
        }
    }

    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, "");
    }

    public static String getChannel(Context context) {
        return prefs(context).getString(KEY_CHANNEL, "");
    }

    /**
     * With nothing stored this yields a JSON object whose token and channel are both empty
     * strings; "{}" is returned only if building the JSON throws.
     */
    public static String getTokenPayload(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("token", getToken(context));
            json.put("channel", getChannel(context));
            return json.toString();
        } catch (Throwable t) {
            return "{}";
        }
    }

    public static void savePendingNotification(Context context, String payload) {
        if (TextUtils.isEmpty(payload)) return;
        // Overwrites any earlier payload; only the newest one is kept.
        prefs(context).edit().putString(KEY_PENDING, payload).apply();
    }

    /**
     * 取走并清空待处理通知；没有时返回 "{}"。
     */
    public static String consumePendingNotification(Context context) {
        SharedPreferences p = prefs(context);
        String payload = p.getString(KEY_PENDING, "");
        if (!TextUtils.isEmpty(payload)) {
            // The key is removed only when something was stored, and the payload was already read,
            // so the value returned is unaffected by the asynchronous apply.
            p.edit().remove(KEY_PENDING).apply();
        }
        return TextUtils.isEmpty(payload) ? "{}" : payload;
    }

    public static boolean hasPendingNotification(Context context) {
        return !TextUtils.isEmpty(prefs(context).getString(KEY_PENDING, ""));
    }
}
