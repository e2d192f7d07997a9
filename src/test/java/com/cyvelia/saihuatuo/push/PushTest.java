/*
 * Robolectric tests of push. They cover picking a vendor channel from the device brand and
 * installed packages, and skipping registration when manifest keys are missing. They check that
 * PushTokenStore keeps tokens and tells the page about real changes through
 * __onAndroidPushTokenRefreshed(). They also turn notification clicks and intent extras into one
 * pending payload. The page reads that payload once through AndroidPush.getPendingNotification
 * after a __consumeAndroidPush() nudge. The vendor SDK stubs answer with tokens from
 * vendorpush.PushTokens.
 */
package com.cyvelia.saihuatuo.push;

import static com.cyvelia.saihuatuo.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.cyvelia.saihuatuo.MainActivity;
import com.cyvelia.saihuatuo.NativeLog;
import com.cyvelia.saihuatuo.SaiHuaTuoApp;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The tests count evaluated scripts that contain these calls to see how often the page was
     * notified.
     */
    private static final String REFRESHED = "__onAndroidPushTokenRefreshed()";
    private static final String CONSUME = "__consumeAndroidPush()";

    /**
     * Brand and manufacturer are set to the same value. Installed packages build up within a test,
     * because a later call adds to the earlier ones rather than replacing them.
     */
    private static void device(String brand, String... installed) {
        ShadowBuild.setBrand(brand);
        ShadowBuild.setManufacturer(brand);
        for (String name : installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app().getPackageManager()).installPackage(info);
        }
    }

    /**
     * This is the live metadata bundle Robolectric keeps for the app package, so edits here are
     * what the app reads in the same test.
     */
    private static Bundle manifestKeys() {
        return shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData;
    }

    @Test
    public void tokenReachesThePageWhenItArrives() throws Exception {
        device("Redmi");
        newProcess();
        MainActivity activity = launch().get();
        // Before privacy is agreed there is no registration, so both fields are empty.
        assertEquals("{\"token\":\"\",\"channel\":\"\"}", js(activity, "AndroidPush", "getPushToken"));
        // Agreeing starts registration. Because Redmi is a Xiaomi brand, one refresh script
        // follows with a non-empty xiaomi token.
        js(activity, "AndroidPrivacy", "agree");
        idle();
        JSONObject token = new JSONObject((String) js(activity, "AndroidPush", "getPushToken"));
        assertEquals("xiaomi", token.getString("channel"));
        assertFalse(token.getString("token").isEmpty());
        assertEquals(1, scripts(activity, REFRESHED).size());
        assertEquals("{}", js(activity, "AndroidPush", "getPendingNotification"));
    }

    @Test
    public void eachBrandRegistersWithItsVendor() throws Exception {
        SaiHuaTuoApp.setPrivacyAgreed(app(), true);
        // Each row holds the brand, the expected channel, and any packages to install. OnePlus
        // maps to oppo. Samsung has no vendor, so its expected channel is empty and the token must
        // stay at its seed.
        String[][] devices = {{"HONOR", "honor", "com.hihonor.id"}, {"HUAWEI", "huawei", "com.huawei.hwid"},
                {"Xiaomi", "xiaomi"}, {"OnePlus", "oppo"}, {"vivo", "vivo"}, {"Samsung", ""}};
        for (String[] d : devices) {
            device(d[0], java.util.Arrays.copyOfRange(d, 2, d.length));
            // The "none" seed lets waitFor see when a vendor token replaces it. For Samsung the
            // condition holds at once.
            PushTokenStore.saveToken(app(), "none", "none");
            newProcess();
            waitFor(() -> !PushTokenStore.getToken(app()).equals("none") || d[1].isEmpty());
            idle();
            JSONObject token = new JSONObject((String) js(launch().get(), "AndroidPush", "getPushToken"));
            assertEquals(d[0], d[1].isEmpty() ? "none" : d[1], token.getString("channel"));
            // Vendor tokens are expected to begin with the channel name and a dash, for example
            // "huawei-".
            assertTrue(d[0], token.getString("token").startsWith(d[1].isEmpty() ? "none" : d[1] + "-"));
        }
        // The Samsung row must have logged that no channel was chosen.
        assertTrue(NativeLog.getLogsJson(0).contains("选定推送通道: (无)"));
    }

    @Test
    public void missingVendorKeysSkipRegistration() throws Exception {
        SaiHuaTuoApp.setPrivacyAgreed(app(), true);
        // The Xiaomi app key is removed and the OPPO secret is overwritten. Each device must then
        // log a complaint naming its vendor key, and neither stores a token.
        manifestKeys().remove("XIAOMI_APPKEY");
        manifestKeys().putString("OPPO_APPSECRET", "OP-");
        device("Xiaomi");
        newProcess();
        assertTrue(NativeLog.getLogsJson(0).contains("小米 appId"));
        device("OPPO");
        newProcess();
        assertTrue(NativeLog.getLogsJson(0).contains("OPPO appKey"));
        idle();
        assertEquals("", PushTokenStore.getToken(app()));
    }

    @Test
    public void honorAndHuaweiServicesKeepNewTokens() throws Exception {
        newProcess();
        MainActivity activity = launch().get();
        // Each start carries its own startId. A real token is kept, an empty token is ignored, and
        // an error extra is only logged, as the asserts below expect.
        Robolectric.buildService(HuaweiPushService.class, new Intent().putExtra("token", "hms-1")).create().startCommand(0, 1);
        Robolectric.buildService(HuaweiPushService.class, new Intent().putExtra("token", "")).create().startCommand(0, 2);
        Robolectric.buildService(HuaweiPushService.class, new Intent().putExtra("error", "907135000")).create().startCommand(0, 3);
        idle();
        assertEquals("{\"token\":\"hms-1\",\"channel\":\"huawei\"}", js(activity, "AndroidPush", "getPushToken"));
        assertTrue(NativeLog.getLogsJson(0).contains("华为 token 获取异常: 907135000"));
        Robolectric.buildService(HonorPushService.class, new Intent().putExtra("token", "honor-1")).create().startCommand(0, 1);
        Robolectric.buildService(HonorPushService.class, new Intent().putExtra("token", "")).create().startCommand(0, 2);
        idle();
        assertEquals("{\"token\":\"honor-1\",\"channel\":\"honor\"}", js(activity, "AndroidPush", "getPushToken"));
        // Only hms-1 and honor-1 announced a change, so the empty tokens add no refresh scripts.
        assertEquals(2, scripts(activity, REFRESHED).size());
    }

    @Test
    public void vendorClicksOpenTheAppAndReachThePageOnce() throws Exception {
        newProcess();
        MainActivity activity = launch().get();
        MiPushMessage xiaomi = new MiPushMessage();
        // The leading space is kept: the payload is handed back exactly as sent.
        xiaomi.setContent(" {\"route\":\"/exam/7\"}");
        app().sendBroadcast(new Intent(PushMessageReceiver.ACTION).setPackage(app().getPackageName())
                .putExtra(PushMessageReceiver.KEY_CLICKED, xiaomi));
        idle();
        // A click must bring MainActivity up as well as queue the payload.
        Intent launched = shadowOf((android.app.Application) app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals(1, scripts(activity, CONSUME).size());
        assertEquals(" {\"route\":\"/exam/7\"}", js(activity, "AndroidPush", "getPendingNotification"));
        // Reading consumes the payload, so the second read gives "{}".
        assertEquals("{}", js(activity, "AndroidPush", "getPendingNotification"));
        // After a further second the nudge count is still one, so the page is not nudged again.
        idleFor(1000);
        assertEquals(1, scripts(activity, CONSUME).size());

        UPSNotificationMessage vivo = new UPSNotificationMessage();
        // vivo click params arrive as a map and become a JSON object.
        vivo.setParams(Collections.singletonMap("route", "msg-1"));
        app().sendBroadcast(new Intent(OpenClientPushMessageReceiver.ACTION).setPackage(app().getPackageName())
                .putExtra(OpenClientPushMessageReceiver.KEY_CLICKED, vivo));
        idle();
        assertEquals("{\"route\":\"msg-1\"}", js(activity, "AndroidPush", "getPendingNotification"));

        // Xiaomi content that is not JSON leaves nothing pending. A bad string in a notification
        // intent's extras is different: it is wrapped under its key, as the next test shows.
        xiaomi.setContent("plain text");
        new XiaomiPushReceiver().onReceive(app(), new Intent().putExtra(PushMessageReceiver.KEY_CLICKED, xiaomi));
        assertEquals("{}", PushTokenStore.consumePendingNotification(app()));
        assertFalse(PushTokenStore.hasPendingNotification(app()));
    }

    @Test
    public void notificationIntentExtrasBecomeThePendingPayload() throws Exception {
        newProcess();
        // Four extras go in. The data JSON is merged in, adding route and n, and the title is
        // trimmed. profile "0" and the int count are dropped, leaving three keys.
        Intent tap = new Intent(app(), MainActivity.class)
                .putExtra("data", "{\"route\":\"/exam/7\",\"n\":2}")
                .putExtra("title", " 考核提醒 ")
                .putExtra("profile", "0")
                .putExtra("count", 3);
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, tap).setup();
        MainActivity activity = controller.get();
        // The extras are cleared once read, so the same intent cannot queue the payload again.
        assertNull(activity.getIntent().getExtras());
        assertFalse(scripts(activity, CONSUME).isEmpty());
        JSONObject payload = new JSONObject((String) js(activity, "AndroidPush", "getPendingNotification"));
        assertEquals(3, payload.length());
        assertEquals("/exam/7", payload.getString("route"));
        assertEquals(2, payload.getInt("n"));
        assertEquals("考核提醒", payload.getString("title"));

        controller.newIntent(new Intent().putExtra("msg", "{bad json}"));
        assertEquals("{\"msg\":\"{bad json}\"}", js(activity, "AndroidPush", "getPendingNotification"));
        // With only a profile and a blank value there is nothing to deliver, so the parser returns
        // null and nothing is queued.
        controller.newIntent(new Intent().putExtra("profile", "0").putExtra("blank", " "));
        assertNull(PushIntentParser.parse(activity.getIntent()));
        assertEquals("{}", js(activity, "AndroidPush", "getPendingNotification"));
    }

    @Test
    public void honorDevicesFallBackToHuaweiAndSameTokensAreNotAnnounced() throws Exception {
        // When both Honor and Huawei packages are present, Honor is chosen. With neither Honor
        // package installed, an HONOR brand falls back to Huawei.
        device("HONOR", "com.huawei.hwid");
        assertEquals(PushChannel.HUAWEI, PushChannel.detect(app()));
        device("HONOR", "com.hihonor.id");
        assertEquals(PushChannel.HONOR, PushChannel.detect(app()));
        device("HUAWEI");
        assertEquals(PushChannel.HUAWEI, PushChannel.detect(app()));

        newProcess();
        MainActivity activity = launch().get();
        // Only the first save announces. Repeating vivo/t1, saving the same token under oppo, and
        // saving an empty token add no refresh script, yet the stored channel ends up as oppo.
        PushTokenStore.saveToken(app(), "vivo", "t1");
        PushTokenStore.saveToken(app(), "vivo", "t1");
        PushTokenStore.saveToken(app(), "oppo", "t1");
        PushTokenStore.saveToken(app(), "oppo", "");
        idle();
        assertEquals(1, scripts(activity, REFRESHED).size());
        assertEquals("oppo", PushTokenStore.getChannel(app()));
    }
}
