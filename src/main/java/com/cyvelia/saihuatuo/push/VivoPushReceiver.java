/*
 * Receives vivo SDK callbacks on the platform's receiver path. A reported regId is stored as the
 * VIVO token, and a notification click is turned into a flat JSON object of the message's params.
 * That JSON goes to PushBridge.handleNotificationClick.
 */
package com.cyvelia.saihuatuo.push;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.cyvelia.saihuatuo.NativeLog;

import java.util.Map;

import org.json.JSONObject;

/**
 * vivo 推送消息接收器：保存 regId，并把通知点击转发给 {@link PushBridge}。
 */
public class VivoPushReceiver extends OpenClientPushMessageReceiver {

    private static final String TAG = "VivoPushReceiver";

    @Override
    public void onReceiveRegId(Context context, String regId) {
        // An empty regId is ignored so that it cannot overwrite a stored token; saveToken checks
        // for empty as well.
        if (TextUtils.isEmpty(regId)) {
            return;
        }
        PushTokenStore.saveToken(context, PushChannel.VIVO, regId);
    }

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
        if (message == null) {
            return;
        }
        NativeLog.i(TAG, "vivo 通知被点击");
        JSONObject json = new JSONObject();
        // If copying fails partway, the entries already put are still forwarded; with no params
        // the bridge receives "{}".
        try {
            Map<String, String> params = message.getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Throwable t) {
            NativeLog.w(TAG, "vivo 通知参数解析失败: " + t.getMessage());
        }
        PushBridge.handleNotificationClick(context, json.toString());
    }
}
