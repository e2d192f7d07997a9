/*
 * Robolectric tests of the cold-start splash ad. Before each test, privacy is agreed and ads are
 * on. A fresh process and launch then lay an overlay over the activity's content. The tests check
 * when that overlay goes away, which events the page drains through the AndroidPangle bridge, and
 * that work held back for the splash runs once it ends. The ad view comes from the CSJSplashAd
 * stub, which closes itself after 3000 ms or when it is tapped.
 */
package com.cyvelia.saihuatuo;

import static com.cyvelia.saihuatuo.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PangleAdTest {
    @Before
    public void setUp() {
        SaiHuaTuoApp.setPrivacyAgreed(app(), true);
        SaiHuaTuoApp.setAdEnabled(app(), true);
    }

    /**
     * Child 0 is the page. While an overlay shows, it sits at index 1, so the child count tells
     * whether it is still there.
     */
    private static ViewGroup content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void coldStartSplashShowsThenLetsTheWaitingReloadRun() throws Exception {
        // This seeds a stored native_app_version before the new process. The launch below then
        // asks for one reload, which the test expects to be held until the splash closes.
        app().getSharedPreferences("saihuatuo_cache", Context.MODE_PRIVATE).edit()
                .putString("native_app_version", "0.9.0").commit();
        newProcess();
        MainActivity activity = launch().get();
        assertTrue(PangleAdManager.isColdStartSplashActive());
        // Two children means the page plus the splash overlay.
        assertEquals(2, content(activity).getChildCount());
        idle();
        // Even after the page answers the localStorage read, the reload is still held because the
        // splash is up.
        answer(activity, "localStorage.getItem", "\"1\"");
        assertEquals(0, shadowOf(webView(activity)).getReloadInvocations());
        // 3000 ms matches CSJSplashAd.COUNTDOWN_MS, so the ad closes itself by countdown. That
        // removes the overlay and releases the single reload.
        idleFor(3000);
        assertFalse(PangleAdManager.isColdStartSplashActive());
        assertEquals(1, content(activity).getChildCount());
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        JSONArray events = new JSONArray((String) js(activity, "AndroidPangle", "drainAdEvents"));
        assertEquals(2, events.length());
        assertEquals("splash_show", events.getJSONObject(0).getString("type"));
        assertEquals("splash_close", events.getJSONObject(1).getString("type"));
        assertTrue(events.getJSONObject(1).getLong("t") >= events.getJSONObject(0).getLong("t"));
        // Draining empties the queue, so a second drain right after gives "[]".
        assertEquals("[]", js(activity, "AndroidPangle", "drainAdEvents"));
    }

    @Test
    public void tappedSplashIsClickedAndClosed() throws Exception {
        newProcess();
        MainActivity activity = launch().get();
        idle();
        FrameLayout splash = (FrameLayout) content(activity).getChildAt(1);
        View ad = splash.getChildAt(0);
        // The stub's click listener reports a click, then closes with CLOSE_TYPE_CLICK_JUMP, which
        // ends the splash at once.
        ad.performClick();
        assertFalse(PangleAdManager.isColdStartSplashActive());
        // The one-slot array lets the lambda record that it ran. With no splash active, the action
        // must run inside the call, not after the 9000 ms limit.
        Runnable[] ran = {null};
        PangleAdManager.runAfterColdStartSplash(() -> ran[0] = () -> {}, 9000);
        assertNotNull(ran[0]);
        JSONArray events = new JSONArray(PangleAdManager.drainEvents(app()));
        // Index 0 holds the show event, so the click and close follow at 1 and 2.
        assertEquals("splash_click", events.getJSONObject(1).getString("type"));
        assertEquals("splash_close", events.getJSONObject(2).getString("type"));
    }

    @Test
    public void withTheSwitchOffTheLaunchCoverShowsInstead() throws Exception {
        newProcess();
        MainActivity first = launch().get();
        // The switch is set through the page bridge and must persist into the next process.
        js(first, "AndroidPangle", "setAdEnabled", false);
        assertEquals(false, js(first, "AndroidPangle", "isAdEnabled"));
        // This drains the first launch's events so the final check sees only the second launch.
        PangleAdManager.drainEvents(app());
        newProcess();
        MainActivity activity = launch().get();
        assertFalse(PangleAdManager.isColdStartSplashActive());
        // With ads off, index 1 holds a launch cover instead of an ad. removeOverlay must detach
        // it, and no ad events are recorded.
        FrameLayout cover = (FrameLayout) content(activity).getChildAt(1);
        PangleAdManager.removeOverlay(cover);
        assertNull(cover.getParent());
        assertEquals("[]", js(activity, "AndroidPangle", "drainAdEvents"));
    }
}
