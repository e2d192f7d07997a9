package com.cyvelia.saihuatuo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.cyvelia.saihuatuo.push.PushTokenManager;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** What the device gives the app (a WebView package), and a fresh process for each test. */
public final class AppTestSupport {
    private AppTestSupport() {}

    /**
     * A new start of the app's process with what is stored now: Robolectric keeps one class
     * loader for all tests, so the app's static state (once flags, log queue, splash) is put back
     * as a new process has it, the device's WebView is set, then SaiHuaTuoApp starts again.
     */
    public static SaiHuaTuoApp newProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{NativeLog.class, PushTokenManager.class, JVerificationManager.class,
                PangleAdManager.class, MainActivity.class, TTAdSdk.class, JVerificationInterface.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                f.set(null, t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : null);
            }
        }
        ReflectionHelpers.<Collection<?>>getStaticField(NativeLog.class, "entries").clear();
        ReflectionHelpers.<Collection<?>>getStaticField(PangleAdManager.class, "sAfterSplash").clear();
        ReflectionHelpers.<AtomicBoolean>getStaticField(JVerificationManager.class, "sInitInvoked").set(false);
        ReflectionHelpers.<Collection<?>>getStaticField(JVerificationInterface.class, "PENDING").clear();
        // FileProvider keeps the folders of the first app it served; each test's app has new ones
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        if (Boolean.getBoolean("showLog")) org.robolectric.shadows.ShadowLog.stream = System.out;
        SaiHuaTuoApp app = (SaiHuaTuoApp) RuntimeEnvironment.getApplication();
        app.onCreate();
        return app;
    }

    public static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** Calls a method of a JS interface as the page does: only those marked for JavaScript. */
    public static Object js(MainActivity activity, String name, String method, Object... args) throws Exception {
        Object target = shadowOf(webView(activity)).getJavascriptInterface(name);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length
                    && m.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name + "." + method);
    }

    public static WebViewRecorder page(MainActivity activity) {
        return org.robolectric.shadow.api.Shadow.extract(webView(activity));
    }

    /** The scripts evaluated so far that contain the given text. */
    public static java.util.List<String> scripts(MainActivity activity, String containing) {
        java.util.List<String> found = new java.util.ArrayList<>();
        for (String s : page(activity).scripts) if (s.contains(containing)) found.add(s);
        return found;
    }

    /** The page's answer to the latest script that contains the given text. */
    public static void answer(MainActivity activity, String containing, String value) {
        WebViewRecorder page = page(activity);
        for (int i = page.scripts.size() - 1; i >= 0; i--) {
            if (page.scripts.get(i).contains(containing)) {
                page.callbacks.get(i).onReceiveValue(value);
                return;
            }
        }
        throw new AssertionError("no script with " + containing);
    }

    /** The JSON handed to the page's callback(id, json) for that id, waiting for it if need be. */
    public static org.json.JSONObject callback(MainActivity activity, String callback, String id) throws Exception {
        String call = callback + "(" + org.json.JSONObject.quote(id) + ",";
        waitFor(() -> !scripts(activity, call).isEmpty());
        java.util.List<String> calls = scripts(activity, call);
        String script = calls.get(calls.size() - 1);
        String json = script.substring(script.indexOf(call) + call.length(), script.length() - 1);
        return new org.json.JSONObject((String) new org.json.JSONTokener(json).nextValue());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main loop until the condition holds, while background threads do their part. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("condition not met in 10 s");
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** A server on this machine answering each path with its text, and 500 for other paths. */
    public static com.sun.net.httpserver.HttpServer serve(java.util.Map<String, String> files) throws java.io.IOException {
        com.sun.net.httpserver.HttpServer server =
                com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = files.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String address(com.sun.net.httpserver.HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
