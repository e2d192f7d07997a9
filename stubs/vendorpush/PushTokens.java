/*
 * Part of the vendor push stand-ins (Huawei, Honor, Xiaomi, OPPO, vivo), which no registry
 * serves: the token a vendor's push service would issue to this app on this device. It is made
 * once, at random, and kept in the app's preferences, so a second registration gives the same one.
 */
package vendorpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class PushTokens {
    private PushTokens() {}

    public static String of(Context context, String vendor) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("vendor_push_tokens", Context.MODE_PRIVATE);
        String token = prefs.getString(vendor, null);
        if (token == null) {
            token = vendor + "-" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(vendor, token).apply();
        }
        return token;
    }
}
