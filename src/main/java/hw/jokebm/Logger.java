package hw.jokebm;

import android.util.Log;

/**
 * The SDK's log: w for warnings, i for progress.
 */
public class Logger {

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
