/*
 * Receives Xiaomi SDK callbacks. A successful "register" command result carries the regId as its
 * first argument, which is stored as the XIAOMI token. A notification click forwards the message
 * content to PushBridge.handleNotificationClick when it looks like a JSON object.
 */
package com.cyvelia.saihuatuo.push;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.cyvelia.saihuatuo.NativeLog;

import java.util.List;

/**
 * 小米推送消息接收器：保存注册结果中的 regId，并把通知点击转发给 {@link PushBridge}。
 */
public class XiaomiPushReceiver extends PushMessageReceiver {

    private static final String TAG = "XiaomiPushReceiver";

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        if (message == null) {
            return;
        }
        // Other command results delivered to this callback are ignored.
        if (!"register".equals(message.getCommand())) {
            return;
        }
        // Any nonzero result code is logged with its reason and saves nothing.
        if (message.getResultCode() != 0L) {
            NativeLog.w(TAG, "小米注册失败: code=" + message.getResultCode()
                    + ", reason=" + message.getReason());
            return;
        }
        List<String> args = message.getCommandArguments();
        if (args != null && !args.isEmpty()) {
            String regId = args.get(0);
            if (!TextUtils.isEmpty(regId)) {
                PushTokenStore.saveToken(context, PushChannel.XIAOMI, regId);
            }
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        if (message == null) {
            return;
        }
        NativeLog.i(TAG, "小米通知被点击");
        // The content is passed on only if its trimmed text starts with "{"; otherwise, or when
        // empty, "{}" is sent. The untrimmed content is what gets forwarded.
        PushBridge.handleNotificationClick(context,
                TextUtils.isEmpty(message.getContent()) || !message.getContent().trim().startsWith("{")
                        ? "{}"
                        : message.getContent());
    }
}
