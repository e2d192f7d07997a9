/*
 * Tablets, identified by a smallest screen width of at least 600 dp, get FULL_USER orientation so
 * rotation follows the user's setting; phones keep whatever orientation was already requested.
 * Failures are logged and never thrown.
 */
package com.cyvelia.saihuatuo;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * 平板/手机屏幕方向策略：
 * <ul>
 *   <li>平板（smallestScreenWidthDp ≥ 600）：按用户设置允许横竖屏切换</li>
 *   <li>手机：不修改屏幕方向</li>
 * </ul>
 */
final class ScreenOrientationPolicy {
    private static final String TAG = "ScreenOrientation";
    private static final int TABLET_MIN_SW_DP = 600;

    private ScreenOrientationPolicy() {}

    /**
     * smallestScreenWidthDp does not change with rotation, e.g. a 600 × 960 dp tablet reports 600
     * in both portrait and landscape.
     */
    static boolean isTablet(Activity activity) {
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_SW_DP;
    }

    static void apply(Activity activity) {
        try {
            if (isTablet(activity)) {
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            }
        } catch (Exception e) {
            NativeLog.w(TAG, "apply failed: " + e.getMessage());
        }
    }
}
