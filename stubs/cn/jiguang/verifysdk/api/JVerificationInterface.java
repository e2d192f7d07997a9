/*
 * Stand-in for Jiguang JVerification, a sign-in service that no registry serves. The carrier
 * gateway behind it needs a cellular network, so each answer follows the system's active
 * network: init answers 8000 once collection is authorised; preLogin fills the number cache and
 * checkVerifyEnable is true only on cellular; loginAuth shows the configured custom views in a
 * page and answers on the next main-loop turn, on cellular 6000 with a one-time token it makes,
 * else 2016. Until init has succeeded, preLogin and loginAuth answer 2001 and make no token.
 * dismissLoginAuthActivity answers each pending login with 6002, and its later answer is not given.
 */
package cn.jiguang.verifysdk.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class JVerificationInterface {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean authorised;
    private static volatile boolean initSuccess;
    private static volatile boolean preloginCache;
    private static JVerifyUIConfig uiConfig;
    private static Dialog loginPage;
    // kept by identity: the app's listeners are proxies that answer only onResult
    private static final Set<VerifyListener> PENDING = Collections.newSetFromMap(new IdentityHashMap<>());

    private JVerificationInterface() {}

    public static void setAuth(Context context, boolean auth) {
        authorised = auth;
    }

    public static void init(Context context, RequestCallback<String> callback) {
        MAIN.post(() -> {
            initSuccess = authorised;
            callback.onResult(initSuccess ? 8000 : 8004, initSuccess ? "init success" : "not authorised");
        });
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static boolean checkVerifyEnable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        return active != null && active.isConnected()
                && active.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static void preLogin(Context context, int timeout, PreLoginListener listener) {
        boolean cellular = checkVerifyEnable(context);
        MAIN.post(() -> {
            if (!initSuccess) {
                listener.onResult(2001, "init not success");
                return;
            }
            preloginCache = cellular;
            listener.onResult(cellular ? 7000 : 2016, cellular ? "prelogin success" : "cellular network required");
        });
    }

    public static boolean isValidePreloginCache(Context context) {
        return preloginCache;
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig config) {
        uiConfig = config;
    }

    public static void loginAuth(Context context, boolean autoFinish, VerifyListener listener) {
        if (context instanceof Activity && uiConfig != null) {
            closePage();
            RelativeLayout sheet = new RelativeLayout(context);
            for (android.view.View view : uiConfig.getCustomViews()) {
                if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
                sheet.addView(view);
            }
            loginPage = new Dialog(context);
            loginPage.setContentView(sheet);
            loginPage.show();
        }
        boolean cellular = checkVerifyEnable(context);
        PENDING.add(listener);
        MAIN.post(() -> {
            if (!PENDING.remove(listener)) return;
            if (autoFinish) closePage();
            if (!initSuccess) {
                listener.onResult(2001, "init not success", null);
            } else if (cellular) {
                listener.onResult(6000, UUID.randomUUID().toString(), "CM");
            } else {
                listener.onResult(2016, "cellular network required", null);
            }
        });
    }

    public static void dismissLoginAuthActivity() {
        closePage();
        List<VerifyListener> cancelled = new ArrayList<>(PENDING);
        PENDING.clear();
        for (VerifyListener listener : cancelled) listener.onResult(6002, "user cancelled", null);
    }

    private static void closePage() {
        if (loginPage != null) {
            loginPage.dismiss();
            loginPage = null;
        }
    }
}
