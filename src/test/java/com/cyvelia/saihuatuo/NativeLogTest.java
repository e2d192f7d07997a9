/*
 * Covers the in-memory native log queue, its JSON file in the cache directory and its crash and
 * lifecycle hooks. Records carry t (time), l (level), c (category) and m (message). The category
 * is derived from the tag unless it is passed directly. The tests read records back through the
 * page interface or through getLogsJson, flush the file, then re-run start by resetting the static
 * started flag through reflection. This mimics a new process start that loads the saved file and
 * wraps the existing crash handler.
 */
package com.cyvelia.saihuatuo;

import static com.cyvelia.saihuatuo.AppTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativeLogTest {
    /**
     * The file NativeLog persists records to; tests read it directly and seed it with their own
     * records.
     */
    private File file;

    @Before
    public void setUp() throws Exception {
        newProcess();
        file = new File(app().getCacheDir(), "native_logs.json");
    }

    /**
     * The since value goes to the page interface as a double, so NaN and negative times can be
     * tested.
     */
    private static JSONArray logs(MainActivity activity, double since) throws Exception {
        return new JSONArray((String) js(activity, "AndroidNativeLog", "getLogs", since));
    }

    private static JSONObject last(JSONArray logs) throws Exception {
        return logs.getJSONObject(logs.length() - 1);
    }

    @Test
    public void pageReadsCategorisedRecordsSinceATime() throws Exception {
        MainActivity activity = launch().get();
        NativeLog.i("PangleAdManager", "splash");
        // The splash record's own time serves as the threshold, and the 5 ms sleep gives the next
        // records later times. Only those two records come back, so a record whose time equals
        // since is excluded.
        long since = last(logs(activity, 0)).getLong("t");
        Thread.sleep(5);
        NativeLog.w("PushTokenManager", "token");
        NativeLog.e("JVerification", "gone", new IllegalStateException("boom"));
        JSONArray recent = logs(activity, since);
        assertEquals(2, recent.length());
        // PushTokenManager maps to push, with the tag put in brackets before the message;
        // JVerification maps to auth, and the exception's class and message are appended to the
        // text.
        assertEquals("push", recent.getJSONObject(0).getString("c"));
        assertEquals("warn", recent.getJSONObject(0).getString("l"));
        assertEquals("[PushTokenManager] token", recent.getJSONObject(0).getString("m"));
        assertEquals("auth", recent.getJSONObject(1).getString("c"));
        assertTrue(recent.getJSONObject(1).getString("m").contains("IllegalStateException: boom"));
        // NaN matches no record, while -1 precedes every time and returns them all.
        assertEquals(0, logs(activity, Double.NaN).length());
        assertTrue(logs(activity, -1).length() > 2);
    }

    @Test
    public void tagsPickTheCategoryInOrder() throws Exception {
        // Each pair is a tag and its expected category, and the tag is the assertion message.
        // Prefix-like tags such as HuaweiPushService and OppoApk land in push, while null and
        // MainActivity fall back to native.
        String[][] cases = {{"PangleAdManager", "ad"}, {"HuaweiPushService", "push"}, {"OppoApk", "push"},
                {"ApkUpdater", "update"}, {"JVerification", "auth"}, {null, "native"}, {"MainActivity", "native"}};
        for (String[] c : cases) {
            NativeLog.d(c[0], "x");
            assertEquals(c[0], c[1], last(new JSONArray(NativeLog.getLogsJson(0))).getString("c"));
        }
        // With log() the category is given directly and the message is stored without a tag
        // prefix.
        NativeLog.log("warn", "webview", "direct");
        JSONObject direct = last(new JSONArray(NativeLog.getLogsJson(0)));
        assertEquals("webview", direct.getString("c"));
        assertEquals("direct", direct.getString("m"));
    }

    @Test
    public void queueKeepsTheNewest1500AndCutsLongMessages() throws Exception {
        // After 1600 records only the newest 1500 stay, so the first remaining one is n100 (1600 −
        // 1500 = 100).
        for (int i = 0; i < 1600; i++) NativeLog.log("info", "native", "n" + i);
        JSONArray logs = new JSONArray(NativeLog.getLogsJson(0));
        assertEquals(1500, logs.length());
        assertEquals("n100", logs.getJSONObject(0).getString("m"));
        // A 700-character message is cut to its first 600 characters plus an ellipsis.
        NativeLog.log("info", "native", "y".repeat(700));
        assertEquals("y".repeat(600) + "…", last(new JSONArray(NativeLog.getLogsJson(0))).getString("m"));
    }

    @Test
    public void fileKeepsThreeDaysAndGoesBeforeWhatThisStartLogged() throws Exception {
        NativeLog.log("info", "native", "saved");
        // flushNow must write the file before returning, because the file is read right after.
        NativeLog.flushNow();
        JSONArray saved = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("saved", last(saved).getString("m"));
        long now = System.currentTimeMillis();
        // Seeds three records: one four days old, one an hour old and one with no t field.
        saved = new JSONArray()
                .put(new JSONObject().put("t", now - 4L * 24 * 3600 * 1000).put("l", "info").put("c", "native").put("m", "old"))
                .put(new JSONObject().put("t", now - 3600 * 1000).put("l", "info").put("c", "native").put("m", "recent"))
                .put(new JSONObject().put("l", "info").put("c", "native").put("m", "no time"));
        Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        // Resetting the static flag lets start() run again as it would in a new process.
        org.robolectric.util.ReflectionHelpers.setStaticField(NativeLog.class, "started", false);
        NativeLog.log("info", "native", "before start");
        NativeLog.start((android.app.Application) app());
        JSONArray logs = new JSONArray(NativeLog.getLogsJson(0));
        // Loaded file records come first, so the hour-old one heads the queue, and the record
        // logged before start is still kept.
        assertEquals("recent", logs.getJSONObject(0).getString("m"));
        assertTrue(logs.toString().contains("before start"));
        // The record older than three days and the one with no time are dropped on load.
        assertFalse(NativeLog.getLogsJson(0).contains("\"old\""));
        assertFalse(NativeLog.getLogsJson(0).contains("no time"));
    }

    @Test
    public void crashesAreWrittenBeforeThePreviousHandlerAndLifecycleIsLogged() throws Exception {
        ActivityController<MainActivity> controller = launch();
        // Pausing and stopping the only screen should log the background record last, after the
        // earlier foreground record.
        controller.pause().stop();
        JSONArray logs = new JSONArray(NativeLog.getLogsJson(0));
        assertTrue(logs.toString().contains("原生：进入前台 MainActivity"));
        assertTrue(last(logs).getString("m").startsWith("原生：进入后台"));

        // The current default handler is saved and restored below so later tests keep it.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = {null};
        org.robolectric.util.ReflectionHelpers.setStaticField(NativeLog.class, "started", false);
        // A recording handler is installed before start(), so start() wraps it as the previous
        // handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        NativeLog.start((android.app.Application) app());
        RuntimeException crash = new RuntimeException("fatal");
        // Calls the wrapping handler directly; it must write an error-level crash record to the
        // file and then hand the same throwable to the previous handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertSame(crash, passedOn[0]);
        JSONObject record = last(new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        assertEquals("crash", record.getString("c"));
        assertEquals("error", record.getString("l"));
        assertTrue(record.getString("m").contains("RuntimeException: fatal"));
    }

    @Test
    public void turningTheOnlyScreenIsNoTripToTheBackground() throws Exception {
        // The in-app browser is the only screen here; a configuration change destroys and
        // recreates it.
        android.content.Intent intent = new android.content.Intent(app(), InAppBrowserActivity.class)
                .putExtra("url", "https://landing.app.example/help");
        ActivityController<InAppBrowserActivity> browser =
                org.robolectric.Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup();
        android.content.res.Configuration turned = new android.content.res.Configuration(app().getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        browser.configurationChange(turned);
        String logs = NativeLog.getLogsJson(0);
        // The destroy is logged, but no background record is written and the foreground record
        // appears just once.
        assertTrue(logs.contains("InAppBrowserActivity 销毁（系统回收或配置变更）"));
        assertFalse(logs.contains("进入后台"));
        assertEquals(logs.indexOf("进入前台"), logs.lastIndexOf("进入前台"));
        // A real pause and stop does log the trip to the background.
        browser.pause().stop();
        assertTrue(NativeLog.getLogsJson(0).contains("进入后台"));
    }
}
