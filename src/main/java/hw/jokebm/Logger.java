package hw.jokebm;

import android.util.Log;

/**
 * The SDK's log: a for warnings, b for progress.
 */
public class Logger {

    public static void a(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void b(String tag, String msg) {
        Log.i(tag, msg);
    }
}
