/*
 * Sends a MSG_TICK message to the given Handler once a second from a Timer thread, starting one
 * second after start. stop cancels the timer and task, removes pending ticks, and drops the
 * handler so any tick already running sends nothing.
 */
package hw.jokebm;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class PeriodicTicker {
    public Timer timer;
    public final static int MSG_TICK = -100;

    public Handler handler;
    public TimerTask task = new TimerTask() {

        @Override
        public void run() {
            onTimerTick(PeriodicTicker.this);
        }
    };
    public static void onTimerTick(PeriodicTicker ticker) {
        ticker.sendTick();
    }

    public PeriodicTicker(Handler handler) {
        this.handler = handler;
    }

    private void sendTick() {
        // stop() may null the handler on another thread while this tick runs.
        Handler h = handler;
        if (h != null) {
            Message m = h.obtainMessage();
            m.what = MSG_TICK;
            h.sendMessage(m);
        }
    }

    /**
     * After stop the task is null, so this instance cannot be started again.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (handler != null) {
            handler.removeMessages(MSG_TICK);
            handler.removeMessages(200);
            handler = null;
        }
    }

    /**
     * Call at most once per instance. Scheduling the same TimerTask a second time throws
     * IllegalStateException, and after stop the task is null.
     */
    public void start() {
        timer = new Timer();
        timer.schedule(task, 1000L, 1000L);
    }
}
