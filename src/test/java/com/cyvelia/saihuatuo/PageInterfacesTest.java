/*
 * Checks the JavaScript interfaces that the main screen offers the page, each through a fresh
 * process and launched activity. The cases cover notification permission, the settings shortcuts,
 * URL filtering for the in-app browser, the secure-window flags, device info, keep-screen-on,
 * Alipay callbacks and the web view's file chooser. Started activities are read from the shadow
 * activity's queue, and results are fed back with receiveResult, so each step can be checked in
 * order.
 */
package com.cyvelia.saihuatuo;

import static com.cyvelia.saihuatuo.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class PageInterfacesTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        newProcess();
        activity = launch().get();
        idle();
    }

    /**
     * Pops the oldest intent the activity started, or returns null when none is left.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void notificationPermissionIsAskedOnceThenSentToSettings() throws Exception {
        // Before any request the state is "prompt"; the first request asks for POST_NOTIFICATIONS
        // directly.
        assertEquals("prompt", js(activity, "AndroidNotification", "checkPermission"));
        js(activity, "AndroidNotification", "requestPermission");
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A denial under request code 1001 must raise the page event with granted false.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(scripts(activity, "android:notificationPermissionResult', { detail: { granted: false").isEmpty());

        // A second request does not ask the system again; it shows a dialog whose positive button
        // opens this app's notification settings.
        js(activity, "AndroidNotification", "requestPermission");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // After the permission is granted, checkPermission reports "granted" and openSettings goes
        // straight to the notification settings.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", js(activity, "AndroidNotification", "checkPermission"));
        js(activity, "AndroidNotification", "openSettings");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void appSettingsOpenThisAppsDetails() throws Exception {
        js(activity, "AndroidSettings", "openAppSettings");
        Intent intent = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The details page is aimed at this app through a package: URI.
        assertEquals("package:com.cyvelia.saihuatuo", intent.getDataString());
    }

    @Test
    public void inAppBrowserShowsHttpPagesOnly() throws Exception {
        // Null, blank, javascript: and file: URLs all return false, and the bad value is the
        // assertion message; afterwards nothing may have been started.
        for (String bad : new String[]{null, " ", "javascript:alert(1)", "file:///etc/hosts"}) {
            assertEquals(bad, false, js(activity, "AndroidInAppBrowser", "open", bad));
        }
        assertNull(nextStarted());
        assertEquals(true, js(activity, "AndroidInAppBrowser", "open", "https://landing.app.example/help"));
        Intent intent = nextStarted();
        assertEquals(InAppBrowserActivity.class.getName(), intent.getComponent().getClassName());
        InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup().get();
        // The browser's web view is the first child of its content view and loads the given URL.
        WebView page = (WebView) ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://landing.app.example/help", shadowOf(page).getLastLoadedUrl());
        // Back goes back inside the page while it can, and only finishes the activity once it
        // cannot.
        shadowOf(page).setCanGoBack(true);
        browser.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(browser.isFinishing());
        shadowOf(page).setCanGoBack(false);
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    /**
     * True when FLAG_SECURE is set on the window.
     */
    private boolean secure(Activity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void screenProtectionFollowsThePageAndGlobalModeLastsToTheNextStart() throws Exception {
        // Without global mode the page flag alone turns protection on and off.
        js(activity, "AndroidAntiCheat", "setSecureFlag", true);
        assertEquals(true, js(activity, "AndroidAntiCheat", "isScreenshotProtected"));
        js(activity, "AndroidAntiCheat", "setSecureFlag", false);
        assertFalse(secure(activity));

        // Once global mode is on, clearing the page flag leaves the window secure, and a newly
        // launched screen starts secure too. Calling with false, true still leaves it secure; only
        // false, false clears it, and the next launch is then unprotected.
        js(activity, "AndroidAntiCheat", "setGlobalSecure", true, false);
        js(activity, "AndroidAntiCheat", "setSecureFlag", false);
        assertTrue(secure(activity));
        MainActivity next = launch().get();
        assertTrue(secure(next));
        js(next, "AndroidAntiCheat", "setGlobalSecure", false, true);
        assertTrue(secure(next));
        js(next, "AndroidAntiCheat", "setGlobalSecure", false, false);
        assertFalse(secure(next));
        assertFalse(secure(launch().get()));

        // With no ANDROID_ID set the device id is the empty string; once set, it is returned
        // unchanged.
        assertEquals("", js(activity, "AndroidAntiCheat", "getDeviceId"));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", js(activity, "AndroidAntiCheat", "getDeviceId"));
    }

    @Test
    public void deviceInfoNamesTheDevice() throws Exception {
        // The market name property is padded with spaces, and the value returned to the page must
        // be trimmed.
        ShadowSystemProperties.override("ro.product.marketname", " Xiaomi 14 ");
        JSONObject info = new JSONObject((String) js(activity, "AndroidDevice", "getDeviceInfo"));
        assertEquals(android.os.Build.MANUFACTURER, info.getString("manufacturer"));
        assertEquals(android.os.Build.BRAND, info.getString("brand"));
        assertEquals(android.os.Build.MODEL, info.getString("model"));
        assertEquals("Xiaomi 14", info.getString("marketName"));
        assertEquals(android.os.Build.VERSION.RELEASE, info.getString("osVersion"));
    }

    @Test
    public void keepScreenOnIsSetAndCleared() throws Exception {
        js(activity, "AndroidScreen", "setKeepScreenOn", true);
        assertEquals(true, js(activity, "AndroidScreen", "isKeepScreenOn"));
        js(activity, "AndroidScreen", "setKeepScreenOn", false);
        assertEquals(false, js(activity, "AndroidScreen", "isKeepScreenOn"));
    }

    @Test
    public void alipayAnswersThePageForPayAndAuth() throws Exception {
        // Pay and auth each answer through __alipayCallback under their own id with status 4000 or
        // 5000 and a non-empty memo. Only the auth answer carries authCode.
        js(activity, "AndroidAlipay", "pay", "app_id=1&biz_content={}", "pay-1");
        js(activity, "AndroidAlipay", "auth", "apiname=com.alipay.account.auth", "auth-1");
        for (String id : new String[]{"pay-1", "auth-1"}) {
            JSONObject result = callback(activity, "window.__alipayCallback", id);
            assertTrue(result.getString("resultStatus"), result.getString("resultStatus").matches("4000|5000"));
            assertFalse(result.getString("memo").isEmpty());
            assertEquals(id.startsWith("auth"), result.has("authCode"));
        }
    }

    /**
     * Minimal chooser parameters: only the mode and accept types vary, and every other member
     * returns a fixed value.
     */
    private static WebChromeClient.FileChooserParams params(int mode, String... accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void imagePickerHandsBackPickedPhotosOrNull() throws Exception {
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Holds the last array handed to the page, so each step can check what arrived, including
        // null.
        Uri[][] got = {null};
        ValueCallback<Uri[]> callback = uris -> got[0] = uris;
        Uri a = Uri.parse("content://media/1");
        Uri b = Uri.parse("content://media/2");

        assertTrue(chrome.onShowFileChooser(webView, callback, params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", ".HEIC")));
        Intent chooser = nextStarted();
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", content.getType());
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent picked = new Intent();
        picked.setClipData(new ClipData("p", new String[]{"image/*"}, new ClipData.Item(a)));
        picked.getClipData().addItem(new ClipData.Item(b));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{a, b}, got[0]);

        // Registering a camera app makes the chooser offer a capture intent first, whose output
        // URI uses the app's file provider. An OK result with no data then returns that photo URI.
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        android.content.pm.ResolveInfo cameraApp = new android.content.pm.ResolveInfo();
        cameraApp.activityInfo = new android.content.pm.ActivityInfo();
        cameraApp.activityInfo.packageName = "com.android.camera";
        cameraApp.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(camera, cameraApp);
        assertTrue(chrome.onShowFileChooser(webView, callback, params(WebChromeClient.FileChooserParams.MODE_OPEN)));
        chooser = nextStarted();
        Intent[] initial = (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Uri photo = initial[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.cyvelia.saihuatuo.fileprovider", photo.getAuthority());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, got[0]);

        // An empty accept type still opens the chooser, and a single data URI comes back as a
        // one-element array.
        assertTrue(chrome.onShowFileChooser(webView, callback, params(WebChromeClient.FileChooserParams.MODE_OPEN, "")));
        chooser = nextStarted();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, got[0]);
        assertTrue(chrome.onShowFileChooser(webView, callback, params(WebChromeClient.FileChooserParams.MODE_OPEN)));
        // Cancelling must hand null to the page.
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        assertNull(got[0]);

        assertTrue(activity.handleShowFileChooser(callback, params(WebChromeClient.FileChooserParams.MODE_OPEN, "*/*", ".pdf")));
        // Takes the started chooser off the queue.
        nextStarted();
        assertFalse(activity.handleShowFileChooser(callback, params(WebChromeClient.FileChooserParams.MODE_OPEN, "image/png", ".pdf")));
    }
}
