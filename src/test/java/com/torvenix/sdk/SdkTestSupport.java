package com.torvenix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torvenix.dynamicload.internal.DLPluginManager;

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
        DLPluginManager.getInstance(RuntimeEnvironment.getApplication()).removeLoadApk();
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
