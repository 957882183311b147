/*
 * Calls a readiness method on an optional bridge class, looked up by reflection. The volatile flag
 * is set only after the call succeeds, so any failure is retried on the next call.
 */
package hw.jokebm;

import android.util.Log;

import java.lang.reflect.Method;

public final class BridgeNotifier {
    public static volatile boolean notified;

    public static void notifyIfAvailable() {
        if (notified) {
            return;
        }
        try {
            Log.w("com.torvenix.bm", "notifyIfAvailable");
            Class<?> bridgeClass = Class.forName("com.torvenix.lianyun.translation.TranslationHostBridge");
            Method method = bridgeClass.getMethod("notifyReady");
            method.invoke(null);
            notified = true;
        } catch (Throwable ignored) {
            // bridge class not present; try again on the next call
        }
    }
}
