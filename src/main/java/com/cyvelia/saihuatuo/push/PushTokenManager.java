/*
 * Registers this device with at most one vendor push channel, picked by PushChannel.detect, and
 * routes each resulting token into PushTokenStore.saveToken. start is the only entry point: a
 * static flag makes it run once per process, then a switch calls one register method. Every vendor
 * SDK class and method is reached by name through reflection, and callback interfaces are built
 * with dynamic proxies. Any Throwable is caught and logged, so a missing SDK or a changed
 * signature only means no token. Huawei and vivo may return a token directly; the other channels
 * deliver it later through a proxy callback or a receiver class.
 */
package com.cyvelia.saihuatuo.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyvelia.saihuatuo.NativeLog;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 推送 token 获取编排。
 *
 * <p>按设备选定的厂商通道注册推送，token 通过厂商回调写入 {@link PushTokenStore}。
 * 所有 SDK 类均通过反射调用，缺失 SDK 不会让 App 崩溃。
 */
public final class PushTokenManager {

    private static final String TAG = "PushTokenManager";
    /**
     * Set before any routing and never cleared here, so a failed registration is not retried until
     * the process restarts.
     */
    private static volatile boolean started = false;

    private PushTokenManager() {}

    /**
     * 启动本设备对应的推送通道注册，并把 token 写入持久化存储。可重复调用，幂等。
     */
    public static void start(Context context) {
        if (started) {
            return;
        }
        started = true;

        // The application context is captured by background threads and SDK callbacks, so an
        // Activity context would otherwise be held beyond its lifetime.
        Context app = context.getApplicationContext();
        String channel = PushChannel.detect(app);
        NativeLog.i(TAG, "选定推送通道: " + (TextUtils.isEmpty(channel) ? "(无)" : channel));

        switch (channel) {
            case PushChannel.XIAOMI:
                registerXiaomi(app);
                break;
            case PushChannel.HONOR:
                registerHonor(app);
                break;
            case PushChannel.HUAWEI:
                registerHuawei(app);
                break;
            case PushChannel.OPPO:
                registerOppo(app);
                break;
            case PushChannel.VIVO:
                registerVivo(app);
                break;
            default:
                NativeLog.i(TAG, "该设备无厂商推送通道，仅前台可收通知");
                break;
        }
    }

    // ------------------ 厂商路由 ------------------

    private static void registerHuawei(Context context) {
        // getToken is called synchronously and returns the token, so it runs on its own named
        // thread to keep the caller from blocking.
        new Thread(() -> {
            try {
                String appId = readHmsAppId(context);
                if (TextUtils.isEmpty(appId)) {
                    NativeLog.w(TAG, "华为 app_id 缺失，请确认 agconnect-services.json 已就位");
                    return;
                }
                Class<?> hmsClass = Class.forName("com.huawei.hms.aaid.HmsInstanceId");
                Object instance = hmsClass
                        .getMethod("getInstance", Context.class)
                        .invoke(null, context);
                Object result = hmsClass
                        .getMethod("getToken", String.class, String.class)
                        .invoke(instance, appId, "HCM");
                // An empty or non-String result is logged but not treated as an error; the token
                // is then expected through the SDK's own new-token path.
                if (result instanceof String && !TextUtils.isEmpty((String) result)) {
                    PushTokenStore.saveToken(context, PushChannel.HUAWEI, (String) result);
                } else {
                    NativeLog.i(TAG, "华为 token 暂未就绪，等待 onNewToken 回调");
                }
            } catch (Throwable t) {
                NativeLog.w(TAG, "华为 token 获取失败: " + t.getMessage());
            }
        }, "hms-token").start();
    }

    /**
     * Returns "" on every failure path, which registerHuawei treats as not configured.
     */
    private static String readHmsAppId(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = appInfo.metaData;
            if (meta == null) {
                return "";
            }
            // Read with Bundle.get and String.valueOf so a value the manifest parser stored as a
            // number still becomes text.
            Object value = meta.get("com.huawei.hms.client.appid");
            if (value == null) {
                return "";
            }
            String raw = String.valueOf(value);
            int eq = raw.indexOf('=');
            // Keeps only the text after the first '=', so "appid=123" becomes "123" and a value
            // without '=' is returned unchanged.
            return eq >= 0 ? raw.substring(eq + 1) : raw;
        } catch (Throwable t) {
            NativeLog.w(TAG, "读取华为 app_id 失败: " + t.getMessage());
            return "";
        }
    }

    private static void registerHonor(Context context) {
        try {
            Class<?> clientClass = Class.forName("com.hihonor.push.sdk.HonorPushClient");
            // init must run on the singleton before getPushToken is called.
            Object client = clientClass.getMethod("getInstance").invoke(null);
            // init(Context, boolean debug)
            clientClass.getMethod("init", Context.class, boolean.class)
                    .invoke(client, context, false);
            // getPushToken(HonorPushCallback callback)
            Class<?> callbackClass = Class.forName("com.hihonor.push.sdk.HonorPushCallback");
            Object callback = Proxy.newProxyInstance(
                    callbackClass.getClassLoader(),
                    new Class<?>[]{callbackClass},
                    (proxy, method, args) -> {
                        // Only an onSuccess whose first argument is a String saves the token; any
                        // other method invoked on the proxy returns null and does nothing.
                        if ("onSuccess".equals(method.getName())
                                && args != null && args.length > 0
                                && args[0] instanceof String) {
                            PushTokenStore.saveToken(context, PushChannel.HONOR, (String) args[0]);
                        } else if ("onFailure".equals(method.getName())) {
                            NativeLog.w(TAG, "荣耀 token 获取失败: " + describe(args));
                        }
                        return null;
                    });
            clientClass.getMethod("getPushToken", callbackClass)
                    .invoke(client, callback);
        } catch (Throwable t) {
            NativeLog.w(TAG, "荣耀推送初始化失败: " + t.getMessage());
        }
    }

    private static void registerXiaomi(Context context) {
        try {
            // Both values must be present; registerPush does not return the token, which arrives
            // later in XiaomiPushReceiver.onReceiveRegisterResult.
            String appId = readManifestString(context, "XIAOMI_APPID");
            String appKey = readManifestString(context, "XIAOMI_APPKEY");
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
                NativeLog.w(TAG, "小米 appId/appKey 未配置，跳过注册");
                return;
            }
            // 小米 SDK 注册：registerPush(context, appId, appKey)
            Class<?> clientClass = Class.forName("com.xiaomi.mipush.sdk.MiPushClient");
            clientClass.getMethod("registerPush", Context.class, String.class, String.class)
                    .invoke(null, context, stripPrefix(appId, "MI-"), stripPrefix(appKey, "MI-"));
            NativeLog.i(TAG, "小米推送注册已发起");
        } catch (Throwable t) {
            NativeLog.w(TAG, "小米推送注册失败: " + t.getMessage());
        }
    }

    private static void registerOppo(Context context) {
        try {
            // The prefix is stripped before the emptiness check, and a null from the manifest
            // becomes "" through stripPrefix.
            String appKey = stripPrefix(readManifestString(context, "OPPO_APPKEY"), "OP-");
            String appSecret = stripPrefix(readManifestString(context, "OPPO_APPSECRET"), "OP-");
            if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
                NativeLog.w(TAG, "OPPO appKey/appSecret 未配置，跳过注册");
                return;
            }
            // init must run before register; both are static calls on the manager class.
            Class<?> managerClass = Class.forName("com.heytap.msp.push.HeytapPushManager");
            managerClass.getMethod("init", Context.class, boolean.class)
                    .invoke(null, context, false);
            Class<?> callbackClass = Class.forName("com.heytap.msp.push.callback.ICallBackResultService");
            Object callback = Proxy.newProxyInstance(
                    callbackClass.getClassLoader(),
                    new Class<?>[]{callbackClass},
                    (proxy, method, args) -> {
                        // Expects onRegister(code, token); only code 0 with a String token is
                        // stored, and any other code is logged with its value.
                        if ("onRegister".equals(method.getName()) && args != null && args.length >= 2) {
                            Object code = args[0];
                            Object token = args[1];
                            if (code instanceof Integer && ((Integer) code) == 0
                                    && token instanceof String) {
                                PushTokenStore.saveToken(context, PushChannel.OPPO, (String) token);
                            } else {
                                NativeLog.w(TAG, "OPPO 注册失败: code=" + code);
                            }
                        }
                        // Returns a zero-like value matching the interface method's return type
                        // rather than plain null.
                        return defaultReturn(method);
                    });
            managerClass.getMethod("register", Context.class, String.class, String.class, callbackClass)
                    .invoke(null, context, appKey, appSecret, callback);
            NativeLog.i(TAG, "OPPO 推送注册已发起");
        } catch (Throwable t) {
            NativeLog.w(TAG, "OPPO 推送注册失败: " + t.getMessage());
        }
    }

    private static void registerVivo(Context context) {
        try {
            Class<?> pushClient = Class.forName("com.vivo.push.PushClient");
            Object client = pushClient.getMethod("getInstance", Context.class)
                    .invoke(null, context);
            try {
                // Only a missing method is tolerated here; any other failure from initialize
                // reaches the outer catch and stops registration.
                pushClient.getMethod("initialize").invoke(client);
            } catch (NoSuchMethodException ignore) {
                // 部分 SDK 版本没有 initialize 方法，跳过
            }
            Class<?> listenerClass = Class.forName("com.vivo.push.IPushActionListener");
            Object listener = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class<?>[]{listenerClass},
                    (proxy, method, args) -> {
                        // The token is not passed to this listener, so success only triggers a
                        // separate getRegId lookup.
                        if ("onStateChanged".equals(method.getName()) && args != null && args.length > 0) {
                            Object state = args[0];
                            if (state instanceof Integer && ((Integer) state) == 0) {
                                // state == 0 表示开启推送成功，随后通过 getRegId 拿 token
                                fetchVivoRegId(context);
                            } else {
                                NativeLog.w(TAG, "vivo 开启推送失败: state=" + state);
                            }
                        }
                        return null;
                    });
            // The listener fires later; the log below records only that the request was sent.
            pushClient.getMethod("turnOnPush", listenerClass).invoke(client, listener);
            NativeLog.i(TAG, "vivo 推送注册已发起");
        } catch (Throwable t) {
            NativeLog.w(TAG, "vivo 推送注册失败: " + t.getMessage());
        }
    }

    /**
     * Fetches the client singleton again by name, since the listener lambda does not hold the one
     * from registerVivo; the same regId may also arrive through VivoPushReceiver.onReceiveRegId.
     */
    private static void fetchVivoRegId(Context context) {
        try {
            Class<?> pushClient = Class.forName("com.vivo.push.PushClient");
            Object client = pushClient.getMethod("getInstance", Context.class).invoke(null, context);
            Object regId = pushClient.getMethod("getRegId").invoke(client);
            if (regId instanceof String && !TextUtils.isEmpty((String) regId)) {
                PushTokenStore.saveToken(context, PushChannel.VIVO, (String) regId);
            } else {
                NativeLog.w(TAG, "vivo regId 为空");
            }
        } catch (Throwable t) {
            NativeLog.w(TAG, "vivo regId 获取失败: " + t.getMessage());
        }
    }

    // ------------------ 工具方法 ------------------

    private static String readManifestString(Context context, String key) {
        // Any missing key, missing metadata bundle or lookup failure becomes "", so callers need
        // only check for empty.
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta == null) {
                return "";
            }
            Object val = meta.get(key);
            return val == null ? "" : String.valueOf(val);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * 去掉 manifest 值中的前缀（小米为 "MI-"，OPPO 为 "OP-"）；null 返回空串。
     */
    private static String stripPrefix(String value, String prefix) {
        // Example: stripPrefix("MI-abc", "MI-") gives "abc", and "abc" comes back unchanged.
        if (value == null) {
            return "";
        }
        if (value.startsWith(prefix)) {
            return value.substring(prefix.length());
        }
        return value;
    }

    /**
     * Gives proxy handlers a result that can be unboxed when the interface method returns boolean,
     * int or long; any other return type gets null.
     */
    private static Object defaultReturn(Method method) {
        Class<?> rt = method.getReturnType();
        if (rt == void.class) return null;
        if (rt == boolean.class) return false;
        if (rt == int.class) return 0;
        if (rt == long.class) return 0L;
        return null;
    }

    /**
     * Joins every argument's string form with spaces, so a null element shows as "null".
     */
    private static String describe(Object[] args) {
        if (args == null || args.length == 0) {
            return "(no detail)";
        }
        StringBuilder sb = new StringBuilder();
        for (Object a : args) {
            sb.append(a).append(' ');
        }
        return sb.toString().trim();
    }
}
