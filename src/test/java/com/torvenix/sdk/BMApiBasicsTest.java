/*
 * Checks SDK parts that need no plugin server: crash handling after newInstance, stored switches,
 * the loading dialog and the choice of server host. Each test starts from SdkTestSupport.resetSdk.
 * The host test restores the base URL in a finally block so that later tests see the original.
 */
package com.torvenix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.TextView;

import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;

import hw.jokebm.LoadingDialog;
import hw.jokebm.PluginLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BMApiBasicsTest {
    /**
     * The Robolectric application serves as the context wherever no Activity is needed.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SdkTestSupport.resetSdk();
    }

    @Test
    public void newInstanceInstallsCrashHandlerThatStoresTheCrash() throws Exception {
        BMApi.newInstance(context, 7, "game");

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof MyCrashHandler);
        // newInstance alone is expected not to load the plugin.
        assertFalse(PluginLoader.pluginLoaded);
        // The handler is called directly instead of throwing, so the test thread survives; the
        // stored log is then read back through deSerialization.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom in game"));

        assertTrue(((MyCrashHandler) handler).deSerialization().getLogInfo().contains("boom in game"));
    }

    @Test
    public void enableJokeStoresEachSwitch() {
        // ENABLE_APPLIST is expected to default to on, and ENABLE_MAC can be turned off.
        assertTrue(BMApi.getEnableJoke(context, BMApi.ENABLE_APPLIST));
        BMApi.enableJoke(context, BMApi.ENABLE_MAC, false);
        assertFalse(BMApi.getEnableJoke(context, BMApi.ENABLE_MAC));

        assertFalse(BMApi.getPermission(context, BMApi.permissionKey));
        // Turning on ENABLE_RED_AND_WRITE is expected to set the value read under permissionKey as
        // well.
        BMApi.enableJoke(context, BMApi.ENABLE_RED_AND_WRITE, true);
        assertTrue(BMApi.getPermission(context, BMApi.permissionKey));
    }

    @Test
    public void loadingDialogShowsTextOrStringResource() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog fromText = LoadingDialog.createDialog(activity, "Please wait");
        AlertDialog fromResource = LoadingDialog.createDialog(activity, android.R.string.ok);
        fromText.show();
        fromResource.show();

        // The message view is checked only after show, once the dialog's views exist.
        assertTrue(((ProgressDialog) fromText).isIndeterminate());
        assertEquals("Please wait", ((TextView) fromText.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(android.R.string.ok),
                ((TextView) fromResource.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void setServerHostSwitchesTestAndProduction() {
        // API_BASE_URL is static and shared by every test, so it is saved here.
        String before = PluginLoader.API_BASE_URL;
        try {
            PluginLoader.setServerHost(1);
            assertEquals("http://service-test.example/", PluginLoader.API_BASE_URL);
            PluginLoader.setServerHost(2);
            assertEquals("https://service-prod.example/", PluginLoader.API_BASE_URL);
        } finally {
            PluginLoader.API_BASE_URL = before;
        }
    }
}
