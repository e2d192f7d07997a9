/*
 * Picks a single vendor push channel by substring-matching the lowercased Build.BRAND and
 * Build.MANUFACTURER. A candidate is accepted only if its SDK class loads and, depending on the
 * vendor, its service app is installed or its SDK reports support. Checks run in fixed order and
 * the first success wins; otherwise NONE, the empty string, is logged and returned. Every vendor
 * SDK is reached through reflection, so its library is optional.
 */
package com.cyvelia.saihuatuo.push;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.cyvelia.saihuatuo.NativeLog;

/**
 * 按设备品牌检测可用的厂商推送通道。
 * 优先级：荣耀 > 华为 > 小米 > OPPO > vivo。
 */
public final class PushChannel {
    private static final String TAG = "PushChannel";

    public static final String HUAWEI = "huawei";
    public static final String HONOR = "honor";
    public static final String XIAOMI = "xiaomi";
    public static final String OPPO = "oppo";
    public static final String VIVO = "vivo";
    /** 无可用厂商推送通道。 */
    public static final String NONE = "";

    private PushChannel() {}

    public static String detect(Context context) {
        String brand = safeLower(Build.BRAND);
        String manufacturer = safeLower(Build.MANUFACTURER);

        if (matches(brand, manufacturer, HONOR) && isHonorAvailable(context)) return HONOR;
        // The Huawei check also matches "honor", so an Honor device without the Honor SDK or
        // com.hihonor.id falls through to the Huawei channel when HMS and com.huawei.hwid are
        // present.
        if (matches(brand, manufacturer, HUAWEI, HONOR) && isHuaweiAvailable(context)) return HUAWEI;
        // Redmi and POCO devices map to Xiaomi, which needs only the MiPushClient class and no
        // installed-app check.
        if (matches(brand, manufacturer, XIAOMI, "redmi", "poco")
                && isClassPresent("com.xiaomi.mipush.sdk.MiPushClient")) {
            return XIAOMI;
        }
        // OnePlus and realme devices map to the OPPO channel, which is decided by
        // HeytapPushManager.isSupportPush.
        if (matches(brand, manufacturer, OPPO, "oneplus", "realme")
                && isOppoAvailable(context)) {
            return OPPO;
        }
        if (matches(brand, manufacturer, VIVO, "iqoo") && isVivoAvailable(context)) {
            return VIVO;
        }

        NativeLog.i(TAG, "无可用厂商推送通道: brand=" + brand + ", manufacturer=" + manufacturer);
        return NONE;
    }

    /**
     * Either value may contain any keyword, e.g. brand "redmi" with manufacturer "xiaomi" matches
     * XIAOMI through either string.
     */
    private static boolean matches(String brand, String manufacturer, String... keywords) {
        for (String kw : keywords) {
            if (brand.contains(kw) || manufacturer.contains(kw)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null or empty becomes "", so contains never runs on null; toLowerCase uses the default
     * locale.
     */
    private static String safeLower(String value) {
        return TextUtils.isEmpty(value) ? "" : value.toLowerCase();
    }

    private static boolean isHuaweiAvailable(Context context) {
        return isClassPresent("com.huawei.hms.aaid.HmsInstanceId")
                && isPackageInstalled(context, "com.huawei.hwid");
    }

    private static boolean isHonorAvailable(Context context) {
        return isClassPresent("com.hihonor.push.sdk.HonorPushClient")
                && isPackageInstalled(context, "com.hihonor.id");
    }

    /**
     * A missing class returns false quietly, and only a failing isSupportPush call is logged. A
     * null or non-Boolean result counts as unsupported.
     */
    private static boolean isOppoAvailable(Context context) {
        if (!isClassPresent("com.heytap.msp.push.HeytapPushManager")) return false;
        try {
            Class<?> cls = Class.forName("com.heytap.msp.push.HeytapPushManager");
            java.lang.reflect.Method method = cls.getMethod("isSupportPush", Context.class);
            Object result = method.invoke(null, context);
            return Boolean.TRUE.equals(result);
        } catch (Throwable e) {
            NativeLog.w(TAG, "OPPO isSupportPush 调用失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * isSupport is an instance method, so getInstance(context) is called first; only an exact
     * Boolean TRUE counts as supported.
     */
    private static boolean isVivoAvailable(Context context) {
        if (!isClassPresent("com.vivo.push.PushClient")) return false;
        try {
            Class<?> clientCls = Class.forName("com.vivo.push.PushClient");
            Object client = clientCls.getMethod("getInstance", Context.class)
                    .invoke(null, context);
            Object supported = clientCls.getMethod("isSupport").invoke(client);
            return Boolean.TRUE.equals(supported);
        } catch (Throwable e) {
            NativeLog.w(TAG, "vivo isSupport 调用失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * Catching Throwable also treats linkage errors from a broken SDK as absent.
     */
    static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * getPackageInfo throws when the package is not installed, and that is reported as false.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
