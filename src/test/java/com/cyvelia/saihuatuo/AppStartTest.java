package com.cyvelia.saihuatuo;

import static com.cyvelia.saihuatuo.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.cyvelia.saihuatuo.push.PushTokenStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() {
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setManufacturer("Xiaomi");
        SaiHuaTuoApp.setAdEnabled(app(), true);
    }

    private static boolean collectionAllowed() {
        return app().getSharedPreferences("jcore_collection", Context.MODE_PRIVATE).getBoolean("auth", true);
    }

    @Test
    public void withoutConsentOnlyTheLogStarts() throws Exception {
        newProcess();
        idleFor(3100);
        assertTrue(NativeLog.getLogsJson(0).contains("进程启动"));
        assertFalse(collectionAllowed());
        assertEquals("", PushTokenStore.getChannel(app()));
        assertFalse(JVerificationManager.isReady());
        assertFalse(NativeLog.getLogsJson(0).contains("推送状态检查"));
        launch();
        assertFalse(PangleAdManager.isColdStartSplashActive());
    }

    @Test
    public void withConsentPushAdsAndNumberLoginStart() throws Exception {
        SaiHuaTuoApp.setPrivacyAgreed(app(), true);
        newProcess();
        idle();
        assertTrue(collectionAllowed());
        assertEquals("xiaomi", PushTokenStore.getChannel(app()));
        assertTrue(JVerificationManager.isReady());
        assertFalse(NativeLog.getLogsJson(0).contains("推送状态检查"));
        idleFor(3000);
        assertTrue(NativeLog.getLogsJson(0).contains("已就绪，长度 " + PushTokenStore.getToken(app()).length()));
        launch();
        assertTrue(PangleAdManager.isColdStartSplashActive());
    }

    @Test
    public void consentFromThePageStartsEachSdk() throws Exception {
        newProcess();
        MainActivity activity = launch().get();
        assertEquals(false, js(activity, "AndroidPrivacy", "isAgreed"));
        js(activity, "AndroidPrivacy", "agree");
        idle();
        assertEquals(true, js(activity, "AndroidPrivacy", "isAgreed"));
        assertTrue(collectionAllowed());
        assertEquals("xiaomi", PushTokenStore.getChannel(app()));
        assertTrue(JVerificationManager.isReady());
        assertTrue(NativeLog.getLogsJson(0).contains("穿山甲 SDK 初始化成功（同意后）"));
    }

    @Test
    public void consentStoredByThePageIsTakenOver() throws Exception {
        newProcess();
        MainActivity activity = launch().get();
        idleFor(800);
        answer(activity, "saihuatuo_privacy_consent", "null");
        assertFalse(SaiHuaTuoApp.isPrivacyAgreed(app()));
        idleFor(1700);
        answer(activity, "saihuatuo_privacy_consent", "\"1\"");
        idle();
        assertTrue(SaiHuaTuoApp.isPrivacyAgreed(app()));
        assertEquals("xiaomi", PushTokenStore.getChannel(app()));
    }

    @Test
    public void newNativeVersionClearsTheCacheAndReloadsOnceConsented() throws Exception {
        app().getSharedPreferences("saihuatuo_cache", Context.MODE_PRIVATE).edit()
                .putString("native_app_version", "0.9.0").commit();
        newProcess();
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        idle();
        answer(activity, "localStorage.getItem", "null");
        idleFor(2000);
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        answer(activity, "localStorage.getItem", "\"1\"");
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        MainActivity same = launch().get();
        idleFor(3000);
        assertEquals(2, scripts(same, "localStorage.getItem").size());
    }

    @Test
    public void servedWebVersionReloadsOnlyAPageRunningAnother() throws Exception {
        java.util.Map<String, String> files = new java.util.HashMap<>();
        files.put("/version.json", "{\"v\":\"2\"}");
        com.sun.net.httpserver.HttpServer server = serve(files);
        newProcess();
        org.robolectric.android.controller.ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // the config's server.url, as a remote build of the web app has it
        org.robolectric.util.ReflectionHelpers.setField(activity, "isRemoteMode", true);
        org.robolectric.util.ReflectionHelpers.setField(activity, "remoteServerURL", address(server));
        android.content.SharedPreferences prefs = app().getSharedPreferences("saihuatuo_cache", Context.MODE_PRIVATE);
        int[] asked = {0};
        for (String[] step : new String[][]{{"2", null}, {"3", "\"3\""}, {"4", "\"3\""}}) {
            files.put("/version.json", "{\"v\":\"" + step[0] + "\"}");
            controller.pause();
            idleFor(61000);
            controller.resume();
            waitFor(() -> step[0].equals(prefs.getString("web_version", "")));
            assertEquals(0, shadowOf(webView(activity)).getReloadInvocations());
            if (step[1] != null) {
                asked[0]++;
                waitFor(() -> scripts(activity, "__SHT_WEB_VERSION__").size() == asked[0]);
                answer(activity, "__SHT_WEB_VERSION__", step[1]);
            }
        }
        answer(activity, "localStorage.getItem", "\"1\"");
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        server.stop(0);

        // a check that the server answers with an error still closes its connection
        try (java.net.ServerSocket failing = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            org.robolectric.util.ReflectionHelpers.setField(activity, "remoteServerURL", "http://127.0.0.1:" + failing.getLocalPort());
            controller.pause();
            idleFor(61000);
            controller.resume();
            try (java.net.Socket check = failing.accept()) {
                check.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 5\r\n\r\nerror".getBytes());
                check.setSoTimeout(3000);
                while (check.getInputStream().read() != -1) {
                }
            }
        }
    }
}
