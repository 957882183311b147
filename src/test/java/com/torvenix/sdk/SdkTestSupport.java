package com.torvenix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torvenix.bamenshenqi.hostandpluginnews.BmNews280Manange;

import com.torvenix.dynamicload.internal.DLPluginManager;
import com.torvenix.dynamicload.internal.DLPluginPackage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import hw.jokebm.BridgeNotifier;
import hw.jokebm.DownloadBean;
import hw.jokebm.PluginLoader;

import java.util.function.BooleanSupplier;

/**
 * The SDK keeps its state in statics, which outlive a Robolectric test: each test starts them anew.
 */
final class SdkTestSupport {

    static void resetSdk() {
        BMApi.sInstance = null;
        BMApi.appContext = null;
        BMApi.permissionPrefs = null;
        PluginLoader.instance = null;
        PluginLoader.pluginLoaded = false;
        DownloadBean.beanObject = null;
        BridgeNotifier.notified = false;
        BmNews280Manange.switchAccountListener = null;
        DLPluginManager.getInstance(RuntimeEnvironment.getApplication()).removeLoadApk();
    }

    static String archive(String name) {
        return System.getProperty("plugin.dir") + "/" + name;
    }

    static DLPluginPackage plugin() {
        return DLPluginManager.getInstance(RuntimeEnvironment.getApplication()).getPackage(BMApi.pluginPkg);
    }

    /** Waits for the SDK to start an Activity from the game's Activity and builds it from the plugin. */
    static Activity awaitPluginScreen(Activity game) throws Exception {
        idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<Activity> screen = (Class<Activity>) plugin().classLoader.loadClass(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Types the account into the plugin's sign-in screen and taps its button. */
    static void signIn(Activity loginScreen, String account) {
        ViewGroup form = (ViewGroup) ((ViewGroup) loginScreen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(account);
        form.getChildAt(1).performClick();
    }

    /** Runs the main looper until the condition holds, as HttpClient's answers come from another thread. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private SdkTestSupport() {
    }
}
