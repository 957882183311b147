package hw.jokebm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Registers the SDK's receivers on the application context, so they outlive any one Activity.
 */
public class ReceiverManager {
    private final Context context;

    private ReceiverManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ReceiverManager getInstance(Context context) {
        return new ReceiverManager(context);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            // The SDK's broadcasts come from the plugin inside this app only.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
