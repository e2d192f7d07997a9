/*
 * Drives the page-facing number-login interface under Robolectric and checks what the page
 * receives back. Each test starts a fresh process, launches the main screen, calls
 * "AndroidJVerification" methods through the js helper and reads answers stored for a request id
 * under the __jverifyCallback global. The cases cover tokens per scene, the refusal without
 * cellular data, the sheet buttons and dismiss answering only once, and initialisation waiting for
 * privacy consent. Consent is stored before newProcess, so the restarted process sees it at
 * startup.
 */
package com.cyvelia.saihuatuo;

import static com.cyvelia.saihuatuo.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class JVerificationTest {
    /**
     * Global that answers are delivered through; callback() reads the result for one request id
     * under it, and scripts() is searched for the id to count deliveries.
     */
    private static final String CALLBACK = "window.__jverifyCallback";

    /**
     * Consent must be saved before newProcess, or the new process starts without it; idle then
     * drains the looper so startup work is done before any assertion.
     */
    private static MainActivity consentedScreen() throws Exception {
        SaiHuaTuoApp.setPrivacyAgreed(app(), true);
        newProcess();
        MainActivity activity = launch().get();
        idle();
        return activity;
    }

    /**
     * Searches only the direct children of the latest dialog's first content view for a TextView
     * whose text equals the given string. Nested views are not reached, and null comes back when
     * nothing matches, which the close-only sheet check relies on.
     */
    private static View view(String text) {
        Dialog page = ShadowDialog.getLatestDialog();
        ViewGroup sheet = (ViewGroup) page.findViewById(android.R.id.content);
        sheet = (ViewGroup) sheet.getChildAt(0);
        for (int i = 0; i < sheet.getChildCount(); i++) {
            View v = sheet.getChildAt(i);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        }
        return null;
    }

    @Test
    public void numberLoginGivesThePageATokenForEachScene() throws Exception {
        MainActivity activity = consentedScreen();
        assertEquals(true, js(activity, "AndroidJVerification", "isReady"));
        assertEquals(true, js(activity, "AndroidJVerification", "checkEnable"));
        // Prefetch does not finish inside the call, so the looper is drained before isPrefetched
        // is checked.
        js(activity, "AndroidJVerification", "prefetch");
        idle();
        assertEquals(true, js(activity, "AndroidJVerification", "isPrefetched"));
        // Two requests with different ids and scenes are queued before one idle; each answer must
        // reach its own id, and the two tokens must be non-empty and differ.
        js(activity, "AndroidJVerification", "getToken", "L1", 5000, "login");
        js(activity, "AndroidJVerification", "getToken", "V1", 5000, "verify");
        idle();
        String login = callback(activity, CALLBACK, "L1").getString("token");
        String verify = callback(activity, CALLBACK, "V1").getString("token");
        assertFalse(login.isEmpty());
        assertNotEquals(login, verify);
    }

    @Test
    public void withoutCellularTheCodeAndAFriendlyTextComeBack() throws Exception {
        MainActivity activity = consentedScreen();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected Wi-Fi one, so the cellular check fails and
        // checkEnable answers false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(false, js(activity, "AndroidJVerification", "checkEnable"));
        // Called with only an id and a timeout, no scene; the refusal still comes back through the
        // callback with code 2016 and a readable message.
        js(activity, "AndroidJVerification", "getToken", "W1", 5000);
        idle();
        JSONObject result = callback(activity, CALLBACK, "W1");
        assertEquals(2016, result.getInt("code"));
        assertTrue(result.getString("error").startsWith("本机号码登录需要开启蜂窝数据"));
    }

    @Test
    public void switchOrCloseAnswersFirstAndTheLaterResultIsDropped() throws Exception {
        MainActivity activity = consentedScreen();
        // Tapping the other-number button closes the sheet at once and answers -1001; exactly one
        // script mentioning "S1" shows that a later result for the same request is not delivered
        // again.
        js(activity, "AndroidJVerification", "getToken", "S1", 5000, "login");
        view("其他手机号登录").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        idle();
        assertEquals(-1001, callback(activity, CALLBACK, "S1").getInt("code"));
        assertEquals(1, scripts(activity, "\"S1\"").size());

        // The verify scene's sheet has no other-number button, so only the close mark can end it,
        // and that answers 6002.
        js(activity, "AndroidJVerification", "getToken", "C1", 5000, "verify");
        assertNull(view("其他手机号登录"));
        view("✕").performClick();
        idle();
        assertEquals(6002, callback(activity, CALLBACK, "C1").getInt("code"));
        assertEquals(1, scripts(activity, "\"C1\"").size());

        js(activity, "AndroidJVerification", "getToken", "D1", 5000, "verify");
        // Dismissing twice must still give a single answer for D1: code 6002 with the cancel text.
        js(activity, "AndroidJVerification", "dismissLoginAuth");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        js(activity, "AndroidJVerification", "dismissLoginAuth");
        idle();
        JSONObject dismissed = callback(activity, CALLBACK, "D1");
        assertEquals(6002, dismissed.getInt("code"));
        assertEquals("已取消", dismissed.getString("error"));
        assertEquals(1, scripts(activity, "\"D1\"").size());
    }

    @Test
    public void withoutConsentNoTokenIsGivenAndInitWaitsForConsentWithoutUsingUpItsOnce() throws Exception {
        // No consent is stored here, so the new process starts without it.
        newProcess();
        MainActivity activity = launch().get();
        idle();
        assertEquals(false, js(activity, "AndroidJVerification", "isReady"));
        js(activity, "AndroidJVerification", "getToken", "N1", 5000, "login");
        // Advances the looper clock 8100 ms, past the 5000 ms timeout passed in, before the
        // refusal is read; it carries an error text but no token.
        idleFor(8100);
        JSONObject refused = callback(activity, CALLBACK, "N1");
        assertFalse(refused.has("token"));
        assertEquals("本机号码登录未完成，请换其他手机号登录", refused.getString("error"));
        assertEquals(false, js(activity, "AndroidJVerification", "isPrefetched"));
        assertTrue(NativeLog.getLogsJson(0).contains("隐私未同意，跳过 JVerification 初始化"));
        // Agreeing later through the privacy interface must still run initialisation and prefetch,
        // showing the skipped start did not use up the one-time init.
        js(activity, "AndroidPrivacy", "agree");
        idle();
        assertEquals(true, js(activity, "AndroidJVerification", "isReady"));
        assertEquals(true, js(activity, "AndroidJVerification", "isPrefetched"));
    }
}
