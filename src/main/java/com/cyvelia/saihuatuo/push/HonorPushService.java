/*
 * Receives Honor push token refreshes and stores each non-empty token under the HONOR channel. An
 * empty token returns early, so the previously stored token is left in place.
 */
package com.cyvelia.saihuatuo.push;

import android.text.TextUtils;

import com.hihonor.push.sdk.HonorMessageService;
import com.cyvelia.saihuatuo.NativeLog;

/**
 * 荣耀推送 token 回调服务。
 */
public class HonorPushService extends HonorMessageService {
    private static final String TAG = "HonorPushService";

    @Override
    public void onNewToken(String token) {
        if (TextUtils.isEmpty(token)) return;
        NativeLog.i(TAG, "收到荣耀 token 更新");
        PushTokenStore.saveToken(getApplicationContext(), PushChannel.HONOR, token);
    }
}
