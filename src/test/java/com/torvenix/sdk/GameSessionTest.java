/*
 * Runs the SDK end to end against a local PluginServer. Each test resets the SDK, points it at a
 * fresh server, creates a host Activity and calls BMApi.newInstance, and the server closes
 * afterwards. signIn completes sign-in on the plugin's screen, and pay starts a payment and taps
 * one billing button. Outcomes collect in logins and events, and the assertions compare those
 * lists, toasts, log lines and the plugin's static fields.
 */
package com.torvenix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.torvenix.stub.PluginServer;

import hw.jokebm.PluginLoader;
import hw.jokebm.SdkBroadcastListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameSessionTest {
    private final List<Bundle> logins = new ArrayList<>();
    /**
     * Outcomes are stored as short strings such as "cancel o-3", so a single list comparison
     * checks both what arrived and in what order.
     */
    private final List<String> events = new ArrayList<>();
    private final BMPaymentCallbackListener payments = new BMPaymentCallbackListener() {
        @Override
        public void onPaymentSuccess(int code, String msg, String orderNum) {
            events.add("success " + code + " " + orderNum);
        }

        @Override
        public void onPaymentError(int code, String msg, String orderNum) {
            events.add("error " + code + " " + orderNum);
        }

        @Override
        public void onPayCancel(String orderNum) {
            events.add("cancel " + orderNum);
        }
    };
    private PluginServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        server = new PluginServer();
        // Set before newInstance, so the SDK's requests go to this test's server.
        PluginLoader.API_BASE_URL = server.baseUrl();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        BMApi.newInstance(game, 1, "game");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void signIn(String account) throws Exception {
        BMApi.sInstance.bmLogin280Dialog(game, logins::add);
        // awaitPluginScreen picks up the sign-in Activity the call above started, and the account
        // is submitted there.
        SdkTestSupport.signIn(SdkTestSupport.awaitPluginScreen(game), account);
    }

    private static Bundle order(String product, long amount, String orderNo, String role) {
        Bundle order = new Bundle();
        order.putString(BMApi.PRODUCT_NAME, product);
        order.putLong(BMApi.TOTAL_AMOUNT, amount);
        order.putString(BMApi.GAME_ORDER_NO, orderNo);
        order.putString(BMApi.USER_ROLE_NAME, role);
        return order;
    }

    /** Starts a payment and taps the billing screen's button: 1 is Pay, 2 is Cancel. */
    private Activity pay(String orderNo, int button) throws Exception {
        BMApi.bmPay280Activity(order("Gems", 99, orderNo, "Hero"), payments);
        Activity payScreen = SdkTestSupport.awaitPluginScreen(game);
        ((ViewGroup) ((ViewGroup) payScreen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(button).performClick();
        // Idling runs the posted answers, so the outcome is recorded before pay returns.
        shadowOf(Looper.getMainLooper()).idle();
        return payScreen;
    }

    private Object pluginField(String name) throws Exception {
        // Reads a public static field of the plugin's init class; null is passed because the field
        // is static.
        return SdkTestSupport.plugin().classLoader.loadClass("com.torvenix.plugin.mvp.BmPluginInIt").getField(name).get(null);
    }

    @Test
    public void beforeSignInPayAndReportsOnlyToast() {
        BMApi.bmPay280Activity(order("Gems", 99, "o-1", "Hero"), payments);
        assertEquals("Please sign in to continue", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        BMApi.reportGameUserInfo(new Bundle());
        assertEquals("Please sign in to continue", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        BMApi.reportServiceInfo("S1");
        assertEquals("Please sign in to continue", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void eachPaymentCheckGivesItsToastAndStartsNothing() throws Exception {
        signIn("alice");
        // Each order breaks one rule: an empty name, a negative amount, an empty order number, or
        // an 81-character role name. The toasts line up by index.
        Bundle[] bad = {order("", 1, "o-1", "Hero"), order("Gems", -1, "o-1", "Hero"),
                order("Gems", 1, "", "Hero"), order("Gems", 1, "o-1", "x".repeat(81))};
        String[] toasts = {"Product name must be 1–[X] characters", "Price cannot be negative",
                "Order ID must be 1–[X] characters", "Character name must be 1–[X] chars"};
        for (int i = 0; i < bad.length; i++) {
            BMApi.bmPay280Activity(bad[i], payments);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void paymentAnswersReachTheGame() throws Exception {
        signIn("alice");
        // The order arrives in the intent under "paysdk". Its pay_env is 1 here, and the expected
        // list shows that this first payment ends in error -1.
        Bundle sent = pay("o-1", 1).getIntent().getBundleExtra("paysdk");
        assertEquals(BMApi.hwCpGameID, sent.getInt("cpGameId"));
        assertEquals(1, sent.getInt("pay_env"));
        assertEquals("Gems", sent.getString(BMApi.PRODUCT_NAME));

        // setPaid(true) makes the plugin's billing succeed, and setting neturl to true makes the
        // next payment carry pay_env 2.
        SdkTestSupport.plugin().classLoader.loadClass("com.torvenix.paysdk.PayActivity")
                .getMethod("setPaid", boolean.class).invoke(null, true);
        game.getSharedPreferences("hostmain", Context.MODE_PRIVATE).edit().putBoolean("neturl", true).commit();
        assertEquals(2, pay("o-2", 1).getIntent().getBundleExtra("paysdk").getInt("pay_env"));
        pay("o-3", 2);

        assertEquals(List.of("error -1 o-1", "success 0 o-2", "cancel o-3"), events);
    }

    @Test
    public void reportsReachThePlugin() throws Exception {
        signIn("alice");
        Bundle role = new Bundle();
        role.putString(BMApi.USER_ROLEID, "r-42");
        BMApi.reportGameUserInfo(role);
        BMApi.reportServiceInfo("S1");

        List<String> received = new ArrayList<>();
        // The plugin logs each report under its tag, and the role bundle's toString must match
        // exactly.
        ShadowLog.getLogsForTag("com.torvenix.plugin").forEach(log -> received.add(log.msg));
        assertTrue(received.contains("reportGameUserInfo " + role));
        assertTrue(received.contains("reportServiceInfo S1"));
    }

    @Test
    public void logOutWithoutPluginStopsAutoLogin() {
        // No sign-in happens first, yet logOut still writes both no-auto flags to bmsdk_config.
        BMApi.logOut(game);

        SharedPreferences config = game.getSharedPreferences("bmsdk_config", Context.MODE_PRIVATE);
        assertTrue(config.getBoolean("login_no_auto", false));
        assertTrue(config.getBoolean("login_min_account_no_auto", false));
    }

    @Test
    public void logOutAndOnDestroySignThePluginOut() throws Exception {
        signIn("alice");
        BMApi.logOut(game);
        // The plugin's account field is cleared by logOut and, after a second sign-in, by
        // onDestroy.
        assertNull(pluginField("account"));

        signIn("bob");
        assertEquals("bob", pluginField("account"));
        BMApi.sInstance.onDestroy();
        assertNull(pluginField("account"));
    }

    @Test
    public void accountSwitchReachesTheGame() throws Exception {
        List<String> switched = new ArrayList<>();
        // Only the second sign-in, which replaces the first account, counts as a switch, while
        // logins receives both sign-ins.
        BMApi.bmAccountSwitch280(bundle -> switched.add(bundle.getString("com.torvenix.sdk.code")));
        signIn("alice");
        signIn("bob");

        assertEquals(List.of("bob"), switched);
        assertEquals(2, logins.size());
    }

    @Test
    public void jiaLibCallbackGetsPluginInitStatus() throws Exception {
        // The JiaLib listener is set before sign-in, and the plugin's init result with status 1
        // then shows up as a log line.
        BMApi.initJiaLib();
        signIn("alice");

        assertTrue(ShadowLog.getLogsForTag("com.torvenix.bm").stream()
                .anyMatch(log -> log.msg.equals("JiaLib entity.getStatus() == 1")));
    }

    @Test
    public void broadcastListenerHearsPaymentsAndLogout() throws Exception {
        // The test keeps no reference to this listener, so only what its constructor does lets it
        // hear events.
        new SdkBroadcastListener(game) {
            @Override
            public void onLogout(String uid, String username) {
                events.add("logout " + uid + " " + username);
            }

            @Override
            public void onPaySuccess(int code, String message, String orderNo) {
                events.add("paid " + code + " " + message + " " + orderNo);
            }

            @Override
            public void onPayError(int code, String message, String orderNo) {
                events.add("unpaid " + code + " " + message + " " + orderNo);
            }
        };
        signIn("alice");
        pay("o-1", 1);
        SdkTestSupport.plugin().classLoader.loadClass("com.torvenix.paysdk.PayActivity")
                .getMethod("setPaid", boolean.class).invoke(null, true);
        pay("o-2", 1);
        BMApi.logOut(game);
        shadowOf(Looper.getMainLooper()).idle();

        // Each payment reaches the game's listener first and the broadcast listener second. The
        // logout uid is the account name's hashCode with the sign bit masked off, so it is never
        // negative.
        assertEquals(List.of("error -1 o-1", "unpaid -1 Not paid: billing is a stand-in o-1",
                "success 0 o-2", "paid 0 Paid o-2",
                "logout " + ("alice".hashCode() & 0x7fffffff) + " alice"), events);
    }
}
