/*
 * Walks one game session through the SDK against a local PluginServer and prints each answer the
 * game's listeners receive. Each plugin screen is reached the same way. An SDK call makes the host
 * start an Activity, pluginScreen builds that Activity from the plugin's class loader, and form
 * returns its root view, whose children the run fills in or clicks.
 */
package com.torvenix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torvenix.dynamicload.internal.DLPluginManager;
import com.torvenix.sdk.BMApi;
import com.torvenix.sdk.BMPaymentCallbackListener;
import com.torvenix.stub.PluginServer;

import hw.jokebm.PluginLoader;
import hw.jokebm.PrivacyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * A game using the SDK in Robolectric with the stand-ins: agree to the notice, sign in at the
 * plugin's screen, report the role, pay, log out. Run it with: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private Activity game;

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to standard out, so SDK and plugin log lines appear
        // between the GAME lines.
        ShadowLog.stream = System.out;
        try (PluginServer server = new PluginServer()) {
            // The field is static, so it is set before the SDK makes any request.
            PluginLoader.API_BASE_URL = server.baseUrl();
            game = Robolectric.buildActivity(Activity.class).setup().get();
            BMApi api = BMApi.newInstance(game, 1, "example");

            // The dialog is found as the latest one shown, and its confirm button is clicked in
            // code.
            BMApi.privacyAgreementDialog(game, agree -> System.out.println("GAME privacy agreed: " + agree));
            ((PrivacyDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();

            api.bmLogin280Dialog(game, bundle -> System.out.println("GAME signed in: " + bundle));
            // Child 0 of the sign-in form takes the account name, and child 1 submits it.
            ViewGroup loginForm = form(pluginScreen());
            ((EditText) loginForm.getChildAt(0)).setText("player1");
            loginForm.getChildAt(1).performClick();

            Bundle role = new Bundle();
            role.putString(BMApi.USER_ROLEID, "r-1");
            role.putString(BMApi.USER_ROLE_NAME, "Hero");
            BMApi.reportGameUserInfo(role);

            Bundle order = new Bundle();
            order.putString(BMApi.PRODUCT_NAME, "100 Gems");
            order.putLong(BMApi.TOTAL_AMOUNT, 99);
            order.putString(BMApi.GAME_ORDER_NO, "order-1001");
            order.putString(BMApi.USER_ROLE_NAME, "Hero");
            BMApi.bmPay280Activity(order, new BMPaymentCallbackListener() {
                @Override
                public void onPaymentSuccess(int code, String msg, String orderNum) {
                    System.out.println("GAME paid: " + code + " " + msg + " " + orderNum);
                }

                @Override
                public void onPaymentError(int code, String msg, String orderNum) {
                    System.out.println("GAME payment error: " + code + " " + msg + " " + orderNum);
                }

                @Override
                public void onPayCancel(String orderNum) {
                    System.out.println("GAME payment cancelled: " + orderNum);
                }
            });
            // The billing screen is reached the same way as the sign-in screen; child 1 is its pay
            // button.
            form(pluginScreen()).getChildAt(1).performClick();

            BMApi.logOut(game);
            System.out.println("GAME logged out");
        }
    }

    /** Waits for the Activity the SDK starts and builds it from the plugin's classes. */
    private Activity pluginScreen() throws Exception {
        // Polls for up to 20000 ms and idles the main looper on each pass, so posted answers run
        // and can start the screen.
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(game).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // This consumes the intent that peek only looked at. If nothing started in time it is
        // null, and getComponent throws NullPointerException.
        Intent intent = shadowOf(game).getNextStartedActivity();
        // The screen's class is loaded through the plugin package's class loader and then built
        // with the same intent.
        ClassLoader plugin = DLPluginManager.getInstance(game).getPackage(BMApi.pluginPkg).classLoader;
        @SuppressWarnings("unchecked")
        Class<Activity> screen = (Class<Activity>) plugin.loadClass(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The first child of the content frame is the screen's root; a root that is not a ViewGroup
     * throws ClassCastException.
     */
    private static ViewGroup form(Activity screen) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }
}
