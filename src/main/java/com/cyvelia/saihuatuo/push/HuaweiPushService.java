/*
 * Receives HMS token refreshes and stores non-empty ones under the HUAWEI channel, leaving earlier
 * tokens untouched on empty input. Token errors are only logged and never change what is stored.
 */
package com.cyvelia.saihuatuo.push;

import android.text.TextUtils;

import com.huawei.hms.push.HmsMessageService;
import com.cyvelia.saihuatuo.NativeLog;

/**
 * 华为推送 token 回调服务。
 */
public class HuaweiPushService extends HmsMessageService {
    private static final String TAG = "HuaweiPushService";

    @Override
    public void onNewToken(String token) {
        if (TextUtils.isEmpty(token)) return;
        NativeLog.i(TAG, "收到华为 token 更新");
        PushTokenStore.saveToken(getApplicationContext(), PushChannel.HUAWEI, token);
    }

    @Override
    public void onTokenError(Exception e) {
        NativeLog.w(TAG, "华为 token 获取异常: " + e.getMessage());
    }
}
