/*
 * Application entry point that gates data collection and the push, ad and phone-verification SDKs
 * on a privacy-consent flag stored in SharedPreferences. attachBaseContext and onCreate turn
 * collection off while consent is missing, and onCreate returns early in that case. With consent,
 * onCreate turns collection on and, in the main process only, initialises AGConnect, the token
 * manager, a delayed status log, Pangle and JVerification. enablePushAfterConsent runs the same
 * chain at runtime once the user agrees. The consent, ad and forced-APK flags share one
 * preferences file and all default to false.
 */
package com.cyvelia.saihuatuo;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import cn.jiguang.api.utils.JCollectionAuth;

import com.cyvelia.saihuatuo.push.PushTokenManager;
import com.cyvelia.saihuatuo.push.PushTokenStore;

import java.util.List;

public class SaiHuaTuoApp extends Application {
    private static final String TAG = "SaiHuaTuoApp";
    private static final String PRIVACY_PREFS = "saihuatuo_privacy";
    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";
    private static final String KEY_AD_ENABLED = "ad_enabled";
    private static final String KEY_APK_FORCE = "apk_force_enabled";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            // This runs before onCreate, so collection is disabled from the earliest point in the
            // process; any failure is swallowed so startup continues.
            if (!isPrivacyAgreed(base)) {
                JCollectionAuth.setAuth(base, false);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // isMainProcess counts an unresolved process name as main, so logging may also start in a
        // secondary process whose name cannot be found.
        if (isMainProcess()) {
            NativeLog.start(this);
        }

        // Without stored consent the method returns here, so no push, ad or verification SDK
        // starts in any process.
        if (!isPrivacyAgreed(this)) {
            try {
                JCollectionAuth.setAuth(this, false);
            } catch (Throwable ignored) {
            }
            NativeLog.i(TAG, "隐私未同意，已关闭数据采集并跳过推送初始化");
            return;
        }

        // Collection is enabled in every process once consent is stored, before the main-process
        // check below.
        try {
            JCollectionAuth.setAuth(this, true);
        } catch (Throwable ignored) {
        }
        // 仅在主进程初始化推送服务
        if (isMainProcess()) {
            initHmsAfterConsent(this);
            PushTokenManager.start(this);
            logStartupStatus();

            // Pangle and JVerification each have their own try, so a failure in one is logged and
            // the other still initialises.
            try {
                PangleAdManager.preInitForColdStart(this);
            } catch (Throwable e) {
                NativeLog.w(TAG, "穿山甲初始化失败: " + e.getMessage());
            }

            try {
                JVerificationManager.init(this);
            } catch (Throwable e) {
                NativeLog.w(TAG, "本机号码认证初始化失败: " + e.getMessage());
            }
        }
    }

    /**
     * Device details are logged at once, then after 3000 ms on the main looper the stored channel
     * and token are read; an empty channel means detection found nothing, an empty token means no
     * callback has delivered one yet.
     */
    private void logStartupStatus() {
        NativeLog.i(TAG, "========== 推送初始化 ==========");
        NativeLog.i(TAG, "Package: " + getPackageName());
        NativeLog.i(TAG, "Device: " + Build.MANUFACTURER + " " + Build.MODEL);
        NativeLog.i(TAG, "Android: " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")");

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            String channel = PushTokenStore.getChannel(this);
            String token = PushTokenStore.getToken(this);
            NativeLog.i(TAG, "========== 推送状态检查 (3s) ==========");
            NativeLog.i(TAG, "通道: " + (channel.isEmpty() ? "(无可用厂商通道)" : channel));
            NativeLog.i(TAG, "Token: " + (token.isEmpty() ? "(尚未取到)"
                    : "已就绪，长度 " + token.length()));
            NativeLog.i(TAG, "======================================");
        }, 3000);
    }

    /**
     * 用户同意隐私政策后调用：标记已同意并初始化厂商推送 SDK。
     */
    public static void enablePushAfterConsent(Context context) {
        // The application context is used throughout so nothing holds the caller's activity. The
        // flag is written first; apply updates the in-memory preferences immediately, so later
        // isPrivacyAgreed calls already see true. Unlike onCreate, there is no main-process check
        // here, and Pangle uses initAfterConsent instead of preInitForColdStart.
        Context appContext = context.getApplicationContext();
        setPrivacyAgreed(appContext, true);
        // Called outside the try because initHmsAfterConsent catches all of its own failures.
        initHmsAfterConsent(appContext);
        try {
            JCollectionAuth.setAuth(appContext, true);
            PushTokenManager.start(appContext);
            NativeLog.i(TAG, "隐私已同意，厂商推送已初始化");
        } catch (Throwable e) {
            NativeLog.w(TAG, "同意后初始化推送失败: " + e.getMessage());
        }
        try {
            PangleAdManager.initAfterConsent(appContext);
        } catch (Throwable e) {
            NativeLog.w(TAG, "同意后初始化穿山甲失败: " + e.getMessage());
        }
        try {
            JVerificationManager.init(appContext);
        } catch (Throwable e) {
            NativeLog.w(TAG, "同意后初始化本机号码认证失败: " + e.getMessage());
        }
    }

    /**
     * Reflection lets the app build and run without the agconnect library: a missing class is
     * skipped silently, while any other failure is only logged.
     */
    private static void initHmsAfterConsent(Context appContext) {
        try {
            Class<?> cls = Class.forName("com.huawei.agconnect.AGConnectInstance");
            java.lang.reflect.Method init = cls.getMethod("initialize", Context.class);
            init.invoke(null, appContext.getApplicationContext());
            NativeLog.i(TAG, "AGConnect 已初始化（同意后）");
        } catch (ClassNotFoundException e) {
            // 未集成 HMS agconnect，忽略
        } catch (Throwable e) {
            NativeLog.w(TAG, "AGConnect 初始化失败: " + e.getMessage());
        }
    }

    /**
     * Any exception while reading counts as not agreed, so the gating above treats it like missing
     * consent.
     */
    public static boolean isPrivacyAgreed(Context context) {
        try {
            return context.getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE)
                    .getBoolean(KEY_PRIVACY_AGREED, false);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * apply writes to disk asynchronously and errors are ignored, so the caller gets no signal if
     * storing failed.
     */
    public static void setPrivacyAgreed(Context context, boolean agreed) {
        try {
            context.getApplicationContext()
                    .getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_PRIVACY_AGREED, agreed)
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stored in the same file as the consent flag; it reads false until something sets it.
     */
    public static boolean isAdEnabled(Context context) {
        try {
            return context.getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE)
                    .getBoolean(KEY_AD_ENABLED, false);
        } catch (Throwable e) {
            return false;
        }
    }

    public static void setAdEnabled(Context context, boolean enabled) {
        try {
            context.getApplicationContext()
                    .getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_AD_ENABLED, enabled)
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same pattern as the ad flag: defaults to false and reads false on any error.
     */
    public static boolean isApkForceEnabled(Context context) {
        try {
            return context.getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE)
                    .getBoolean(KEY_APK_FORCE, false);
        } catch (Throwable e) {
            return false;
        }
    }

    public static void setApkForceEnabled(Context context, boolean enabled) {
        try {
            context.getApplicationContext()
                    .getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_APK_FORCE, enabled)
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * A null name counts as main, so main-process-only work still runs when neither lookup can
     * identify the process.
     */
    private boolean isMainProcess() {
        String processName = getCurrentProcessName();
        return processName == null || processName.equals(getPackageName());
    }

    private String getCurrentProcessName() {
        // On API 28 and later the name comes straight from Application.getProcessName; otherwise,
        // or if that returns null, the running processes are scanned for this pid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (name != null) return name;
        }
        try {
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
                if (list != null) {
                    for (ActivityManager.RunningAppProcessInfo info : list) {
                        if (info.pid == pid) return info.processName;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
