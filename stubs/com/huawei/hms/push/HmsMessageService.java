/*
 * Stand-in for Huawei HMS Push's HmsMessageService, which no registry serves. The push service
 * starts it with com.huawei.push.action.MESSAGING_EVENT: a "token" extra is handed to onNewToken,
 * an "error" extra to onTokenError.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    public void onNewToken(String token) {
    }

    public void onTokenError(Exception e) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("error")) {
            onTokenError(new Exception(intent.getStringExtra("error")));
        } else if (intent != null && intent.hasExtra("token")) {
            onNewToken(intent.getStringExtra("token"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
