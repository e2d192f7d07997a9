package com.cyvelia.saihuatuo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 穿山甲广告：隐私已同意且广告开关打开时才初始化 SDK；冷启动开屏、启动图封面，
 * 以及留给前端取走的广告事件（存于 SharedPreferences，页面重启后仍可读取）。
 */
public final class PangleAdManager {
    private static final String TAG = "PangleAdManager";
    private static final String APP_ID = "5000000";
    private static final String SPLASH_CODE_ID = "880000000";
    private static final int SPLASH_LOAD_TIMEOUT_MS = 3500;
    private static final int LAUNCH_BACKGROUND = 0xFFFFFBEB;
    private static final String PREFS = "saihuatuo_pangle";
    private static final String KEY_EVENTS = "ad_events";

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final List<Runnable> sAfterSplash = new ArrayList<>();
    private static volatile boolean sSdkReady = false;
    private static boolean sInitStarted = false;
    private static FrameLayout sSplashOverlay;
    private static Context sAppContext;

    private PangleAdManager() {}

    public static void preInitForColdStart(Context context) {
        initSdk(context, "冷启动");
    }

    public static void initAfterConsent(Context context) {
        initSdk(context, "同意后");
    }

    private static synchronized void initSdk(Context context, String when) {
        Context app = context.getApplicationContext();
        sAppContext = app;
        if (!SaiHuaTuoApp.isPrivacyAgreed(app) || !SaiHuaTuoApp.isAdEnabled(app)) {
            NativeLog.i(TAG, "隐私未同意或广告开关关闭，跳过穿山甲初始化（" + when + "）");
            return;
        }
        if (sInitStarted) return;
        sInitStarted = true;
        TTAdSdk.init(app, new TTAdConfig.Builder().appId(APP_ID).build(), new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                sSdkReady = true;
                NativeLog.i(TAG, "穿山甲 SDK 初始化成功（" + when + "）");
            }

            @Override
            public void fail(int code, String msg) {
                sInitStarted = false;
                NativeLog.w(TAG, "穿山甲 SDK 初始化失败: code=" + code + ", msg=" + msg);
            }
        });
    }

    /** 冷启动开屏：SDK 已就绪且开关打开时，在内容之上铺满一层（同启动图封面）并加载开屏广告。 */
    public static void showColdStartSplash(Activity activity) {
        if (!sSdkReady || !SaiHuaTuoApp.isAdEnabled(activity)) {
            NativeLog.i(TAG, "穿山甲未就绪或广告开关关闭，不展示开屏");
            return;
        }
        if (sSplashOverlay != null) return;
        FrameLayout overlay = addCoverOverlay(activity);
        if (overlay == null) return;
        sSplashOverlay = overlay;
        final boolean[] shown = {false};
        sMainHandler.postDelayed(() -> {
            if (sSplashOverlay == overlay && !shown[0]) {
                recordEvent("splash_fail", "timeout");
                finishSplash(overlay);
            }
        }, SPLASH_LOAD_TIMEOUT_MS);
        AdSlot slot = new AdSlot.Builder().setCodeId(SPLASH_CODE_ID).build();
        TTAdSdk.getAdManager().createAdNative(activity).loadSplashAd(slot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd ad) {
            }

            @Override
            public void onSplashLoadFail(CSJAdError error) {
                recordEvent("splash_fail", error.getCode() + " " + error.getMsg());
                finishSplash(overlay);
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd ad) {
                if (sSplashOverlay != overlay) return;
                ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                    @Override
                    public void onSplashAdShow(CSJSplashAd shownAd) {
                        shown[0] = true;
                        recordEvent("splash_show", null);
                    }

                    @Override
                    public void onSplashAdClick(CSJSplashAd clickedAd) {
                        recordEvent("splash_click", null);
                    }

                    @Override
                    public void onSplashAdClose(CSJSplashAd closedAd, int closeType) {
                        recordEvent("splash_close", "closeType=" + closeType);
                        finishSplash(overlay);
                    }
                });
                overlay.addView(ad.getSplashView(), new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
                recordEvent("splash_fail", error.getCode() + " " + error.getMsg());
                finishSplash(overlay);
            }
        }, SPLASH_LOAD_TIMEOUT_MS);
    }

    public static boolean isColdStartSplashActive() {
        return sSplashOverlay != null;
    }

    /** 开屏结束（关闭、跳过、失败或超时）后执行；无开屏时立即执行，最迟 timeoutMs 后执行。 */
    public static void runAfterColdStartSplash(Runnable task, long timeoutMs) {
        if (!isColdStartSplashActive()) {
            task.run();
            return;
        }
        Runnable once = new Runnable() {
            @Override
            public void run() {
                if (!sAfterSplash.remove(this)) return;
                sMainHandler.removeCallbacks(this);
                task.run();
            }
        };
        sAfterSplash.add(once);
        sMainHandler.postDelayed(once, timeoutMs);
    }

    private static void finishSplash(FrameLayout overlay) {
        if (sSplashOverlay != overlay) return;
        sSplashOverlay = null;
        removeOverlay(overlay);
        for (Runnable task : new ArrayList<>(sAfterSplash)) {
            task.run();
        }
    }

    /** 启动图封面：与启动背景同色、铺满内容区的一层；加不上时返回 null。 */
    public static FrameLayout addCoverOverlay(Activity activity) {
        try {
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null) return null;
            FrameLayout overlay = new FrameLayout(activity);
            overlay.setBackgroundColor(LAUNCH_BACKGROUND);
            overlay.setClickable(true);
            content.addView(overlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return overlay;
        } catch (Exception e) {
            NativeLog.w(TAG, "添加覆盖层失败: " + e.getMessage());
            return null;
        }
    }

    public static void removeOverlay(FrameLayout overlay) {
        if (overlay == null) return;
        ViewParent parent = overlay.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(overlay);
    }

    private static synchronized void recordEvent(String type, String detail) {
        if (sAppContext == null) return;
        try {
            SharedPreferences prefs = sAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray events = new JSONArray(prefs.getString(KEY_EVENTS, "[]"));
            JSONObject event = new JSONObject().put("type", type).put("t", System.currentTimeMillis());
            if (detail != null) event.put("detail", detail);
            events.put(event);
            prefs.edit().putString(KEY_EVENTS, events.toString()).apply();
            NativeLog.i(TAG, "广告事件: " + type + (detail != null ? " " + detail : ""));
        } catch (Exception e) {
            NativeLog.w(TAG, "记录广告事件失败: " + e.getMessage());
        }
    }

    /** 取走并清空已记录的广告事件（JSON 数组，无事件时为 "[]"）。 */
    public static synchronized String drainEvents(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String events = prefs.getString(KEY_EVENTS, "[]");
        prefs.edit().remove(KEY_EVENTS).apply();
        return events;
    }
}
