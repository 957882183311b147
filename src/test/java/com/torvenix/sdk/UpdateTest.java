/*
 * Exercises plugin updates: each test starts a PluginServer that announces an archive as version
 * 2.0 with a given updateType, then signs in and checks which plugin version is loaded. With
 * updateType 1 an UpdateDialog asks first: confirming loads versionCode 200, while postponing
 * keeps 100. With updateType 2 the update is fetched without a dialog. A wrong or missing md5, a
 * slow download, or a plugin lacking a login screen each lead to other outcomes. PeriodicTicker's
 * stop is tested on its own.
 */
package com.torvenix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.torvenix.stub.PluginServer;

import hw.jokebm.PeriodicTicker;
import hw.jokebm.PluginLoader;
import hw.jokebm.UpdateDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final List<Bundle> logins = new ArrayList<>();
    private PluginServer server;
    private Activity game;

    @Before
    public void setUp() {
        SdkTestSupport.resetSdk();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The ticker test never starts a server.
        if (server != null) {
            server.close();
        }
    }

    private void offer(String archive, int updateType) throws Exception {
        // The update text carries HTML tags, which the dialog shows as plain text.
        server = new PluginServer(game, SdkTestSupport.archive(archive), "<b>Faster</b> sign-in", updateType, "2.0");
        PluginLoader.API_BASE_URL = server.baseUrl();
        BMApi.newInstance(game, 1, "game").bmLogin280Dialog(game, logins::add);
    }

    private UpdateDialog awaitUpdateDialog() throws Exception {
        SdkTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        return (UpdateDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * versionCode 100 is the plugin already in place and 200 is the offered update.apk, as these
     * tests use them.
     */
    private void assertSignInWithVersion(int versionCode) throws Exception {
        Activity loginScreen = SdkTestSupport.awaitPluginScreen(game);
        assertEquals(versionCode, SdkTestSupport.plugin().packageInfo.versionCode);
        SdkTestSupport.signIn(loginScreen, "carol");
        assertEquals("carol", logins.get(0).getString("com.torvenix.sdk.code"));
    }

    @Test
    public void confirmedUpdateIsDownloadedAndLoaded() throws Exception {
        offer("update.apk", 1);
        UpdateDialog dialog = awaitUpdateDialog();
        // The dialog shows versionName with a V in front, so "2.0" becomes "V2.0".
        assertEquals("V2.0", dialog.versionView.getText().toString());
        assertEquals("Faster sign-in", dialog.contentView.getText().toString());

        dialog.confirmButton.performClick();
        assertSignInWithVersion(200);
    }

    @Test
    public void postponedUpdateLoadsLocalPluginWithPackageUrlAndMd5() throws Exception {
        offer("update.apk", 1);
        awaitUpdateDialog().cancelButton.performClick();

        assertSignInWithVersion(100);
        Class<?> entry = SdkTestSupport.plugin().classLoader.loadClass("com.torvenix.plugin.mvp.BmPluginInIt");
        assertEquals(server.baseUrl() + "download/plugin.apk", entry.getField("packageUrl").get(null));
        // The md5 the server announced reaches the plugin inside its static initParams map.
        assertEquals(server.md5, ((Map<?, ?>) entry.getField("initParams").get(null)).get("md5"));
    }

    @Test
    public void backgroundUpdateIsLoaded() throws Exception {
        offer("update.apk", 2);
        // No dialog is awaited: with updateType 2, sign-in goes straight to the newer version.
        assertSignInWithVersion(200);
    }

    private void assertBackgroundUpdateAnnouncingFallsBackToLocalPlugin(String md5) throws Exception {
        server = new PluginServer(game, SdkTestSupport.archive("update.apk"), "", 2, "2.0");
        // A null md5 makes the server's JSONObject.put drop the mD5 key, so the answer carries no
        // md5 at all.
        server.md5 = md5;
        PluginLoader.API_BASE_URL = server.baseUrl();
        BMApi.newInstance(game, 1, "game").bmLogin280Dialog(game, logins::add);

        assertSignInWithVersion(100);
        // A rejected download leaves no hostTemp.apk behind.
        assertFalse(new File(game.getFilesDir(), "hostTemp.apk").exists());
    }

    @Test
    public void backgroundUpdateWithWrongMd5FallsBackToLocalPlugin() throws Exception {
        assertBackgroundUpdateAnnouncingFallsBackToLocalPlugin("0123456789abcdef0123456789abcdef");
    }

    /** With no md5 the update must be signed as the plugin in use; the stand-in archives carry no signature. */
    @Test
    public void backgroundUpdateWithoutMd5AndUnmatchedSignatureFallsBackToLocalPlugin() throws Exception {
        assertBackgroundUpdateAnnouncingFallsBackToLocalPlugin(null);
    }

    @Test
    public void tickAlreadyRunningWhenTickerStopsIsDropped() {
        Handler handler = new Handler(Looper.getMainLooper());
        PeriodicTicker ticker = new PeriodicTicker(handler);
        // Captures the task before stop, so a tick that had already started can be run after it.
        TimerTask runningTick = ticker.task;
        ticker.stop();

        runningTick.run();
        // Running that tick after stop must post no MSG_TICK to the handler.
        assertFalse(handler.hasMessages(PeriodicTicker.MSG_TICK));
    }

    @Test
    public void slowBackgroundUpdateFallsBackAfterTwoTicksAndIsNotLoadedLate() throws Exception {
        server = new PluginServer(game, SdkTestSupport.archive("update.apk"), "", 2, "2.0");
        // The download answers 3.5 seconds late, so sign-in goes on with the local plugin before
        // it arrives.
        server.downloadDelayMillis = 3500;
        PluginLoader.API_BASE_URL = server.baseUrl();
        BMApi.newInstance(game, 1, "game").bmLogin280Dialog(game, logins::add);

        assertSignInWithVersion(100);
        SdkTestSupport.idleUntil(() -> server.downloadsServed == 1);
        // After the late download is served, a short pause and a looper run give any late handling
        // its chance. The plugin must still be version 100, and no further Activity may have
        // started.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(100, SdkTestSupport.plugin().packageInfo.versionCode);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void pluginWithoutLoginScreenReportsResetsAndShowsError() throws Exception {
        offer("bare-new.apk", 2);
        // Both the error dialog and the matching report must appear before the checks run.
        SdkTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && server.reports.stream().anyMatch(r -> r.get("logInfo").contains("startPluginActivity error")));

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("Something went wrong. Please try restarting the game.", shadowOf(error).getMessage().toString());
        // Both the stored plugin and any downloaded copy are deleted.
        assertFalse(new File(game.getFilesDir(), "BmPlugin.apk").exists());
        assertFalse(new File(game.getFilesDir(), "hostTemp.apk").exists());
        assertTrue(logins.isEmpty());
    }
}
