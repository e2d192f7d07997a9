/*
 * Hosts the app's web UI inside a Capacitor bridge and connects it to native Android features
 * through named JavaScript interfaces and injected scripts. onCreate fixes the order of startup:
 * it reads the remote server URL, checks whether the native or web version changed, starts the
 * bridge, restores the screenshot-blocking flag, shows a splash or launch cover, and configures
 * edge-to-edge layout. It then registers every interface before layout protection and the delayed
 * safe-area and privacy-consent syncs run. Results from native work (payments, phone-number auth,
 * permissions, push) go back to the page by evaluating calls on window-level callbacks on the UI
 * thread. SharedPreferences under PREFS_NAME hold the cached versions, the global secure flag and
 * the notification-asked flag across launches.
 */
package com.cyvelia.saihuatuo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.WebViewListener;
import com.cyvelia.saihuatuo.push.PushBridge;
import com.cyvelia.saihuatuo.push.PushIntentParser;
import com.cyvelia.saihuatuo.push.PushTokenStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "MainActivity";
    private static final String PREFS_NAME = "saihuatuo_cache";
    private static final String VERSION_KEY = "web_version";
    private static final String NATIVE_VERSION_KEY = "native_app_version";
    private static final String GLOBAL_SECURE_KEY = "global_secure";
    /**
     * Static, so the market name is resolved at most once per process and shared by every activity
     * instance; an empty string is cached too, so a failed lookup is not retried.
     */
    private static String cachedMarketName = null;
    /**
     * Persisted under GLOBAL_SECURE_KEY and reloaded in onCreate. While it is true,
     * setSecureFlag(false) from JS leaves FLAG_SECURE in place.
     */
    private volatile boolean globalSecure = false;
    /**
     * elapsedRealtime captured in onPause. onResume treats 0 as "no pending background period" and
     * resets it to 0 after each check.
     */
    private long backgroundTimestamp = 0;
    /**
     * True only when capacitor.config.json names a server URL. Remote version checks run only in
     * this mode.
     */
    private boolean isRemoteMode = false;
    private String remoteServerURL = null;

    private ApkUpdater apkUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These two fields must be set before handleColdStartFreshness, which reads isRemoteMode
        // to decide whether to fetch the remote version.
        remoteServerURL = readServerURLFromConfig();
        isRemoteMode = (remoteServerURL != null);
        // Runs before super.onCreate. Any reload it posts through a Handler runs only after
        // onCreate returns, by which time the bridge and WebView exist.
        handleColdStartFreshness();
        // Passing null instead of savedInstanceState means no saved view or fragment state is
        // restored, so the bridge always starts fresh, including after the render-process recreate
        // below.
        super.onCreate(null);

        ScreenOrientationPolicy.apply(this);

        try {
            // The flag is applied before any content is drawn, so a window that was secure in the
            // previous session is secure from its first frame.
            globalSecure = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .getBoolean(GLOBAL_SECURE_KEY, false);
        } catch (Exception e) {
            NativeLog.w(TAG, "[AntiCheat] read global secure pref failed: " + e.getMessage());
        }
        if (globalSecure) {
            try {
                getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                );
                NativeLog.i(TAG, "[AntiCheat] global FLAG_SECURE enabled (cached)");
            } catch (Exception e) {
                NativeLog.w(TAG, "[AntiCheat] global FLAG_SECURE failed: " + e.getMessage());
            }
        }

        // After a render-process recreate, skip the splash and launch cover
        if (recreatingAfterRenderGone) {
            recreatingAfterRenderGone = false;
        } else {
            try {
                PangleAdManager.showColdStartSplash(this);
            } catch (Exception e) {
                NativeLog.w(TAG, "冷启动开屏失败: " + e.getMessage());
            }

            // The launch cover is only a fallback: it appears when the splash call did not leave a
            // splash active, for example when it threw or declined to show.
            if (!PangleAdManager.isColdStartSplashActive()) {
                showLaunchCover();
            }
        }

        setupEdgeToEdge();
        // Fills the cached dp values before the AndroidSafeArea interface is registered, so its
        // first JS read already returns real insets instead of 0.
        updateSafeAreaCache();

        apkUpdater = new ApkUpdater(this);

        try {
            WebView webView = getBridge().getWebView();
            try {
                webView.getSettings().setTextZoom(100);
            } catch (Exception e) {
                NativeLog.w(TAG, "setTextZoom failed: " + e.getMessage());
            }
            // Methods on these objects are invoked from the WebView's own bridge thread, not the
            // main thread. That is why the getters read volatile fields and why every call that
            // touches the window or views is wrapped in runOnUiThread.
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public int getSafeAreaTop() { return cachedSafeAreaTopDp; }
                @JavascriptInterface
                public int getSafeAreaBottom() { return cachedSafeAreaBottomDp; }
            }, "AndroidSafeArea");

            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public String getLogs(double sinceTsMs) { return NativeLog.getLogsJson(sinceTsMs); }
            }, "AndroidNativeLog");

            webView.addJavascriptInterface(new AppAttestManager(this, webView), "AndroidAppAttest");

            getBridge().addWebViewListener(new WebViewListener() {
                // Set per page start; until the first onPageStarted it stays 0, and onPageLoaded
                // then reports -1 rather than a bogus duration. A load taking 5000 ms or more is
                // logged as a warning.
                private long pageStartAt;
                @Override public void onPageStarted(WebView view) {
                    pageStartAt = System.currentTimeMillis();
                }
                @Override public void onPageLoaded(WebView view) {
                    long cost = pageStartAt > 0 ? (System.currentTimeMillis() - pageStartAt) : -1;
                    NativeLog.log(cost >= 5000 ? "warn" : "info", "webview", "页面加载完成 " + cost + "ms");
                }
                @Override public void onReceivedError(WebView view) {
                    NativeLog.log("error", "webview", "页面加载出错");
                }
                @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    // RenderProcessGoneDetail.didCrash exists only from API 26. Below that, or
                    // with a null detail, the loss is always reported as a system reclaim rather
                    // than a crash.
                    boolean crashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && detail != null && detail.didCrash();
                    long now = SystemClock.elapsedRealtime();
                    // A second loss within 15 s lets the system kill the process instead of looping
                    boolean rapid = lastRenderGoneAt > 0 && (now - lastRenderGoneAt) < 15000;
                    lastRenderGoneAt = now;
                    String cause = crashed
                            ? "WebView 渲染进程崩溃"
                            : "WebView 渲染进程被系统回收（多为内存不足）";
                    String action = rapid ? "15 秒内第二次，交由系统结束进程" : "重建页面";
                    NativeLog.log("error", "webview", cause + "，" + action);
                    // Flushed synchronously because the next step may end the process, and
                    // buffered log lines would otherwise be lost.
                    NativeLog.flushNow();
                    if (rapid) return false;
                    try {
                        ViewParent p = view.getParent();
                        // The dead WebView must be detached and destroyed before recreate.
                        // Returning true tells the framework the app handled the loss; a WebView
                        // whose renderer is gone cannot be reused.
                        if (p instanceof ViewGroup) ((ViewGroup) p).removeView(view);
                        view.destroy();
                    } catch (Throwable t) {
                        NativeLog.w(TAG, "销毁失效 WebView 失败: " + t.getMessage());
                    }
                    recreatingAfterRenderGone = true;
                    // Posted rather than called inline so recreate runs after this callback
                    // returns, outside the WebView's own dispatch.
                    new Handler(Looper.getMainLooper()).post(() -> recreate());
                    return true;
                }
            });

            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void requestPermission() {
                    NativeLog.d(TAG, "[Notification] JS called requestPermission()");
                    runOnUiThread(() -> requestNotificationPermissionNative());
                }

                @JavascriptInterface
                public String checkPermission() {
                    // On API 33+ the answer depends on the runtime permission. Below that it
                    // depends on the app-level notification switch, and a missing
                    // NotificationManager counts as "granted".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        int permissionState = ContextCompat.checkSelfPermission(MainActivity.this,
                                Manifest.permission.POST_NOTIFICATIONS);
                        return permissionState == PackageManager.PERMISSION_GRANTED ? "granted" : "prompt";
                    } else {
                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        return (nm != null && !nm.areNotificationsEnabled()) ? "prompt" : "granted";
                    }
                }

                @JavascriptInterface
                public void openSettings() {
                    runOnUiThread(() -> openNotificationSettings());
                }
            }, "AndroidNotification");

            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void openAppSettings() {
                    runOnUiThread(() -> {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            NativeLog.w(TAG, "[Settings] Failed to open app settings", e);
                        }
                    });
                }
            }, "AndroidSettings");

            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public boolean open(String url) {
                    return InAppBrowserActivity.open(MainActivity.this, url);
                }
            }, "AndroidInAppBrowser");

            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void setSecureFlag(boolean value) {
                    runOnUiThread(() -> {
                        try {
                            // Enabling always sets FLAG_SECURE. Disabling is refused while
                            // globalSecure is on, so a page-level toggle cannot override the
                            // institution-wide setting.
                            if (value) {
                                getWindow().setFlags(
                                    WindowManager.LayoutParams.FLAG_SECURE,
                                    WindowManager.LayoutParams.FLAG_SECURE
                                );
                                NativeLog.i(TAG, "[AntiCheat] FLAG_SECURE enabled");
                            } else if (!globalSecure) {
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                                NativeLog.i(TAG, "[AntiCheat] FLAG_SECURE cleared");
                            } else {
                                NativeLog.i(TAG, "[AntiCheat] FLAG_SECURE kept (global mode)");
                            }
                        } catch (Exception e) {
                            NativeLog.w(TAG, "[AntiCheat] setSecureFlag failed: " + e.getMessage());
                        }
                    });
                }

                @JavascriptInterface
                public void setGlobalSecure(boolean enabled, boolean examInProgress) {
                    runOnUiThread(() -> {
                        try {
                            // The field and the preference are both updated, so the choice applies
                            // now and is restored by the next onCreate. With enabled false and
                            // examInProgress true, the flag stays set for this session only; the
                            // next launch starts without it.
                            globalSecure = enabled;
                            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                                    .edit().putBoolean(GLOBAL_SECURE_KEY, enabled).apply();
                            if (enabled) {
                                getWindow().setFlags(
                                    WindowManager.LayoutParams.FLAG_SECURE,
                                    WindowManager.LayoutParams.FLAG_SECURE
                                );
                                NativeLog.i(TAG, "[AntiCheat] global FLAG_SECURE enabled (remote)");
                            } else if (!examInProgress) {
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                                NativeLog.i(TAG, "[AntiCheat] global FLAG_SECURE disabled (remote)");
                            } else {
                                NativeLog.i(TAG, "[AntiCheat] global off but exam in progress, FLAG_SECURE kept");
                            }
                        } catch (Exception e) {
                            NativeLog.w(TAG, "[AntiCheat] setGlobalSecure failed: " + e.getMessage());
                        }
                    });
                }

                @JavascriptInterface
                public String getDeviceId() {
                    try {
                        // Returns the platform ANDROID_ID, or "" when it is null or the lookup
                        // throws.
                        String androidId = Settings.Secure.getString(
                                getContentResolver(),
                                Settings.Secure.ANDROID_ID
                        );
                        if (androidId != null) return androidId;
                    } catch (Exception e) { }
                    return "";
                }

                @JavascriptInterface
                public boolean isScreenshotProtected() {
                    try {
                        // Reads the live window flags, so the answer reflects whichever of the
                        // onCreate restore, setSecureFlag or setGlobalSecure ran last.
                        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
                    } catch (Exception e) {
                        return false;
                    }
                }
            }, "AndroidAntiCheat");

            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public String getDeviceInfo() {
                    try {
                        // Builds a flat JSON object of five strings, with nulls replaced by "".
                        // Any failure yields "" rather than partial JSON, so callers must treat ""
                        // as "unknown".
                        JSONObject info = new JSONObject();
                        info.put("manufacturer", nullToEmpty(Build.MANUFACTURER));
                        info.put("brand", nullToEmpty(Build.BRAND));
                        info.put("model", nullToEmpty(Build.MODEL));
                        info.put("marketName", nullToEmpty(readMarketName()));
                        info.put("osVersion", nullToEmpty(Build.VERSION.RELEASE));
                        return info.toString();
                    } catch (Exception e) {
                        NativeLog.w(TAG, "[DeviceInfo] failed: " + e.getMessage());
                        return "";
                    }
                }
            }, "AndroidDevice");

            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void setKeepScreenOn(boolean on) {
                    runOnUiThread(() -> {
                        try {
                            if (on) {
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            } else {
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                            NativeLog.i(TAG, "[Screen] FLAG_KEEP_SCREEN_ON " + (on ? "enabled" : "cleared"));
                        } catch (Exception e) {
                            NativeLog.w(TAG, "[Screen] setKeepScreenOn failed: " + e.getMessage());
                        }
                    });
                }

                @JavascriptInterface
                public boolean isKeepScreenOn() {
                    try {
                        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
                    } catch (Exception e) {
                        return false;
                    }
                }
            }, "AndroidScreen");

            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public String getPushToken() {
                    // Each call consumes the pending payload, so a second call returns whatever
                    // PushTokenStore yields once nothing is pending. nudgeWebViewConsumePending
                    // stops as soon as hasPendingNotification turns false.
                    return PushTokenStore.getTokenPayload(MainActivity.this);
                }

                @JavascriptInterface
                public String getPendingNotification() {
                    return PushTokenStore.consumePendingNotification(MainActivity.this);
                }
            }, "AndroidPush");

            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void agree() {
                    NativeLog.i(TAG, "[Privacy] 用户已同意隐私政策，初始化推送 SDK");
                    SaiHuaTuoApp.enablePushAfterConsent(getApplicationContext());
                }

                @JavascriptInterface
                public boolean isAgreed() {
                    return SaiHuaTuoApp.isPrivacyAgreed(MainActivity.this);
                }
            }, "AndroidPrivacy");

            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void setAdEnabled(boolean enabled) {
                    NativeLog.i(TAG, "[Pangle] 广告开关已更新: " + enabled);
                    SaiHuaTuoApp.setAdEnabled(getApplicationContext(), enabled);
                }

                @JavascriptInterface
                public boolean isAdEnabled() {
                    return SaiHuaTuoApp.isAdEnabled(MainActivity.this);
                }

                @JavascriptInterface
                public String drainAdEvents() {
                    return PangleAdManager.drainEvents(getApplicationContext());
                }
            }, "AndroidPangle");

            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void checkUpdate() {
                    runOnUiThread(() -> {
                        // Each update call is a no-op if apkUpdater was not yet created; true
                        // requests the forced variant.
                        if (apkUpdater != null) apkUpdater.startUpdate(false);
                    });
                }

                @JavascriptInterface
                public void forceUpdate() {
                    runOnUiThread(() -> {
                        if (apkUpdater != null) apkUpdater.startUpdate(true);
                    });
                }

                @JavascriptInterface
                public void forceUpdateUrl(String configUrl) {
                    runOnUiThread(() -> {
                        if (apkUpdater != null) apkUpdater.startUpdateWithUrl(configUrl, true);
                    });
                }

                @JavascriptInterface
                public void setForceUpgrade(boolean enabled) {
                    NativeLog.i(TAG, "[ApkUpdater] 按机构强制升级开关已更新: " + enabled);
                    SaiHuaTuoApp.setApkForceEnabled(getApplicationContext(), enabled);
                }

                @JavascriptInterface
                public boolean isForceUpgrade() {
                    return SaiHuaTuoApp.isApkForceEnabled(MainActivity.this);
                }
            }, "AndroidUpdater");

            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void pay(String orderInfo, String callbackId) {
                    // payV2 is run on a fresh thread because it blocks until the payment flow
                    // ends. The result is posted back with runOnUiThread because WebView methods
                    // must be called on the UI thread.
                    new Thread(() -> {
                        String resultStatus = "";
                        String memo = "";
                        String result = "";
                        try {
                            Map<String, String> res = new PayTask(MainActivity.this).payV2(orderInfo, true);
                            // A null map leaves the three fields as "". A thrown error puts its
                            // message into memo, so JS always receives all three keys.
                            if (res != null) {
                                resultStatus = res.get("resultStatus");
                                memo = res.get("memo");
                                result = res.get("result");
                            }
                        } catch (Throwable t) {
                            NativeLog.w(TAG, "[Alipay] payV2 failed: " + t.getMessage());
                            memo = t.getMessage();
                        }
                        JSONObject o = new JSONObject();
                        try {
                            o.put("resultStatus", resultStatus == null ? "" : resultStatus);
                            o.put("memo", memo == null ? "" : memo);
                            o.put("result", result == null ? "" : result);
                        } catch (JSONException ignored) {}
                        final String payload = o.toString();
                        runOnUiThread(() -> {
                            try {
                                // JSONObject.quote turns both the callback id and the serialized
                                // payload into JS string literals, so quotes inside them cannot
                                // break the script. The page receives the payload as a string and
                                // must parse it itself.
                                getBridge().getWebView().evaluateJavascript(
                                    "window.__alipayCallback && window.__alipayCallback("
                                        + JSONObject.quote(callbackId) + "," + JSONObject.quote(payload) + ")",
                                    null);
                            } catch (Exception e) {
                                NativeLog.w(TAG, "[Alipay] callback failed: " + e.getMessage());
                            }
                        });
                    }).start();
                }

                @JavascriptInterface
                public void auth(String authInfo, String callbackId) {
                    new Thread(() -> {
                        String resultStatus = "";
                        String memo = "";
                        String result = "";
                        try {
                            Map<String, String> res = new AuthTask(MainActivity.this).authV2(authInfo, true);
                            if (res != null) {
                                resultStatus = res.get("resultStatus");
                                memo = res.get("memo");
                                result = res.get("result");
                            }
                        } catch (Throwable t) {
                            NativeLog.w(TAG, "[Alipay] authV2 failed: " + t.getMessage());
                            memo = t.getMessage();
                        }
                        JSONObject o = new JSONObject();
                        try {
                            o.put("resultStatus", resultStatus == null ? "" : resultStatus);
                            o.put("memo", memo == null ? "" : memo);
                            o.put("result", result == null ? "" : result);
                            // authCode is extracted on the native side from the result string by
                            // parseAlipayAuthCode, giving "" when the result is empty or has no
                            // auth_code pair.
                            o.put("authCode", parseAlipayAuthCode(result));
                        } catch (JSONException ignored) {}
                        final String payload = o.toString();
                        runOnUiThread(() -> {
                            try {
                                getBridge().getWebView().evaluateJavascript(
                                    "window.__alipayCallback && window.__alipayCallback("
                                        + JSONObject.quote(callbackId) + "," + JSONObject.quote(payload) + ")",
                                    null);
                            } catch (Exception e) {
                                NativeLog.w(TAG, "[Alipay] auth callback failed: " + e.getMessage());
                            }
                        });
                    }).start();
                }

                @JavascriptInterface
                public boolean isAvailable() {
                    return true;
                }
            }, "AndroidAlipay");

            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public boolean isReady() {
                    try {
                        JVerificationManager.init(MainActivity.this.getApplicationContext());
                        return JVerificationManager.isReady();
                    } catch (Exception e) {
                        return false;
                    }
                }

                @JavascriptInterface
                public boolean checkEnable() {
                    try {
                        return JVerificationManager.checkVerifyEnable(MainActivity.this.getApplicationContext());
                    } catch (Exception e) {
                        return false;
                    }
                }

                @JavascriptInterface
                public void prefetch() {
                    try {
                        JVerificationManager.prefetch(MainActivity.this.getApplicationContext());
                    } catch (Exception e) {}
                }

                @JavascriptInterface
                public boolean isPrefetched() {
                    try {
                        return JVerificationManager.isPrefetched(MainActivity.this.getApplicationContext());
                    } catch (Exception e) {
                        return false;
                    }
                }

                @JavascriptInterface
                public void getToken(String callbackId, int timeout) {
                    getToken(callbackId, timeout, "login");
                }

                @JavascriptInterface
                public void getToken(String callbackId, int timeout, String mode) {
                    runOnUiThread(() -> JVerificationManager.loginAuth(MainActivity.this, mode, new JVerificationManager.TokenCallback() {
                        @Override
                        public void onToken(String loginToken) {
                            // On success the payload holds only the token, so the 6000 passed here
                            // never reaches JS. For errors, the SDK's code and message are
                            // forwarded unchanged.
                            postJverifyResult(callbackId, loginToken, null, 6000);
                        }

                        @Override
                        public void onError(int code, String message) {
                            postJverifyResult(callbackId, null, message, code);
                        }
                    }));
                }

                @JavascriptInterface
                public void dismissLoginAuth() {
                    runOnUiThread(() -> JVerificationManager.dismissLoginAuth());
                }
            }, "AndroidJVerification");

            webView.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                                 FileChooserParams fileChooserParams) {
                    // handleShowFileChooser handles only image-compatible requests. When it
                    // returns false, the bridge's default chooser serves other file types.
                    if (handleShowFileChooser(filePathCallback, fileChooserParams)) {
                        return true;
                    }
                    return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                }
            });

            NativeLog.d(TAG, "JS interfaces registered: SafeArea(top=" +
                cachedSafeAreaTopDp + "dp), AndroidNotification, AndroidPrivacy, AndroidJVerification");
        } catch (Exception e) {
            NativeLog.w(TAG, "Failed to register JS interfaces: " + e.getMessage());
        }

        // Runs after the interfaces are registered so the WebView returned by getBridge() already
        // carries them when insets listeners are attached to it.
        setupLayoutProtection();

        Handler handler = new Handler(Looper.getMainLooper());
        // The page may not have parsed its DOM yet, so the same idempotent script is re-run at
        // 100, 300, 500, 1500 and 3000 ms. Each run overwrites the CSS variables and reuses the
        // same style elements.
        injectSafeAreaToWebView();
        handler.postDelayed(this::injectSafeAreaToWebView, 100);
        handler.postDelayed(this::injectSafeAreaToWebView, 300);
        handler.postDelayed(this::injectSafeAreaToWebView, 500);
        handler.postDelayed(this::injectSafeAreaToWebView, 1500);
        handler.postDelayed(this::injectSafeAreaToWebView, 3000);

        // Two attempts, at 800 ms and 2500 ms, give the page time to load before its localStorage
        // is read.
        handler.postDelayed(this::syncPrivacyConsentFromWebView, 800);
        handler.postDelayed(this::syncPrivacyConsentFromWebView, 2500);

        // A cold start from a tapped notification carries the payload in the launch intent; later
        // taps arrive via onNewIntent.
        handlePushNotificationIntent(getIntent());

        registerPushEventReceiver();
    }

    /**
     * Both are static so they outlive the activity instance that recreate() replaces; instance
     * fields would reset to false and 0.
     */
    private static boolean recreatingAfterRenderGone;
    private static long lastRenderGoneAt;

    private boolean pushEventReceiverRegistered = false;

    /**
     * Translates two app-internal broadcasts into page calls: a token refresh invokes the page's
     * refresh hook, and an opened notification starts the retry loop that asks the page to consume
     * the pending payload.
     */
    private final BroadcastReceiver pushEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if (PushBridge.ACTION_TOKEN_REFRESHED.equals(action)) {
                NativeLog.i(TAG, "[Push] 收到 token 刷新广播，通知前端重新上报");
                evaluatePushJs("window.__onAndroidPushTokenRefreshed && window.__onAndroidPushTokenRefreshed()");
            } else if (PushBridge.ACTION_NOTIFICATION_OPENED.equals(action)) {
                NativeLog.i(TAG, "[Push] 收到通知点击广播，提醒前端消费深链");
                nudgeWebViewConsumePending(0);
            }
        }
    };

    /**
     * The boolean guard keeps one registration per instance. RECEIVER_NOT_EXPORTED limits delivery
     * to broadcasts sent from inside this app.
     */
    private void registerPushEventReceiver() {
        if (pushEventReceiverRegistered) return;
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PushBridge.ACTION_TOKEN_REFRESHED);
            filter.addAction(PushBridge.ACTION_NOTIFICATION_OPENED);
            ContextCompat.registerReceiver(this, pushEventReceiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            pushEventReceiverRegistered = true;
        } catch (Throwable t) {
            NativeLog.w(TAG, "[Push] 推送事件广播注册失败: " + t.getMessage());
        }
    }

    private void evaluatePushJs(final String js) {
        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().evaluateJavascript(js, null);
            }
        } catch (Exception e) {
            NativeLog.w(TAG, "[Push] evaluateJavascript 失败: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters only if registration succeeded; unregistering an unknown receiver would
        // throw, and that is swallowed anyway.
        if (pushEventReceiverRegistered) {
            try { unregisterReceiver(pushEventReceiver); } catch (Throwable ignored) {}
            pushEventReceiverRegistered = false;
        }
        super.onDestroy();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Splits an &-separated result on the first '=' of each pair and returns the auth_code value
     * with one pair of surrounding double quotes removed. Example: a=1&auth_code="X1" gives X1. A
     * pair such as =v (eq == 0) is skipped, and no match gives "".
     */
    private static String parseAlipayAuthCode(String result) {
        if (result == null || result.isEmpty()) return "";
        for (String pair : result.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && "auth_code".equals(pair.substring(0, eq))) {
                String v = pair.substring(eq + 1);
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    return v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return "";
    }

    /**
     * Tries vendor-specific properties in order and keeps the first non-blank value that is not
     * just Build.MODEL, compared without case. Example: a value equal to the model string is
     * skipped in favour of the next property.
     */
    private String readMarketName() {
        if (cachedMarketName != null) return cachedMarketName;
        String[] candidates = new String[] {
            "ro.product.marketname",
            "ro.config.marketing_name",
            "ro.vendor.oplus.market.name",
            "ro.oppo.market.name",
            "ro.vivo.market.name",
            "ro.product.vendor.marketname",
            "ro.product.odm.marketname",
        };
        String name = "";
        for (String prop : candidates) {
            String v = readSystemProperty(prop);
            if (v != null && !v.trim().isEmpty()
                    && !v.equalsIgnoreCase(nullToEmpty(Build.MODEL))) {
                name = v.trim();
                break;
            }
        }
        cachedMarketName = name;
        return name;
    }

    /**
     * Tries the hidden SystemProperties.get by reflection first. If that throws or yields "", it
     * runs getprop and reads one line. Either path returns "" on failure, never null, although
     * readMarketName still checks for null.
     */
    private String readSystemProperty(String key) {
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method m = sp.getMethod("get", String.class, String.class);
            Object v = m.invoke(null, key, "");
            if (v instanceof String && !((String) v).isEmpty()) {
                return (String) v;
            }
        } catch (Throwable ignored) {}

        // Fall back to the getprop shell command
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(new String[]{"getprop", key});
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()), 256);
            String line = br.readLine();
            br.close();
            return line != null ? line.trim() : "";
        } catch (Throwable e) {
        } finally {
            // The child process is destroyed on every path, including when reading fails.
            if (p != null) p.destroy();
        }
        return "";
    }

    private void handlePushNotificationIntent(Intent intent) {
        try {
            if (intent == null) return;
            // A null payload means the intent did not come from a push notification, and nothing
            // is stored.
            String payload = PushIntentParser.parse(intent);
            if (payload == null) return;
            NativeLog.i(TAG, "[Push] 通知被点击，payload=" + payload);
            PushTokenStore.savePendingNotification(this, payload);
            // Clearing the extras means a later pass over this same intent, such as getIntent()
            // after recreate, finds no payload and does not store the notification twice.
            intent.replaceExtras((Bundle) null);
            nudgeWebViewConsumePending(0);
        } catch (Exception e) {
            NativeLog.w(TAG, "[Push] handlePushNotificationIntent failed: " + e.getMessage());
        }
    }

    /**
     * Pokes the page every 500 ms while a payload is pending, for attempts 0 through 20: at most
     * 21 calls over about 10 s. It stops early once the page has consumed the payload, because
     * hasPendingNotification then returns false.
     */
    private void nudgeWebViewConsumePending(int attempt) {
        if (attempt > 20) return;
        if (!PushTokenStore.hasPendingNotification(this)) return;
        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().evaluateJavascript(
                        "window.__consumeAndroidPush && window.__consumeAndroidPush()", null);
            }
        } catch (Exception e) {
            NativeLog.w(TAG, "[Push] nudge consume failed: " + e.getMessage());
        }
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> nudgeWebViewConsumePending(attempt + 1), 500);
    }

    private FrameLayout launchCover;
    private static final long LAUNCH_COVER_MAX_WAIT_MS = 6000;

    private void showLaunchCover() {
        // The cover is added only once per instance. pollAppRendered then runs only if
        // PangleAdManager actually produced an overlay.
        if (launchCover != null) return;
        launchCover = PangleAdManager.addCoverOverlay(this);
        if (launchCover != null) pollAppRendered(SystemClock.uptimeMillis());
    }

    /**
     * Checks every 150 ms whether #app has child elements and removes the cover once it does.
     * startedAt is fixed at the first call, so the cover is removed after at most 6000 ms even if
     * the page never renders.
     */
    private void pollAppRendered(long startedAt) {
        if (launchCover == null || isFinishing() || isDestroyed()) return;
        if (SystemClock.uptimeMillis() - startedAt >= LAUNCH_COVER_MAX_WAIT_MS) {
            hideLaunchCover("timeout");
            return;
        }
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) { hideLaunchCover("no webview"); return; }
        wv.evaluateJavascript(
                "(function(){var a=document.getElementById('app');return !!(a&&a.childElementCount>0)})()",
                result -> {
                    // evaluateJavascript returns JSON text, so a true boolean arrives as the
                    // string "true".
                    if ("true".equals(result)) {
                        hideLaunchCover("rendered");
                    } else {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> pollAppRendered(startedAt), 150);
                    }
                });
    }

    private void hideLaunchCover(String reason) {
        if (launchCover == null) return;
        PangleAdManager.removeOverlay(launchCover);
        launchCover = null;
        NativeLog.i(TAG, "启动图封面已移除（" + reason + "）");
    }

    /**
     * The current versionName is stored on every launch, and a change is detected only against a
     * previously stored non-empty value. A first install never reloads, and an upgrade from 1.2 to
     * 1.3 posts a cache-clearing reload.
     */
    private void handleColdStartFreshness() {
        boolean versionChanged = false;
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String curNativeVersion = pi.versionName != null ? pi.versionName : "";
            String cachedNativeVersion = prefs.getString(NATIVE_VERSION_KEY, "");
            prefs.edit().putString(NATIVE_VERSION_KEY, curNativeVersion).apply();
            if (!cachedNativeVersion.isEmpty() && !cachedNativeVersion.equals(curNativeVersion)) {
                NativeLog.d(TAG, "[Freshness] Native app updated " + cachedNativeVersion + " -> " + curNativeVersion + ", clearing web cache & reload");
                versionChanged = true;
                new Handler(Looper.getMainLooper()).post(() -> reloadWhenPrivacyConsented(0));
            }
        } catch (Exception e) {
            NativeLog.w(TAG, "[Freshness] check failed: " + e.getMessage());
        }
        // When the native version changed, a reload is already scheduled, so the remote
        // web-version check is skipped for this launch.
        if (!versionChanged && isRemoteMode) {
            checkRemoteVersion();
        }
    }

    /**
     * Covers users who consented in an earlier session whose native record is missing. Any stored
     * value other than JS null, or the literal string "null", counts as consent.
     */
    private void syncPrivacyConsentFromWebView() {
        try {
            if (!SaiHuaTuoApp.isPrivacyAgreed(this)
                    && getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().evaluateJavascript(
                    "localStorage.getItem('saihuatuo_privacy_consent')",
                    value -> {
                        // localStorage.getItem returning null comes back as the four characters
                        // null, while a stored string comes back quoted, hence both comparisons.
                        if (value != null && !value.isEmpty()
                                && !value.equals("null") && !value.equals("\"null\"")) {
                            NativeLog.i(TAG, "[Privacy] 检测到历史同意记录，同步并初始化推送");
                            SaiHuaTuoApp.enablePushAfterConsent(getApplicationContext());
                        }
                    }
                );
            }
        } catch (Exception e) {
            NativeLog.w(TAG, "[Privacy] 同步历史同意状态失败: " + e.getMessage());
        }
    }

    private void setupEdgeToEdge() {
        try {
            Window window = getWindow();

            // Lets content draw under the status and navigation bars. The page then compensates
            // through the injected safe-area CSS variables instead of view padding.
            WindowCompat.setDecorFitsSystemWindows(window, false);

            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(Color.TRANSPARENT);

            // LIGHT_STATUS_BAR gives dark status-bar icons over the transparent bar. These legacy
            // flags are re-applied from onResume, onPause, focus changes and the visibility
            // listener because some systems reset them.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                // SHORT_EDGES lets content extend into a notch on the short edge.
                // getStatusBarHeightPx accounts for this by using the cutout's safe inset.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }

            window.getDecorView().setBackgroundColor(0xFFFFFBEB);

            NativeLog.d(TAG, "Edge-to-edge display configured successfully");
        } catch (Exception e) {
            NativeLog.w(TAG, "Failed to setup edge-to-edge display: " + e.getMessage());
        }
    }

    @SuppressWarnings("deprecation")
    private void setupLayoutProtection() {
        View decorView = getWindow().getDecorView();
        View contentView = findViewById(android.R.id.content);


        // Every layer between the decor view and the WebView is told not to fit system windows, so
        // none of them adds top padding for the status bar.
        decorView.setFitsSystemWindows(false);
        if (contentView != null) {
            contentView.setFitsSystemWindows(false);
        }

        if (decorView instanceof ViewGroup) {
            ViewGroup decorVG = (ViewGroup) decorView;
            if (decorVG.getChildCount() > 0) {
                View decorChild = decorVG.getChildAt(0);
                decorChild.setFitsSystemWindows(false);
            }
        }

        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                WebView webView = getBridge().getWebView();
                webView.setFitsSystemWindows(false);
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

                ViewParent webParent = webView.getParent();
                if (webParent instanceof View) {
                    ((View) webParent).setFitsSystemWindows(false);
                }
            }
        } catch (Exception e) { }


        // Keep top padding at zero whenever insets are applied
        if (contentView != null) {
            // Top padding is forced to 0 on every insets pass. Each pass also pushes the new
            // bottom inset to the page, which covers navigation-mode changes while running.
            ViewCompat.setOnApplyWindowInsetsListener(contentView, (view, windowInsets) -> {
                view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), view.getPaddingBottom());
                injectBottomSafeAreaFromInsets(windowInsets);
                return windowInsets;
            });
        }

        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                View webView = getBridge().getWebView();

                ViewCompat.setOnApplyWindowInsetsListener(webView, (view, windowInsets) -> {
                    view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), view.getPaddingBottom());
                    injectBottomSafeAreaFromInsets(windowInsets);
                    return windowInsets;
                });

                ViewParent webParent = webView.getParent();
                if (webParent instanceof View) {
                    // The WebView's parent only has its top padding reset; it does not inject the
                    // bottom value, because the two listeners above already do.
                    ViewCompat.setOnApplyWindowInsetsListener((View) webParent, (view, windowInsets) -> {
                        view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), view.getPaddingBottom());
                        return windowInsets;
                    });
                }
            }
        } catch (Exception e) {
            NativeLog.w(TAG, "WebView insets protection failed: " + e.getMessage());
        }

        // Asks the system to dispatch insets again so the listeners just installed run at least
        // once.
        ViewCompat.requestApplyInsets(decorView);


        // Cancel up to 3 consecutive frames while a stray top padding is being corrected
        decorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            private int consecutiveSkips = 0;

            @Override
            public boolean onPreDraw() {
                // Cancelling a frame makes the system lay out and retry it. The cap of 3
                // consecutive cancellations stops an endless loop if something keeps re-adding
                // padding, and the counter resets on the first frame that needed no fix.
                boolean needFix = correctAllPaddingTop();

                if (needFix) {
                    consecutiveSkips++;
                    if (consecutiveSkips <= 3) {
                        NativeLog.d(TAG, "OnPreDraw: padding anomaly corrected, cancelling frame #" + consecutiveSkips);
                        return false;
                    }
                    NativeLog.w(TAG, "OnPreDraw: max consecutive skips reached, allowing draw");
                } else {
                    consecutiveSkips = 0;
                }
                return true;
            }
        });

        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            // The listener fires on any system UI visibility change. Edge-to-edge is re-applied
            // only when LAYOUT_FULLSCREEN has been dropped.
            if ((visibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0) {
                NativeLog.d(TAG, "System UI flags reset detected (EMUI?), re-applying edge-to-edge");
                setupEdgeToEdge();
            }
        });

        NativeLog.d(TAG, "Layout protection configured (4-layer + OnPreDrawListener frame-level interception)");
    }

    /**
     * Clears non-zero top padding on the decor view, its first child, the content view, the
     * WebView and the WebView's parent. It returns true if at least one of them needed correcting;
     * any exception leaves the result as far as it had got.
     */
    private boolean correctAllPaddingTop() {
        boolean corrected = false;
        try {
            View decorView = getWindow().getDecorView();
            View contentView = findViewById(android.R.id.content);

            if (decorView.getPaddingTop() != 0) {
                decorView.setPadding(decorView.getPaddingLeft(), 0, decorView.getPaddingRight(), decorView.getPaddingBottom());
                corrected = true;
            }

            if (decorView instanceof ViewGroup) {
                ViewGroup decorVG = (ViewGroup) decorView;
                View decorChild = decorVG.getChildAt(0);
                if (decorChild != null && decorChild.getPaddingTop() != 0) {
                    decorChild.setPadding(decorChild.getPaddingLeft(), 0, decorChild.getPaddingRight(), decorChild.getPaddingBottom());
                    corrected = true;
                }
            }

            if (contentView != null && contentView.getPaddingTop() != 0) {
                contentView.setPadding(contentView.getPaddingLeft(), 0, contentView.getPaddingRight(), contentView.getPaddingBottom());
                corrected = true;
            }

            if (getBridge() != null && getBridge().getWebView() != null) {
                WebView webView = getBridge().getWebView();
                if (webView.getPaddingTop() != 0) {
                    webView.setPadding(webView.getPaddingLeft(), 0, webView.getPaddingRight(), webView.getPaddingBottom());
                    corrected = true;
                }
                ViewParent webParent = webView.getParent();
                if (webParent instanceof View) {
                    View webParentView = (View) webParent;
                    if (webParentView.getPaddingTop() != 0) {
                        webParentView.setPadding(webParentView.getPaddingLeft(), 0, webParentView.getPaddingRight(), webParentView.getPaddingBottom());
                        corrected = true;
                    }
                }
            }
        } catch (Exception ignored) {}
        return corrected;
    }

    /**
     * Takes the larger of the status_bar_height dimen and the cutout's safe top inset. Example: a
     * 72 px dimen and a 110 px notch give 110. Without a cutout or below API 28, the dimen alone
     * is used, or 0 if it is missing.
     */
    private int getStatusBarHeightPx() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int resourceHeight = resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
                if (insets != null) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout != null) {
                        int cutoutHeight = cutout.getSafeInsetTop();
                        return Math.max(resourceHeight, cutoutHeight);
                    }
                }
            } catch (Exception e) {
                NativeLog.w(TAG, "DisplayCutout API failed, using resource fallback: " + e.getMessage());
            }
        }

        return resourceHeight;
    }

    /**
     * Works down a fallback chain and returns the first positive value: compat navigation-bar
     * insets, platform insets on API 30+, then, for button navigation only, tappable-element and
     * mandatory-gesture insets, the real-versus-app display height difference, the
     * navigation_bar_height dimen, and finally 48 dp.
     */
    private int getNavigationBarHeightPx() {
        try {
            View decorView = getWindow().getDecorView();

            WindowInsetsCompat compatInsets = ViewCompat.getRootWindowInsets(decorView);
            if (compatInsets != null) {
                int navBarHeight = compatInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                if (navBarHeight > 0) {
                    return navBarHeight;
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsets insets = decorView.getRootWindowInsets();
                if (insets != null) {
                    int navBarHeight = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                    if (navBarHeight > 0) {
                        return navBarHeight;
                    }
                }
            }
            // Only button navigation (mode 0 or 1) reserves space below the content
            int navMode = getNavBarInteractionMode();
            if (navMode != 0 && navMode != 1) {
                NativeLog.d(TAG, "Nav mode=" + navMode + " (gesture/unknown) & navigationBars inset=0 -> 0px（不按手势热区留白）");
                return 0;
            }
            if (compatInsets != null) {
                try {
                    int h = compatInsets.getInsets(WindowInsetsCompat.Type.tappableElement()).bottom;
                    if (h > 0) return h;
                } catch (Throwable ignored) {}
                try {
                    int h = compatInsets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures()).bottom;
                    if (h > 0) return h;
                } catch (Throwable ignored) {}
            }
 
            DisplayMetrics realMetrics = new DisplayMetrics();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Subtracts the app's reported height and the status bar from the full display.
            // Example: 2400 real, 2232 app and 84 status bar give 84 px. A zero or negative result
            // falls through.
            int calcHeight = realMetrics.heightPixels - metrics.heightPixels - getStatusBarHeightPx();
            if (calcHeight > 0) {
                return calcHeight;
            }

            float density = getResources().getDisplayMetrics().density;
            int systemHeight = getSystemNavigationBarHeightPx();
            if (systemHeight <= 0) systemHeight = Math.round(48 * density);
            NativeLog.d(TAG, "Button nav & all insets 0, using system nav bar height: " + systemHeight + "px");
            return systemHeight;

        } catch (Exception e) {
            NativeLog.w(TAG, "Failed to get navigation bar height: " + e.getMessage());
        }

        return 0;
    }

    /**
     * Reads navigation_mode first. If it is unavailable, a vendor secure_gesture_navigation value
     * of 1 maps to 2 and 0 maps to 0, checked in the Global then System tables, then the
     * framework's config integer. -1 means every source failed.
     */
    private int getNavBarInteractionMode() {
        try {
            int mode = Settings.Secure.getInt(getContentResolver(),
                    "navigation_mode", -1);
            if (mode >= 0) return mode;
        } catch (Throwable ignored) {}
        try {
            int gesture = Settings.Global.getInt(getContentResolver(),
                    "secure_gesture_navigation", -1);
            if (gesture == 1) return 2;
            if (gesture == 0) return 0;
        } catch (Throwable ignored) {}
        try {
            int gesture = Settings.System.getInt(getContentResolver(),
                    "secure_gesture_navigation", -1);
            if (gesture == 1) return 2;
            if (gesture == 0) return 0;
        } catch (Throwable ignored) {}
        try {
            int res = getResources().getIdentifier("config_navBarInteractionMode", "integer", "android");
            if (res > 0) return getResources().getInteger(res);
        } catch (Throwable ignored) {}
        return -1;
    }

    private int getSystemNavigationBarHeightPx() {
        try {
            int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (id > 0) return getResources().getDimensionPixelSize(id);
        } catch (Throwable ignored) {}
        return 0;
    }

    private void injectBottomSafeAreaFromInsets(WindowInsetsCompat insets) {
        try {
            if (insets == null) return;
            // Insets delivered to the listeners take priority. Only when they report no navigation
            // bar under button navigation does it fall back to the full height chain, so a gesture
            // bar yields 0.
            int bottomPx = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            if (bottomPx <= 0) {
                int navMode = getNavBarInteractionMode();
                if (navMode == 0 || navMode == 1) {
                    bottomPx = getNavigationBarHeightPx();
                }
            }
            if (bottomPx < 0) bottomPx = 0;
            float density = getResources().getDisplayMetrics().density;
            // The dp cache feeds AndroidSafeArea.getSafeAreaBottom. Example: 126 px at density
            // 2.75 is 45.8, which rounds to 46 dp.
            cachedSafeAreaBottomDp = Math.round(bottomPx / density);
            if (getBridge() != null && getBridge().getWebView() != null) {
                // The script skips work when the value is unchanged and either it is 0 or the lock
                // style already exists. This avoids rewriting styles on every insets pass. It
                // converts with the page's own devicePixelRatio, using density only when that is
                // missing.
                String js = "(function() {" +
                    "  var _physBottom = " + bottomPx + ";" +
                    "  var _dpr = window.devicePixelRatio || " + density + ";" +
                    "  var _bpx = Math.round(_physBottom / _dpr);" +
                    "  if (window.__ANDROID_SAFE_AREA_BOTTOM__ === _bpx && (_bpx === 0 || document.getElementById('safe-area-bottom-lock'))) return;" +
                    "  window.__ANDROID_SAFE_AREA_BOTTOM__ = _bpx;" +
                    "  if (_bpx > 0) {" +
                    "    document.documentElement.style.setProperty('--safe-area-bottom', _bpx + 'px');" +
                    "    var sb = document.getElementById('safe-area-bottom-lock');" +
                    "    if (!sb) { sb = document.createElement('style'); sb.id = 'safe-area-bottom-lock'; document.head.appendChild(sb); }" +
                    "    sb.textContent = ':root { --safe-area-bottom: ' + _bpx + 'px !important; }';" +
                    "  } else {" +
                    "    document.documentElement.style.removeProperty('--safe-area-bottom');" +
                    "    var sb0 = document.getElementById('safe-area-bottom-lock');" +
                    "    if (sb0 && sb0.parentNode) sb0.parentNode.removeChild(sb0);" +
                    "  }" +
                    "})();";
                getBridge().getWebView().evaluateJavascript(js, null);
            }
        } catch (Exception e) {
            NativeLog.w(TAG, "injectBottomSafeAreaFromInsets failed: " + e.getMessage());
        }
    }

    /**
     * Written on the main thread and read by the AndroidSafeArea getters on the WebView bridge
     * thread, hence volatile.
     */
    private volatile int cachedSafeAreaTopDp = 0;
    private volatile int cachedSafeAreaBottomDp = 0;

    private void updateSafeAreaCache() {
        float density = getResources().getDisplayMetrics().density;
        cachedSafeAreaTopDp = Math.round(getStatusBarHeightPx() / density);
        cachedSafeAreaBottomDp = Math.round(getNavigationBarHeightPx() / density);
    }

    /**
     * Unlike the bottom-only injector, this sets the top variable too, but only when the status
     * bar height is positive. It always writes window.__ANDROID_SAFE_AREA_BOTTOM__, with no
     * unchanged-value short-circuit, and the !important style element keeps the values ahead of
     * page CSS.
     */
    private void injectSafeAreaToWebView() {
        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                float density = getResources().getDisplayMetrics().density;
                int statusBarPx = getStatusBarHeightPx();
                int statusBarDp = Math.round(statusBarPx / density);
                int navPx = getNavigationBarHeightPx();
                int navDp = Math.round(navPx / density);

                String js = "(function() {"
                    + (statusBarDp > 0 ?
                        "  window.__ANDROID_SAFE_AREA_TOP__ = " + statusBarDp + ";" +
                        "  document.documentElement.style.setProperty('--safe-area-top', '" + statusBarDp + "px');" +
                        "  var s = document.getElementById('safe-area-top-lock');" +
                        "  if (!s) { s = document.createElement('style'); s.id = 'safe-area-top-lock'; document.head.appendChild(s); }" +
                        "  s.textContent = ':root { --safe-area-top: " + statusBarDp + "px !important; }';"
                    : "") +
                    "  var _physBottom = " + navPx + ";" +
                    "  var _dpr = window.devicePixelRatio || " + density + ";" +
                    "  var _bpx = Math.round(_physBottom / _dpr);" +
                    "  window.__ANDROID_SAFE_AREA_BOTTOM__ = _bpx;" +
                    "  if (_bpx > 0) {" +
                    "    document.documentElement.style.setProperty('--safe-area-bottom', _bpx + 'px');" +
                    "    var sb = document.getElementById('safe-area-bottom-lock');" +
                    "    if (!sb) { sb = document.createElement('style'); sb.id = 'safe-area-bottom-lock'; document.head.appendChild(sb); }" +
                    "    sb.textContent = ':root { --safe-area-bottom: ' + _bpx + 'px !important; }';" +
                    "  } else {" +
                    "    document.documentElement.style.removeProperty('--safe-area-bottom');" +
                    "    var sb0 = document.getElementById('safe-area-bottom-lock');" +
                    "    if (sb0 && sb0.parentNode) sb0.parentNode.removeChild(sb0);" +
                    "  }" +
                    "  console.log('[Android Native] safe-area injected: top=" + statusBarDp + "px(css), bottomPhys=" + navPx + "px -> ' + _bpx + 'px(css), dpr=' + _dpr);" +
                    "})();";
                getBridge().getWebView().evaluateJavascript(js, null);
                NativeLog.d(TAG, "Safe area injected: top=" + statusBarDp + "px (physical:" + statusBarPx +
                    "), bottom physical=" + navPx + "px (css computed in JS via devicePixelRatio; density-estimate=" +
                    navDp + "px), density=" + density);
            }
        } catch (Exception e) {
            NativeLog.w(TAG, "Failed to inject safe area insets: " + e.getMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent() reflects the latest launch, for example the
        // notification that brought the task forward.
        setIntent(intent);
        handlePushNotificationIntent(intent);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        setupEdgeToEdge();
        updateSafeAreaCache();
        injectSafeAreaToWebView();

        // Only remote mode checks, and only after more than 60 s in the background. Example:
        // resuming 75 000 ms after onPause triggers checkRemoteVersion, while 30 000 ms does not.
        // The timestamp is cleared either way.
        if (isRemoteMode && backgroundTimestamp > 0) {
            long elapsed = SystemClock.elapsedRealtime() - backgroundTimestamp;
            if (elapsed > 60000) {
                NativeLog.d(TAG, "Back from background (" + (elapsed/1000) + "s), checking version");
                checkRemoteVersion();
            }
            backgroundTimestamp = 0;
        }
        if (apkUpdater != null) {
            // Gives the updater a chance to resume an install left pending, for example after
            // returning from the system's install-permission screen.
            apkUpdater.retryPendingInstall();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            setupEdgeToEdge();
        }
    }
    
    @Override
    public void onPause() {
        // The timestamp is taken before super.onPause so onResume can measure the full time away.
        backgroundTimestamp = SystemClock.elapsedRealtime();
        setupEdgeToEdge();
        super.onPause();
    }

    /**
     * Request codes used to recognise this activity's own permission and file-chooser results
     * among those the bridge also receives.
     */
    private static final int REQUEST_CODE_POST_NOTIFICATIONS = 1001;
    private static final int REQUEST_CODE_FILE_CHOOSER = 2001;
    private static final String NOTIFICATION_ASKED_KEY = "notification_permission_asked";

    /**
     * At most one pending WebView file request at a time. It must be answered exactly once, which
     * is why every path either calls it or replaces it after answering the previous one.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    private Uri cameraOutputUri;
    /**
     * Lowercase extensions with a leading dot; accept types are trimmed and lowercased before
     * lookup.
     */
    private static final Set<String> IMAGE_EXTS = new HashSet<>(
        Arrays.asList(".jpg", ".jpeg", ".png", ".webp", ".gif", ".bmp", ".heic", ".heif")
    );
    
    private void requestNotificationPermissionNative() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                NativeLog.d(TAG, "[Notification] POST_NOTIFICATIONS already granted");
                return;
            }
            
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // Set just before the first system prompt. Combined with
            // shouldShowRequestPermissionRationale, it tells "never asked" apart from "denied for
            // good", because both report no rationale.
            boolean hasAskedBefore = prefs.getBoolean(NOTIFICATION_ASKED_KEY, false);
            
            // Asked before and no rationale offered: the system will no longer show the prompt
            if (hasAskedBefore
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                NativeLog.d(TAG, "[Notification] POST_NOTIFICATIONS permanently denied, guiding to settings");
                new AlertDialog.Builder(this)
                    .setTitle("开启通知")
                    .setMessage("通知权限已被关闭，需要到系统设置里手动开启，才能收到考核提醒和消息通知。")
                    .setPositiveButton("去设置", (dialog, which) -> openNotificationSettings())
                    .setNegativeButton("暂不开启", null)
                    .setCancelable(true)
                    .show();
            } else {
                NativeLog.d(TAG, "[Notification] Requesting POST_NOTIFICATIONS permission (API 33+)");
                prefs.edit().putBoolean(NOTIFICATION_ASKED_KEY, true).apply();
                ActivityCompat.requestPermissions(this, 
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 
                        REQUEST_CODE_POST_NOTIFICATIONS);
            }
        } else {
            // Below API 33 there is no runtime permission to request, so a disabled app-level
            // switch can only be fixed in settings.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.areNotificationsEnabled()) {
                NativeLog.d(TAG, "[Notification] Notifications already enabled (API < 33)");
                return;
            } else {
                NativeLog.d(TAG, "[Notification] Notifications disabled (API < 33), showing enable dialog");
                new AlertDialog.Builder(this)
                    .setTitle("开启通知")
                    .setMessage("为了及时接收问诊评价等重要消息提醒，请开启通知权限。")
                    .setPositiveButton("去开启", (dialog, which) -> openNotificationSettings())
                    .setNegativeButton("暂不开启", null)
                    .setCancelable(true)
                    .show();
            }
        }
    }
    
    private void openNotificationSettings() {
        try {
            Intent intent = new Intent();
            // API 26+ has a public action and extra. Older systems use the string action with
            // package and uid extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            } else {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", getPackageName());
                intent.putExtra("app_uid", getApplicationInfo().uid);
            }
            startActivity(intent);
        } catch (Exception e) {
            NativeLog.w(TAG, "[Notification] Failed to open notification settings", e);
        }
    }

    private boolean acceptTypesAllowImage(String[] types) {
        if (types == null || types.length == 0) return true;
        for (String t : types) {
            if (t == null) continue;
            String v = t.trim().toLowerCase();
            if (v.isEmpty()) continue;
            if (v.equals("*/*")) return true;
            if (v.startsWith("image/")) continue;
            if (!IMAGE_EXTS.contains(v)) return false;
        }
        return true;
    }

    private Intent createCameraIntent() {
        try {
            Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // No camera app means no camera option, so the chooser offers the gallery only.
            if (cam.resolveActivity(getPackageManager()) == null) return null;
            File cacheDir = getExternalCacheDir();
            if (cacheDir == null) cacheDir = getCacheDir();
            File photo = new File(cacheDir, "camera_" + System.currentTimeMillis() + ".jpg");
            // The photo file is shared through the app's FileProvider authority with write
            // permission, so the camera app can write to it. cameraOutputUri remembers it for
            // onActivityResult.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
            cam.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            cam.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cameraOutputUri = uri;
            return cam;
        } catch (Exception e) {
            NativeLog.w(TAG, "[FileChooser] createCameraIntent failed: " + e.getMessage());
            cameraOutputUri = null;
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FILE_CHOOSER) {
            if (fileChooserCallback == null) return;
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                // ClipData wins over getData, so multi-select results return every item. A
                // successful result with no data is taken as a camera capture into
                // cameraOutputUri. Cancelling sends null.
                if (data != null && (data.getData() != null || data.getClipData() != null)) {
                    if (data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        results = new Uri[count];
                        for (int i = 0; i < count; i++) {
                            results[i] = data.getClipData().getItemAt(i).getUri();
                        }
                    } else {
                        results = new Uri[]{data.getData()};
                    }
                } else if (cameraOutputUri != null) {
                    results = new Uri[]{cameraOutputUri};
                }
            }
            // The callback and camera URI are cleared after answering, so a stale URI cannot be
            // returned for the next request.
            fileChooserCallback.onReceiveValue(results);
            fileChooserCallback = null;
            cameraOutputUri = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == REQUEST_CODE_POST_NOTIFICATIONS) {
            // An empty grantResults array, which happens when the request is interrupted, counts
            // as denied.
            boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            NativeLog.d(TAG, "[Notification] POST_NOTIFICATIONS result: " + (granted ? "GRANTED" : "DENIED"));
            
            try {
                if (getBridge() != null && getBridge().getWebView() != null) {
                    // The result reaches the page as a DOM CustomEvent whose detail.granted is a
                    // literal true or false.
                    String js = "window.dispatchEvent(new CustomEvent('android:notificationPermissionResult', { detail: { granted: " + granted + " } }));";
                    getBridge().getWebView().evaluateJavascript(js, null);
                }
            } catch (Exception e) {
                NativeLog.w(TAG, "[Notification] Failed to notify WebView of permission result", e);
            }
        }
    }
    
    /**
     * Reads server.url from the bundled Capacitor config. A missing file, missing server block or
     * empty URL all return null, which onCreate treats as local mode.
     */
    private String readServerURLFromConfig() {
        try {
            InputStream is = getAssets().open("capacitor.config.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            JSONObject config = new JSONObject(sb.toString());
            JSONObject server = config.optJSONObject("server");
            if (server != null) {
                String url = server.optString("url", null);
                if (url != null && !url.isEmpty()) return url;
            }
        } catch (Exception e) {
            NativeLog.w(TAG, "Failed to read capacitor.config.json: " + e.getMessage());
        }
        return null;
    }

    private void checkRemoteVersion() {
        if (remoteServerURL == null) return;
        new Thread(() -> {
            try {
                // Adds a slash only when one is missing, so ".../app" and ".../app/" both fetch
                // ".../app/version.json".
                String baseUrl = remoteServerURL.endsWith("/") ? remoteServerURL : remoteServerURL + "/";
                URL url = new URL(baseUrl + "version.json");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                } finally {
                    conn.disconnect();
                }

                JSONObject json = new JSONObject(sb.toString());
                String remoteVer = json.optString("v", "");
                // A missing or empty "v" field ends the check without touching the stored version.
                if (remoteVer.isEmpty()) return;

                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                String cachedVer = prefs.getString(VERSION_KEY, "");

                // The first successful check only records the version. A later different value is
                // saved before the reload is scheduled, so the next check sees it as unchanged.
                if (cachedVer.isEmpty()) {
                    NativeLog.d(TAG, "[VersionCheck] First install, saving version: " + remoteVer);
                    prefs.edit().putString(VERSION_KEY, remoteVer).apply();
                } else if (!remoteVer.equals(cachedVer)) {
                    NativeLog.d(TAG, "[VersionCheck] Version update (" + cachedVer + " -> " + remoteVer + "), will reload after privacy consent");
                    prefs.edit().putString(VERSION_KEY, remoteVer).commit();
                    runOnUiThread(() -> reloadIfPageStale(remoteVer, 0));
                } else {
                    NativeLog.d(TAG, "[VersionCheck] Version unchanged (" + remoteVer + "), using cache");
                }
            } catch (Exception e) {
                NativeLog.w(TAG, "[VersionCheck] Failed to fetch version.json: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Asks the running page for its own version once the document is complete. It retries every 1
     * s for 10 more tries, then treats the version as "". Since remoteVer is non-empty, that still
     * leads to a reload.
     */
    private void reloadIfPageStale(String remoteVer, int attempt) {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        getBridge().getWebView().evaluateJavascript(
            "document.readyState === 'complete' ? (window.__SHT_WEB_VERSION__ || '') : null",
            value -> {
                boolean unknown = value == null || "null".equals(value);
                if (unknown && attempt < 10) {
                    new Handler(Looper.getMainLooper()).postDelayed(
                        () -> reloadIfPageStale(remoteVer, attempt + 1), 1000);
                    return;
                }
                // The returned value is JSON text, so the surrounding quotes are stripped before
                // comparing with the fetched version.
                String currentVer = unknown ? "" : value.replace("\"", "");
                if (currentVer.equals(remoteVer)) {
                    NativeLog.d(TAG, "[VersionCheck] Page already running " + remoteVer + ", no reload");
                    return;
                }
                reloadWhenPrivacyConsented(0);
            }
        );
    }

    /**
     * Holds the reload until the page has stored privacy consent, checking every 2 s. After
     * attempt 30, about 60 s in all, it reloads regardless. It stops silently if the WebView is
     * gone.
     */
    private void reloadWhenPrivacyConsented(int attempt) {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        if (attempt > 30) {
            NativeLog.w(TAG, "[VersionCheck] Privacy consent timeout, reloading anyway");
            doReloadWebView();
            return;
        }
        getBridge().getWebView().evaluateJavascript("localStorage.getItem('saihuatuo_privacy_consent')", result -> {
            if (result != null && !result.equals("null") && !result.equals("\"null\"") && !result.isEmpty()) {
                NativeLog.d(TAG, "[VersionCheck] Privacy consented, reloading now");
                doReloadWebView();
            } else {
                NativeLog.d(TAG, "[VersionCheck] Privacy not consented yet, retry #" + (attempt + 1));
                new Handler(Looper.getMainLooper()).postDelayed(() -> reloadWhenPrivacyConsented(attempt + 1), 2000);
            }
        });
    }

    private void doReloadWebView() {
        // The actual reload is handed to PangleAdManager.runAfterColdStartSplash with 9000 as its
        // second argument rather than run directly.
        PangleAdManager.runAfterColdStartSplash(this::doReloadWebViewNow, 9000);
    }

    private void doReloadWebViewNow() {
        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                // Clearing the cache before reload makes the WebView fetch the new web build
                // instead of serving stale cached files.
                getBridge().getWebView().clearCache(true);
                getBridge().getWebView().reload();
                NativeLog.d(TAG, "[VersionCheck] Cache cleared and page reloaded");
            }
        } catch (Exception e) {
            NativeLog.w(TAG, "[VersionCheck] Failed to clear cache: " + e.getMessage());
        }
    }

    boolean handleShowFileChooser(ValueCallback<Uri[]> filePathCallback,
                                  WebChromeClient.FileChooserParams params) {
        String[] accepts = (params != null) ? params.getAcceptTypes() : null;
        if (!acceptTypesAllowImage(accepts)) {
            return false;
        }
        // A request still waiting is answered with null first, so the earlier page call completes
        // as cancelled instead of hanging.
        if (fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(null);
            fileChooserCallback = null;
        }
        fileChooserCallback = filePathCallback;
        cameraOutputUri = null;

        // Multi-select applies only to the gallery intent; the camera always yields a single
        // photo.
        boolean multiple = params != null && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        Intent cameraIntent = createCameraIntent();

        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType("image/*");
        if (multiple) {
            contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // The camera intent is added as an extra initial choice, so one chooser offers both the
        // gallery and the camera.
        Intent chooserIntent = Intent.createChooser(contentIntent, "选择图片");
        if (cameraIntent != null) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        }
        try {
            startActivityForResult(chooserIntent, REQUEST_CODE_FILE_CHOOSER);
            return true;
        } catch (Exception e) {
            NativeLog.w(TAG, "[FileChooser] startActivityForResult failed: " + e.getMessage());
            // If the chooser cannot start, the callback is answered here and false is returned.
            // The WebChromeClient then falls back to super.onShowFileChooser, which receives the
            // same callback.
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = null;
            }
            cameraOutputUri = null;
            return false;
        }
    }

    /**
     * Builds either {"token":...} or {"error":...,"code":...}; an empty token counts as failure,
     * with a default message when error is null. Delivery is posted to the UI thread because the
     * SDK callbacks may arrive off it.
     */
    private void postJverifyResult(final String callbackId, final String token, final String error, final int code) {
        try {
            JSONObject jo = new JSONObject();
            if (token != null && !token.isEmpty()) {
                jo.put("token", token);
            } else {
                jo.put("error", error != null ? error : "本机号码认证失败");
                jo.put("code", code);
            }
            final String payload = jo.toString();
            runOnUiThread(() -> {
                try {
                    if (getBridge() != null && getBridge().getWebView() != null) {
                        String js = "window.__jverifyCallback && window.__jverifyCallback("
                                + JSONObject.quote(callbackId) + ","
                                + JSONObject.quote(payload) + ")";
                        getBridge().getWebView().evaluateJavascript(js, null);
                    }
                } catch (Exception e) {
                    NativeLog.w(TAG, "[JVerification] callback failed: " + e.getMessage());
                }
            });
        } catch (JSONException e) {
            NativeLog.w(TAG, "[JVerification] build result failed: " + e.getMessage());
        }
    }
}
