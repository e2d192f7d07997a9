/*
 * Wraps a phone-number verification SDK entirely through reflection, so the app still runs when
 * the SDK classes are absent; in that case every entry point returns early or reports
 * "unavailable". init starts asynchronous SDK initialisation once per attempt, guarded by
 * sInitInvoked. A successful init callback sets sInitCallbackOk and triggers a number prefetch,
 * and a failed one releases the guard after a backoff. loginAuth waits on the main thread until
 * the SDK is ready or a timeout passes, then startLoginAuth applies the bottom-sheet UI config and
 * opens the auth page with a proxied listener. A per-request AtomicBoolean lets the caller's
 * TokenCallback receive at most one result, whether it comes from the SDK, the close button, the
 * switch link or a reflection failure.
 */
package com.cyvelia.saihuatuo;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 极光号码认证（JVerification）轻量封装，全部走反射。
 *
 * SDK 未集成时整体降级为“不可用”，不影响应用运行。
 *
 * 调用方：
 *  - login：带「其他手机号登录」切换入口；
 *  - verify：只做本机号校验，不提供切换分支。
 */
public final class JVerificationManager {

    private static final String TAG = "JVerification";
    /**
     * SDK types are named only as strings and resolved with Class.forName, so nothing here links
     * against the SDK at compile time.
     */
    private static final String IFACE = "cn.jiguang.verifysdk.api.JVerificationInterface";
    private static final String PRELOGIN_LISTENER = "cn.jiguang.verifysdk.api.PreLoginListener";
    private static final String VERIFY_LISTENER = "cn.jiguang.verifysdk.api.VerifyListener";
    private static final String REQUEST_CALLBACK = "cn.jiguang.verifysdk.api.RequestCallback";
    private static final String UI_CLICK_CALLBACK = "cn.jiguang.verifysdk.api.JVerifyUIClickCallback";

    /**
     * applyUIConfig only tests for SCENE_VERIFY, so any other scene value, including null, gets
     * the login texts and the switch link.
     */
    public static final String SCENE_LOGIN = "login";
    public static final String SCENE_VERIFY = "verify";

    /** 用户点「其他手机号登录」后的合成错误码。 */
    public static final int CODE_SWITCH_LOGIN = -1001;

    /** 隐私政策 / 服务条款 URL。 */
    private static final String PRIVACY_URL = "https://landing.app.example/privacy.html?embed=1";
    private static final String TERMS_URL = "https://landing.app.example/terms.html?embed=1";

    /**
     * awaitReady re-checks every READY_POLL_MS until READY_TIMEOUT_MS has passed, which is at most
     * about 8000 / 100 = 80 polls.
     */
    private static final long READY_TIMEOUT_MS = 8000L;
    private static final long READY_POLL_MS = 100L;

    /** init 失败后允许再次初始化前的等待时间。 */
    private static final long INIT_RETRY_BACKOFF_MS = 2000L;

    /** SDK init 回调的成功码。 */
    private static final int INIT_SUCCESS_CODE = 8000;

    // 底部弹层布局（单位 dp）
    private static final int SHEET_HEIGHT = 380;
    /**
     * Vertical order inside the 380 dp sheet: title 24, subtitle 56, number 104, login button 150
     * to 198 (150 + 48), switch link 210, privacy row 266, slogan 316.
     */
    private static final int SIDE_PADDING = 24;
    private static final int TITLE_TOP = 24;
    private static final int SUBTITLE_TOP = 56;
    private static final int NUMBER_TOP = 104;
    private static final int LOGIN_BTN_TOP = 150;
    private static final int LOGIN_BTN_HEIGHT = 48;
    private static final int SWITCH_BTN_TOP = 210;
    private static final int PRIVACY_TOP = 266;
    private static final int SLOGAN_TOP = 316;

    /**
     * Set while an init attempt is pending or has succeeded, so concurrent callers do not start a
     * second init. Only the delayed runnables in init clear it, and only after a failure.
     */
    private static final AtomicBoolean sInitInvoked = new AtomicBoolean(false);
    /** SDK init 回调返回成功码后置 true（见 {@link #init}）。 */
    private static volatile boolean sInitCallbackOk = false;
    /**
     * Main-looper handler, so the retry backoff and the readiness polling both run on the UI
     * thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private JVerificationManager() {}

    /**
     * Receives either onToken or onError. Within one startLoginAuth request the shared done flag
     * allows only the first of these to be delivered.
     */
    public interface TokenCallback {
        void onToken(String loginToken);

        /** CODE_SWITCH_LOGIN 表示用户选了其他手机号登录（非失败） */
        void onError(int code, String message);
    }

    /**
     * Probes the class on every call. Any Throwable, such as a missing class or a linkage error,
     * counts as unavailable, and every public entry point checks this first.
     */
    public static boolean isAvailable() {
        try {
            Class.forName(IFACE);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 异步初始化本机号码认证 SDK（幂等）。隐私未同意时跳过，调用方在隐私同意后再初始化。
     * 回调非成功码或调用异常时，延迟把 sInitInvoked 重置为 false，以便下次入口重新初始化。
     */
    public static void init(final Context context) {
        if (!isAvailable() || context == null) return;
        // The privacy check comes before the guard, so a skipped call does not consume
        // sInitInvoked and a later call made after consent can still initialise.
        if (!SaiHuaTuoApp.isPrivacyAgreed(context)) {
            NativeLog.i(TAG, "隐私未同意，跳过 JVerification 初始化");
            return;
        }
        // Only the caller that flips false to true proceeds. Others return immediately, even while
        // the first attempt is still waiting for its callback.
        if (!sInitInvoked.compareAndSet(false, true)) return;
        // The application context is what the SDK and the proxies below keep, rather than whatever
        // context the caller passed.
        final Context appCtx = context.getApplicationContext();
        try {
            Class<?> jv = Class.forName(IFACE);
            try {
                // SDK debug mode follows the app's FLAG_DEBUGGABLE bit.
                boolean isDebug = (context.getApplicationInfo().flags
                        & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                jv.getMethod("setDebugMode", boolean.class).invoke(null, isDebug);
            } catch (Throwable ignored) {
                // 旧版本 SDK 不支持时忽略
            }
            // JCollectionAuth 通过反射调，避免编译期依赖
            try {
                Class<?> collectionAuth = Class.forName("cn.jiguang.api.utils.JCollectionAuth");
                collectionAuth.getMethod("setAuth", Context.class, boolean.class)
                        .invoke(null, appCtx, true);
            } catch (Throwable t) {
                // This failure is only logged, and initialisation continues.
                NativeLog.w(TAG, "JCollectionAuth.setAuth failed: " + t.getMessage());
            }
            // Unlike the optional calls around it, this one is not wrapped, so if it throws, the
            // outer catch schedules the guard reset.
            jv.getMethod("setAuth", Context.class, boolean.class).invoke(null, appCtx, true);
            try {
                Object jcoreAuth = jv.getMethod("isAuthByJcore", Context.class).invoke(null, appCtx);
                NativeLog.i(TAG, "isAuthByJcore=" + jcoreAuth);
            } catch (Throwable ignored) {
                // SDK 不支持时忽略
            }
            Class<?> rc = Class.forName(REQUEST_CALLBACK);
            // The proxy handles only onResult with at least two arguments (code, description).
            // Every other method invoked on it returns null.
            Object callback = Proxy.newProxyInstance(rc.getClassLoader(), new Class<?>[]{rc},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] a) {
                            if ("onResult".equals(method.getName()) && a != null && a.length >= 2) {
                                // toInt accepts a Number or a numeric string and yields -1
                                // otherwise, so an unexpected code type is treated as failure.
                                int code = toInt(a[0]);
                                NativeLog.i(TAG, "init onResult: code=" + code + ", desc=" + a[1]);
                                // On success the guard stays set, so later init calls return at
                                // the guard check, and the number prefetch starts straight away.
                                if (code == INIT_SUCCESS_CODE) {
                                    sInitCallbackOk = true;
                                    prefetchNow(appCtx);
                                } else {
                                    // 失败后延迟放开，允许下次入口重新初始化
                                    sMainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sInitInvoked.set(false);
                                        }
                                    }, INIT_RETRY_BACKOFF_MS);
                                }
                            }
                            return null;
                        }
                    });
            // Returns before the SDK reports. The outcome arrives only through the proxy callback
            // above.
            jv.getMethod("init", Context.class, rc).invoke(null, appCtx, callback);
            NativeLog.i(TAG, "JVerification SDK init invoked (async, waiting for config)");
        } catch (Throwable t) {
            // init 直接抛错也走同一条延迟重试路径
            sMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sInitInvoked.set(false);
                }
            }, INIT_RETRY_BACKOFF_MS);
            NativeLog.w(TAG, "JVerification init failed: " + t.getMessage());
        }
    }

    /**
     * SDK 是否已就绪：优先调 {@code JVerificationInterface.isInitSuccess()}（反射），
     * 反射失败或返回值不是 Boolean 时回退到 {@link #sInitCallbackOk}。
     */
    public static boolean isReady() {
        if (!isAvailable()) return false;
        try {
            Class<?> iface = Class.forName(IFACE);
            // When the SDK answers with a Boolean, that answer wins, even false while
            // sInitCallbackOk is true.
            Object v = iface.getMethod("isInitSuccess").invoke(null);
            if (v instanceof Boolean) return (Boolean) v;
        } catch (Throwable ignored) {
            // SDK 版本不支持时回退
        }
        // Reached when the method is missing, throws, or returns a non-Boolean.
        return sInitCallbackOk;
    }

    /** 等待 SDK 就绪后执行，超时仍执行（由 SDK 返回具体错误码） */
    private static void awaitReady(final Context context, final Runnable onReady) {
        // The fast path runs onReady synchronously on the caller's thread. Otherwise onReady runs
        // later on the main thread.
        if (isReady()) {
            onReady.run();
            return;
        }
        // init may do nothing, for example before privacy consent or while the guard is set. In
        // that case polling waits out the full 8 s and then proceeds anyway.
        init(context);
        // uptimeMillis is used for the deadline, so wall-clock changes do not shorten or extend
        // the wait.
        final long deadline = SystemClock.uptimeMillis() + READY_TIMEOUT_MS;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isReady()) {
                    NativeLog.i(TAG, "SDK ready, proceeding");
                    onReady.run();
                } else if (SystemClock.uptimeMillis() >= deadline) {
                    NativeLog.w(TAG, "等待 SDK 就绪超时，仍继续（由 SDK 回具体错误码）");
                    onReady.run();
                } else {
                    // The same runnable is reposted, so a single chain of polls runs until ready
                    // or past the deadline.
                    sMainHandler.postDelayed(this, READY_POLL_MS);
                }
            }
        });
    }

    /**
     * 异步预拉号码，避免弹窗时才请求；SDK 未就绪时只触发初始化。
     */
    public static void prefetch(Context context) {
        if (!isAvailable() || context == null) return;
        // When the SDK is not ready this only starts init. A successful init callback calls
        // prefetchNow itself, so the prefetch still happens once init completes.
        if (!isReady()) {
            init(context);
            return;
        }
        prefetchNow(context);
    }

    /**
     * Skips the readiness check. The init success callback calls it directly, at the point where
     * readiness is already known.
     */
    private static void prefetchNow(Context context) {
        if (!isAvailable() || context == null) return;
        try {
            Class<?> iface = Class.forName(IFACE);
            Class<?> pl = Class.forName(PRELOGIN_LISTENER);
            // The listener only logs the result. Whether a usable cache exists is read separately
            // through isPrefetched.
            Object listener = Proxy.newProxyInstance(pl.getClassLoader(), new Class<?>[]{pl},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] a) {
                            if ("onResult".equals(method.getName()) && a != null && a.length >= 2) {
                                NativeLog.i(TAG, "preLogin onResult: code=" + a[0] + ", desc=" + a[1]);
                            }
                            return null;
                        }
                    });
            iface.getMethod("preLogin", Context.class, int.class, pl).invoke(null, context.getApplicationContext(), 5000, listener);
        } catch (Throwable t) {
            NativeLog.w(TAG, "preLogin failed: " + t.getMessage());
        }
    }

    /** 预拉号码缓存是否可用 */
    public static boolean isPrefetched(Context context) {
        if (!isAvailable() || context == null) return false;
        try {
            Class<?> iface = Class.forName(IFACE);
            Object v = iface.getMethod("isValidePreloginCache", Context.class).invoke(null, context.getApplicationContext());
            // Only a Boolean true counts. Null, another type or any reflection error gives false.
            return v instanceof Boolean && (boolean) v;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 当前网络是否具备拉起本机号码认证的环境 */
    public static boolean checkVerifyEnable(Context context) {
        if (!isAvailable() || context == null) return false;
        // Calling this can start initialisation as a side effect, subject to the same privacy gate
        // and guard as init.
        init(context);
        try {
            Class<?> iface = Class.forName(IFACE);
            Object v = iface.getMethod("checkVerifyEnable", Context.class).invoke(null, context.getApplicationContext());
            return v instanceof Boolean && (boolean) v;
        } catch (Throwable t) {
            NativeLog.w(TAG, "checkVerifyEnable failed: " + t.getMessage());
            return false;
        }
    }

    /**
     * 配置本机号码认证页 UI：底部半屏弹层，隐藏导航栏与 logo，
     * 自定义标题 / 副标题 / 关闭按钮，login 场景额外加「其他手机号登录」。
     */
    private static void applyUIConfig(final Context context, String scene,
            final Runnable onSwitchLogin, final Runnable onCancel) {
        final boolean isVerify = SCENE_VERIFY.equals(scene);
        try {
            Class<?> builderCls = Class.forName("cn.jiguang.verifysdk.api.JVerifyUIConfig$Builder");
            Class<?> configCls = Class.forName("cn.jiguang.verifysdk.api.JVerifyUIConfig");
            // Each setter goes through invokeBuilder, so a setter the installed SDK lacks is
            // skipped and the rest still apply. Only a failure in class lookup, the constructor,
            // build or setCustomUIWithConfig abandons the whole config; it is logged, and
            // loginAuth continues without it.
            Object b = builderCls.getConstructor().newInstance();

            // ------- 色板 -------
            int textPrimary = Color.parseColor("#171E27");
            int textSecondary = Color.parseColor("#6E7A8A");
            int textMuted = Color.parseColor("#9CA7B7");
            int accent = Color.parseColor("#3B78E7");
            int navBg = Color.parseColor("#0F172A");

            // ------- 容器：满宽、固定高度的底部弹层 -------
            final int screenDpW = pxToDp(context, context.getResources().getDisplayMetrics().widthPixels);
            invokeBuilder(b, "setDialogTheme",
                    new Class<?>[]{int.class, int.class, int.class, int.class, boolean.class},
                    screenDpW, SHEET_HEIGHT, 0, 0, true);
            invokeBuilder(b, "setAuthBGImgPath", new Class<?>[]{String.class}, "jverify_sheet_bg");
            invokeBuilder(b, "setNavHidden", new Class<?>[]{boolean.class}, true);
            invokeBuilder(b, "setLogoHidden", new Class<?>[]{boolean.class}, true);
            invokeBuilder(b, "setStatusBarTransparent", new Class<?>[]{boolean.class}, true);
            invokeBuilder(b, "setStatusBarDarkMode", new Class<?>[]{boolean.class}, false);

            // ------- 号码行 -------
            invokeBuilder(b, "setNumFieldOffsetY", new Class<?>[]{int.class}, NUMBER_TOP);
            invokeBuilder(b, "setNumberColor", new Class<?>[]{int.class}, textPrimary);
            // getMethod matches declared parameter types exactly, so each Class array must mirror
            // the SDK signature. This setter is looked up with Number while the others use int,
            // and Method.invoke unboxes Integer arguments for int parameters.
            invokeBuilder(b, "setNumberSize", new Class<?>[]{Number.class}, 24);
            invokeBuilder(b, "setNumberTextBold", new Class<?>[]{boolean.class}, true);

            // ------- 登录按钮 -------
            invokeBuilder(b, "setLogBtnText", new Class<?>[]{String.class},
                    isVerify ? "本机号码一键认证" : "本机号码一键登录");
            invokeBuilder(b, "setLogBtnTextColor", new Class<?>[]{int.class}, 0xFFFFFFFF);
            invokeBuilder(b, "setLogBtnTextSize", new Class<?>[]{int.class}, 16);
            invokeBuilder(b, "setLogBtnTextBold", new Class<?>[]{boolean.class}, true);
            invokeBuilder(b, "setLogBtnImgPath", new Class<?>[]{String.class}, "jverify_login_btn");
            invokeBuilder(b, "setLogBtnOffsetY", new Class<?>[]{int.class}, LOGIN_BTN_TOP);
            invokeBuilder(b, "setLogBtnWidth", new Class<?>[]{int.class}, screenDpW - SIDE_PADDING * 2);
            invokeBuilder(b, "setLogBtnHeight", new Class<?>[]{int.class}, LOGIN_BTN_HEIGHT);

            // ------- 隐私行 -------
            invokeBuilder(b, "setPrivacyState", new Class<?>[]{boolean.class}, false);
            invokeBuilder(b, "setCheckedImgPath", new Class<?>[]{String.class}, "jverify_checkbox_checked");
            invokeBuilder(b, "setUncheckedImgPath", new Class<?>[]{String.class}, "jverify_checkbox_unchecked");
            invokeBuilder(b, "setPrivacyCheckboxInCenter", new Class<?>[]{boolean.class}, true);
            invokeBuilder(b, "setPrivacyCheckboxSize", new Class<?>[]{int.class}, 16);
            invokeBuilder(b, "setAppPrivacyColor", new Class<?>[]{int.class, int.class},
                    textSecondary, accent);
            invokeBuilder(b, "setPrivacyTextSize", new Class<?>[]{int.class}, 12);
            invokeBuilder(b, "setPrivacyTopOffsetY", new Class<?>[]{int.class}, PRIVACY_TOP);
            invokeBuilder(b, "setPrivacyMarginL", new Class<?>[]{int.class}, SIDE_PADDING);
            invokeBuilder(b, "setPrivacyMarginR", new Class<?>[]{int.class}, SIDE_PADDING);
            invokeBuilder(b, "setPrivacyText", new Class<?>[]{String.class, String.class}, "我已阅读并同意",
                    isVerify ? "并使用本机号码认证" : "并使用本机号码登录");
            invokeBuilder(b, "setAppPrivacyOne", new Class<?>[]{String.class, String.class},
                    "《赛华佗隐私政策》", PRIVACY_URL);
            invokeBuilder(b, "setAppPrivacyTwo", new Class<?>[]{String.class, String.class},
                    "《赛华佗服务条款》", TERMS_URL);

            // ------- 协议二级页 -------
            invokeBuilder(b, "setPrivacyNavColor", new Class<?>[]{int.class}, navBg);
            invokeBuilder(b, "setPrivacyNavTitleTextColor", new Class<?>[]{int.class}, 0xFFFFFFFF);
            invokeBuilder(b, "setPrivacyNavTitleTextSize", new Class<?>[]{int.class}, 17);
            invokeBuilder(b, "setPrivacyNavTitleTextBold", new Class<?>[]{boolean.class}, true);
            invokeBuilder(b, "setPrivacyNavReturnBtnPath", new Class<?>[]{String.class}, "jverify_nav_back");
            invokeBuilder(b, "setPrivacyStatusBarColorWithNav", new Class<?>[]{boolean.class}, true);
            invokeBuilder(b, "setPrivacyStatusBarTransparent", new Class<?>[]{boolean.class}, false);
            invokeBuilder(b, "setPrivacyStatusBarHidden", new Class<?>[]{boolean.class}, false);
            invokeBuilder(b, "setPrivacyStatusBarDarkMode", new Class<?>[]{boolean.class}, false);
            invokeBuilder(b, "setPrivacyVirtualButtonTransparent", new Class<?>[]{boolean.class}, false);
            invokeBuilder(b, "setPrivacyVirtualButtonColor", new Class<?>[]{int.class}, navBg);
            invokeBuilder(b, "setAppPrivacyNavTitle1", new Class<?>[]{String.class}, "隐私政策");
            invokeBuilder(b, "setAppPrivacyNavTitle2", new Class<?>[]{String.class}, "服务条款");

            // ------- Slogan -------
            invokeBuilder(b, "setSloganOffsetY", new Class<?>[]{int.class}, SLOGAN_TOP);
            invokeBuilder(b, "setSloganTextColor", new Class<?>[]{int.class}, textMuted);
            invokeBuilder(b, "setSloganTextSize", new Class<?>[]{int.class}, 11);

            // ------- 自定义视图：主标题 / 副文案 / 关闭 / 切换 -------
            addCustomText(context, b, isVerify ? "号码认证" : "登录赛华佗", 20, textPrimary, true, TITLE_TOP, false);
            addCustomText(context, b,
                    isVerify ? "校验本机号码是否与账号一致" : "未注册的手机号将自动创建账号",
                    13, textSecondary, false, SUBTITLE_TOP, false);
            // The close mark sits 8 dp from the top, aligned right, and runs onCancel when tapped.
            addTapView(context, b, "✕", 18, textMuted, 8, android.view.Gravity.END, onCancel);
            // The switch link exists only outside the verify scene, so CODE_SWITCH_LOGIN can reach
            // the callback only in login flows.
            if (!isVerify) {
                addTapView(context, b, "其他手机号登录", 14, textSecondary, SWITCH_BTN_TOP,
                        android.view.Gravity.CENTER_HORIZONTAL, onSwitchLogin);
            }

            // The built config is handed to the SDK through a static call rather than passed to
            // loginAuth, so it must be set before the page is opened.
            Object config = builderCls.getMethod("build").invoke(b);
            Class<?> sdk = Class.forName(IFACE);
            sdk.getMethod("setCustomUIWithConfig", configCls).invoke(null, config);
            NativeLog.i(TAG, "JVerification UI config applied (bottom sheet)");
        } catch (Throwable t) {
            NativeLog.w(TAG, "applyUIConfig failed: " + t.getMessage());
        }
    }

    /**
     * 在弹层内容区添加不可点击的文本。topDp 为距弹层内容区顶部的距离；
     * centerH 为 true 时水平居中，否则左边距 24dp。
     */
    private static void addCustomText(Context context, Object b, String text, int sizeSp,
                                      int color, boolean bold, int topDp, boolean centerH) {
        try {
            TextView tv = new TextView(context);
            tv.setText(text);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            tv.setTextColor(color);
            // Bold is simulated on the Paint rather than through a bold typeface.
            if (bold) tv.getPaint().setFakeBoldText(true);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (centerH) lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            else lp.leftMargin = dp(context, SIDE_PADDING);
            lp.topMargin = dp(context, topDp);
            tv.setLayoutParams(lp);

            // Added with false and a null callback, matching the non-clickable text described
            // above. A failure drops only this view.
            invokeBuilder(b, "addCustomView",
                    new Class<?>[]{View.class, boolean.class, Class.forName(UI_CLICK_CALLBACK)},
                    tv, false, null);
        } catch (Throwable t) {
            NativeLog.w(TAG, "addCustomText failed: " + t.getMessage());
        }
    }

    /**
     * 添加可点击文本（关闭 ✕ / 「其他手机号登录」），点击时执行 onTap。
     * gravityFlag 为 END 时靠右，否则水平居中；高度固定 44dp 保证触控区域。
     */
    private static void addTapView(Context context, Object b, String text, int sizeSp, int color,
                                   int topDp, int gravityFlag, final Runnable onTap) {
        try {
            final Class<?> cbCls = Class.forName(UI_CLICK_CALLBACK);
            TextView tv = new TextView(context);
            tv.setText(text);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            tv.setTextColor(color);
            tv.setGravity(android.view.Gravity.CENTER);
            // A fixed 44 dp height with 16 dp side padding enlarges the touch area around short
            // labels such as ✕.
            tv.setHeight(dp(context, 44));
            tv.setPadding(dp(context, 16), 0, dp(context, 16), 0);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Only exactly END aligns right; END combined with other flags falls through to
            // centering.
            if (gravityFlag == android.view.Gravity.END) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.rightMargin = dp(context, 8);
            } else {
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            lp.topMargin = dp(context, topDp);
            tv.setLayoutParams(lp);

            // The proxy forwards only onClicked to onTap, on whatever thread the SDK calls it.
            // Other methods return null.
            Object proxyCallback = Proxy.newProxyInstance(cbCls.getClassLoader(), new Class<?>[]{cbCls},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if ("onClicked".equals(method.getName()) && onTap != null) {
                                onTap.run();
                            }
                            return null;
                        }
                    });
            invokeBuilder(b, "addCustomView", new Class<?>[]{View.class, boolean.class, cbCls},
                    tv, true, proxyCallback);
        } catch (Throwable t) {
            NativeLog.w(TAG, "addTapView failed: " + t.getMessage());
        }
    }

    private static int dp(Context context, int v) {
        // Rounds dp to pixels. Example: 24 dp at density 2.75 is 66 px.
        return Math.round(v * context.getResources().getDisplayMetrics().density);
    }

    /** px → dp */
    private static int pxToDp(Context context, int px) {
        // Inverse of dp. Example: 1080 px at density 2.625 is 411.43, rounded to 411 dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /** 反射调 builder 的 setter，失败时静默忽略。 */
    private static void invokeBuilder(Object b, String name, Class<?>[] paramTypes, Object... args) {
        try {
            // getMethod searches public methods, inherited ones included, with exact parameter
            // types. Lookup errors and exceptions thrown by the setter itself are both swallowed.
            Method m = b.getClass().getMethod(name, paramTypes);
            m.invoke(b, args);
        } catch (Throwable t) {
            // SDK 版本不支持该方法时忽略
        }
    }

    /** 以 SCENE_LOGIN 拉起本机号码认证页。 */
    public static void loginAuth(Context context, TokenCallback callback) {
        // Defaults to the login scene, which includes the switch link.
        loginAuth(context, SCENE_LOGIN, callback);
    }

    /**
     * 拉起本机号码认证页。
     * @param scene SCENE_LOGIN（带切换分支）或 SCENE_VERIFY（只验证）
     */
    public static void loginAuth(final Context context, final String scene, final TokenCallback cb) {
        // With no callback there is nobody to report to, so the page is not opened at all.
        if (cb == null) return;
        if (!isAvailable() || context == null) {
            // The same -1 code is used for the reflection failure inside startLoginAuth.
            cb.onError(-1, "本机号码认证不可用");
            return;
        }
        // startLoginAuth may therefore run synchronously here, or later on the main thread after
        // polling.
        awaitReady(context, new Runnable() {
            @Override
            public void run() {
                startLoginAuth(context, scene, cb);
            }
        });
    }

    private static void startLoginAuth(final Context context, String scene, final TokenCallback cb) {
        // One flag per request, shared by the switch link, the close mark, the SDK listener and
        // the catch block; the first to flip it reports, and the rest are silent.
        final AtomicBoolean done = new AtomicBoolean(false);
        applyUIConfig(context, scene, new Runnable() {
            @Override
            public void run() {
                // After the switch link reports, a later SDK onResult for the same page is dropped
                // by the done check in the listener.
                if (done.compareAndSet(false, true)) cb.onError(CODE_SWITCH_LOGIN, "switch_login");
                prefetch(context);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The close mark reports 6002 with its own message rather than going through
                // friendlyError.
                if (done.compareAndSet(false, true)) cb.onError(6002, "用户取消");
                prefetch(context);
            }
        });
        try {
            Class<?> sdk = Class.forName(IFACE);
            Class<?> vl = Class.forName(VERIFY_LISTENER);
            Object listener = Proxy.newProxyInstance(vl.getClassLoader(), new Class<?>[]{vl},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] a) {
                            if ("onResult".equals(method.getName()) && a != null && a.length >= 2) {
                                // Later onResult calls for this request return without reporting.
                                if (!done.compareAndSet(false, true)) return null;
                                int code = toInt(a[0]);
                                String token = a[1] == null ? null : String.valueOf(a[1]);
                                // Success needs code 6000 and a non-empty token. Code 6000 with an
                                // empty or null token falls through to onError with the default
                                // friendlyError text.
                                if (code == 6000 && token != null && !token.isEmpty()) {
                                    cb.onToken(token);
                                } else {
                                    NativeLog.w(TAG, "loginAuth onResult: code=" + code + ", content=" + token);
                                    cb.onError(code, friendlyError(code));
                                }
                                // Each delivered SDK result starts a fresh prefetch for the next
                                // attempt.
                                prefetch(context);
                            }
                            return null;
                        }
                    });
            // 优先调用带 boolean 参数的 loginAuth，不存在时回退到两参数版本
            try {
                // Only NoSuchMethodException from this lookup triggers the two-argument fallback.
                // An exception thrown while invoking goes to the outer catch.
                sdk.getMethod("loginAuth", Context.class, boolean.class, vl)
                        .invoke(null, context, true, listener);
            } catch (NoSuchMethodException e) {
                sdk.getMethod("loginAuth", Context.class, vl).invoke(null, context, listener);
            }
        } catch (Throwable t) {
            NativeLog.w(TAG, "loginAuth failed: " + t.getMessage());
            // The error is reported only if no other path has already answered this request.
            if (done.compareAndSet(false, true)) cb.onError(-1, t.getMessage());
        }
    }

    /** 关闭登录认证页 */
    public static void dismissLoginAuth() {
        if (!isAvailable()) return;
        try {
            Class<?> sdk = Class.forName(IFACE);
            try {
                // The no-argument variant is tried first. The boolean variant is used only when it
                // is missing, and every error is swallowed.
                sdk.getMethod("dismissLoginAuthActivity").invoke(null);
            } catch (NoSuchMethodException ignore) {
                // 回退到 dismissLoginAuthActivity(boolean)
                sdk.getMethod("dismissLoginAuthActivity", boolean.class).invoke(null, true);
            }
        } catch (Throwable t) {
            // 无活动页时可能抛异常，忽略
        }
    }

    /** 把常见 SDK 错误码翻成对用户友好文案；不识别的归兜底文案。 */
    private static String friendlyError(int code) {
        // 2003 and 2005 share the network message. Any code not listed, such as -1 or 6000 without
        // a token, gets the default text.
        switch (code) {
            case 6002:
                // 用户取消
                return "已取消";
            case 2004:
                return "本机号码登录超时，请换其他手机号登录";
            case 2003:
            case 2005:
                return "网络不可用，请检查网络后重试，也可换其他手机号登录";
            case 2016:
                return "本机号码登录需要开启蜂窝数据（可关掉 WiFi 后重试），也可换其他手机号登录";
            default:
                return "本机号码登录未完成，请换其他手机号登录";
        }
    }

    private static int toInt(Object v) {
        // Number values go through intValue, so a Long or Double is narrowed. Other values are
        // parsed from their string form, and null or non-numeric text gives -1; for example "6000"
        // becomes 6000.
        if (v instanceof Number) return ((Number) v).intValue();
        try { return Integer.parseInt(String.valueOf(v)); } catch (Throwable t) { return -1; }
    }
}
