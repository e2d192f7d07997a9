package com.cyvelia.saihuatuo;

import static com.cyvelia.saihuatuo.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
    private final Map<String, String> files = new HashMap<>();
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = serve(files);
        String base = address(server);
        files.put("/update.json", "{\"versionCode\":2,\"versionName\":\"1.1.0\",\"url\":\"" + base + "/app.apk\",\"notes\":\"修复考核提醒\"}");
        files.put("/same.json", "{\"versionCode\":1,\"versionName\":\"1.0.0\",\"url\":\"" + base + "/app.apk\"}");
        files.put("/no-url.json", "{\"versionCode\":3}");
        files.put("/app.apk", "APK-BYTES");
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.putString("APK_UPDATE_CONFIG_URL", base + "/update.json");
        newProcess();
        controller = launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AlertDialog offered() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.1.0", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private Intent started() throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        js(activity, "AndroidUpdater", "checkUpdate");
        AlertDialog dialog = offered();
        assertEquals("修复考核提醒", shadowOf(dialog).getMessage().toString());
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.cyvelia.saihuatuo.fileprovider", install.getData().getAuthority());
        assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File apk = new File(activity.getCacheDir(), "apk/update-2.apk");
        assertEquals("APK-BYTES", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    @Test
    public void installWaitsUntilUnknownAppsAreAllowed() throws Exception {
        controller.pause().resume();
        assertNull(shadowOf(activity).peekNextStartedActivity());
        js(activity, "AndroidUpdater", "checkUpdate");
        offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.cyvelia.saihuatuo", settings.getDataString());
        controller.pause().resume();
        assertNull(shadowOf(activity).peekNextStartedActivity());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        controller.pause().resume();
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void forcedUpdateCannotBeDismissed() throws Exception {
        js(activity, "AndroidUpdater", "forceUpdateUrl", address(server) + "/update.json");
        AlertDialog dialog = offered();
        assertFalse(shadowOf(dialog).isCancelable());
        assertNotEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        js(activity, "AndroidUpdater", "setForceUpgrade", true);
        assertEquals(true, js(activity, "AndroidUpdater", "isForceUpgrade"));
    }

    @Test
    public void nothingIsShownWithoutANewerUsableVersion() throws Exception {
        String[][] cases = {{"/same.json", "已是最新版本"}, {"/missing.json", "HTTP 500"},
                {"/no-url.json", "缺少 versionCode 或 url"}, {"", "更新配置地址为空"}};
        for (String[] c : cases) {
            js(activity, "AndroidUpdater", "forceUpdateUrl", c[0].isEmpty() ? "" : address(server) + c[0]);
            waitFor(() -> NativeLog.getLogsJson(0).contains(c[1]));
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
