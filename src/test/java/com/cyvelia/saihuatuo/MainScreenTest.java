/*
 * Checks the main screen's setup on launch and its recovery paths under Robolectric. The tests
 * cover which page URL and JavaScript interfaces are registered, the edge-to-edge window settings,
 * the safe-area value that is pushed to the page, and the orientation on phone and tablet sizes.
 * They also cover how long the launch cover stays up, and the rebuild after a lost renderer. Each
 * test starts from a fresh process.
 */
package com.cyvelia.saihuatuo;

import static com.cyvelia.saihuatuo.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Fifteen interface names; the launch test requires every one of them to be registered on the
     * web view.
     */
    private static final String[] INTERFACES = {"AndroidSafeArea", "AndroidNativeLog", "AndroidAppAttest",
            "AndroidNotification", "AndroidSettings", "AndroidInAppBrowser", "AndroidAntiCheat", "AndroidDevice",
            "AndroidScreen", "AndroidPush", "AndroidPrivacy", "AndroidPangle", "AndroidUpdater", "AndroidAlipay",
            "AndroidJVerification"};

    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    /** Also the README's start: prints what the screen loaded. */
    @Test
    public void launchLoadsTheWebAppEdgeToEdgeWithEveryInterface() throws Exception {
        MainActivity activity = launch().get();
        idle();
        String url = shadowOf(webView(activity)).getLastLoadedUrl();
        List<String> registered = new ArrayList<>();
        for (String name : INTERFACES) {
            if (shadowOf(webView(activity)).getJavascriptInterface(name) != null) registered.add(name);
        }
        System.out.println("MainActivity loaded " + url + "\nJS interfaces: " + registered);
        assertEquals("https://localhost", url);
        assertEquals(INTERFACES.length, registered.size());
        assertTrue(shadowOf(webView(activity)).getJavascriptInterface("AndroidAppAttest") instanceof AppAttestManager);

        // Edge-to-edge needs three things at once: the window draws the system bar backgrounds,
        // the layout extends into short-edge cutouts, and the status bar colour is 0, which is
        // fully transparent.
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertNotEquals(0, window.flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.layoutInDisplayCutoutMode);
        assertEquals(0, activity.getWindow().getStatusBarColor());
        // The page's safe-area top must be positive, and the same pixel value must appear in a
        // script that sets the --safe-area-top CSS variable.
        int top = (int) js(activity, "AndroidSafeArea", "getSafeAreaTop");
        assertTrue(top > 0);
        assertFalse(scripts(activity, "--safe-area-top', '" + top + "px'").isEmpty());
        // Phones leave orientation unspecified; the sw600dp test below expects FULL_USER instead.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletMayTurn() throws Exception {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, launch().get().getRequestedOrientation());
    }

    @Test
    public void launchCoverStaysUntilTheAppRendersOrSixSecondsPass() throws Exception {
        MainActivity activity = launch().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Right after launch the content view holds two children, the web view and the cover.
        assertEquals(2, content.getChildCount());
        idleFor(200);
        // A false answer to the app-element check keeps the cover; a true answer removes it at
        // once, leaving one child.
        answer(activity, "getElementById('app')", "false");
        idleFor(200);
        assertEquals(2, content.getChildCount());
        answer(activity, "getElementById('app')", "true");
        assertEquals(1, content.getChildCount());

        MainActivity slow = launch().get();
        ViewGroup slowContent = slow.findViewById(android.R.id.content);
        // After 6100 ms the cover is still there until the next check comes back; that check's
        // false answer then removes it, because the six-second limit has passed.
        idleFor(6100);
        assertEquals(2, slowContent.getChildCount());
        answer(slow, "getElementById('app')", "false");
        idleFor(200);
        assertEquals(1, slowContent.getChildCount());
    }

    @Test
    public void pageLoadIsTimedAndALostRendererRebuildsThePageOnce() throws Exception {
        ActivityController<MainActivity> controller = launch();
        WebView webView = webView(controller.get());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Simulated start and finish events should leave a timed load record in the native log.
        client.onPageStarted(webView, "https://localhost", null);
        client.onPageFinished(webView, "https://localhost");
        assertTrue(NativeLog.getLogsJson(0).contains("页面加载完成"));

        // Minimal detail reporting a crash; the renderer priority is not used by these assertions.
        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        // The first loss is handled: the method returns true, the old WebView is destroyed and,
        // after idle, a new WebView replaces it with no cover added back.
        assertTrue(client.onRenderProcessGone(webView, crash));
        assertTrue(shadowOf(webView).wasDestroyCalled());
        idle();
        MainActivity rebuilt = controller.get();
        assertNotSame(webView, webView(rebuilt));
        assertEquals(1, ((ViewGroup) rebuilt.findViewById(android.R.id.content)).getChildCount());
        // A second loss soon after is not handled again: the method returns false and logs the
        // repeated-loss message.
        assertFalse(client.onRenderProcessGone(webView(rebuilt), crash));
        assertTrue(NativeLog.getLogsJson(0).contains("15 秒内第二次"));
    }
}
