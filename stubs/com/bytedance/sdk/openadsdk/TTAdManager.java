/* Stand-in for the Pangle (CSJ) ad SDK's TTAdManager, an ad service that no registry serves. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdManager {
    TTAdManager() {}

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
