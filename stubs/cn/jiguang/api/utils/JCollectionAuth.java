/*
 * Stand-in for Jiguang JCore's JCollectionAuth, which no registry serves: keeps whether the
 * user allows data collection, in the "jcore_collection" preferences under "auth".
 */
package cn.jiguang.api.utils;

import android.content.Context;

public final class JCollectionAuth {
    private JCollectionAuth() {}

    public static void setAuth(Context context, boolean auth) {
        context.getSharedPreferences("jcore_collection", Context.MODE_PRIVATE)
                .edit().putBoolean("auth", auth).apply();
    }
}
