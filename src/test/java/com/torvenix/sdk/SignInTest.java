/*
 * Runs sign-in end to end against a local PluginServer that offers no update. BMApi.newInstance
 * and bmLogin280Dialog load the plugin, the plugin's login Activity is built and filled in, and
 * the Bundle handed to the logins callback is checked. Other tests answer the storage permission
 * request made under a target SDK of 28. One checks that a crash stored before sign-in and a later
 * reportError call both reach the server's report endpoint.
 */
package com.torvenix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.torvenix.lianyun.translation.TranslationHostBridge;
import com.torvenix.stub.PluginServer;

import hw.jokebm.PluginLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Both names always get the same answer, granted or denied.
     */
    private static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private final List<Bundle> logins = new ArrayList<>();
    private PluginServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        server = new PluginServer();
        // resetSdk leaves API_BASE_URL alone, so each test points it at its own server, whose port
        // is picked afresh.
        PluginLoader.API_BASE_URL = server.baseUrl();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void signInLoadsPluginAndHandsAccountToGame() throws Exception {
        // readyCalls is a static that resetSdk does not clear, so it is zeroed here for the count
        // of one below to belong to this test.
        TranslationHostBridge.readyCalls = 0;
        BMApi.newInstance(game, 1, "game").bmLogin280Dialog(game, logins::add);

        Activity loginScreen = SdkTestSupport.awaitPluginScreen(game);
        assertTrue(loginScreen.getIntent().getBooleanExtra("isAutoLogin", false));
        Class<?> entry = SdkTestSupport.plugin().classLoader.loadClass("com.torvenix.plugin.mvp.BmPluginInIt");
        // The field is read from the class as the plugin's class loader loads it, so it shows what
        // the plugin itself was given.
        assertEquals(BMApi.hwCpGameID, entry.getField("gameId").getInt(null));
        SdkTestSupport.signIn(loginScreen, "alice");

        Bundle bundle = logins.get(0);
        assertEquals("alice", bundle.getString("com.torvenix.sdk.code"));
        assertTrue(bundle.getBoolean("isAuthenticated"));
        // The UID is the account's hashCode with the sign bit cleared, so it is never negative. A
        // hash of -5, 0xFFFFFFFB, becomes 0x7FFFFFFB, which is 2147483643.
        assertEquals("alice".hashCode() & 0x7fffffff, bundle.getInt("com.torvenix.sdk.UID"));
        assertEquals("2000-01-01", bundle.getString("birthday"));
        assertEquals(1, TranslationHostBridge.readyCalls);
        assertTrue(loginScreen.isFinishing());
    }

    @Test
    public void belowTargetSdk29GrantedStoragePermissionIsStoredAndSignsIn() throws Exception {
        answerStoragePermission(true);
    }

    @Test
    public void belowTargetSdk29DeniedStoragePermissionIsNotStoredAndSignsIn() throws Exception {
        answerStoragePermission(false);
    }

    private void answerStoragePermission(boolean grant) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Lowering the target SDK to 28 makes sign-in ask for storage permission first.
        app.getApplicationInfo().targetSdkVersion = 28;
        BMApi.newInstance(game, 1, "game").bmLogin280Dialog(game, logins::add);

        SdkTestSupport.idleUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        // The permission request also sits in the plain started-activity queue. Taking it out here
        // lets awaitPluginScreen find the plugin's screen instead of it.
        shadowOf(game).getNextStartedActivity();
        int answer = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant) {
            // Granting in the shadow as well keeps later permission checks in line with the answer
            // delivered below.
            shadowOf(app).grantPermissions(STORAGE);
        }
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer, answer}));

        // The value stored under permissionKey follows the answer: true only when granted.
        assertEquals(grant, BMApi.getPermission(app, BMApi.permissionKey));
        SdkTestSupport.signIn(SdkTestSupport.awaitPluginScreen(game), "bob");
        assertEquals(1, logins.size());
    }

    @Test
    public void storedCrashAndErrorsAreReported() throws Exception {
        BMApi.newInstance(game, 1, "game");
        // Invokes the default uncaught-exception handler directly, without a thread dying. The
        // report checked below must come from what it stored.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash in game"));
        BMApi.sInstance.bmLogin280Dialog(game, logins::add);
        SdkTestSupport.idleUntil(() -> !server.reports.isEmpty());

        Map<String, String> crash = server.reports.get(0);
        assertEquals("sdk", crash.get("source"));
        assertEquals(String.valueOf(BMApi.hwCpGameID), crash.get("gameId"));
        assertTrue(crash.get("logInfo").contains("crash in game"));

        // Only the second and third arguments are checked, as errorCode and logInfo.
        PluginLoader.reportError(5, 3, "save failed");
        SdkTestSupport.idleUntil(() -> server.reports.size() == 2);
        Map<String, String> error = server.reports.get(1);
        assertEquals("game", error.get("source"));
        assertEquals("3", error.get("errorCode"));
        assertEquals("save failed", error.get("logInfo"));
    }
}
