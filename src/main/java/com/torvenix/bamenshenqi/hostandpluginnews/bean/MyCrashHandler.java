/*
 * Process-wide crash catcher. It writes the stack trace and device details as one serialized
 * CarshReportEntity to a single file in the app's files directory, then hands the crash to the
 * handler that was the default before. getInstance gives the one instance. init must run before a
 * crash or a read, because it supplies the context that crashFile needs. deSerialization reads the
 * file back, and each new crash overwrites it.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import hw.jokebm.PluginLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Default uncaught-exception handler: stores the crash as a CarshReportEntity in the app's files,
 * where the next sign-in reads it back for the report, then passes the crash on.
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String CRASH_FILE = "bm_crash_report.ser";
    /**
     * The first gameId passed to getInstance is kept; later calls with another id get the same
     * instance.
     */
    private static MyCrashHandler instance;

    private final int gameId;
    private Context context;
    private Thread.UncaughtExceptionHandler previous;

    private MyCrashHandler(int gameId) {
        this.gameId = gameId;
    }

    public static synchronized MyCrashHandler getInstance(int gameId) {
        if (instance == null) {
            instance = new MyCrashHandler(gameId);
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        // It installs itself only when it is not already the default. Calling init twice therefore
        // never makes previous point to this handler, which would recurse on a crash.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A failure while storing is only logged, so the crash still reaches the previous handler.
        try {
            StringWriter log = new StringWriter();
            ex.printStackTrace(new PrintWriter(log));
            CarshReportEntity entity = new CarshReportEntity();
            entity.gameId = gameId;
            entity.logInfo = log.toString();
            entity.deviceModel = Build.BRAND + "_" + Build.MODEL;
            entity.deviceSystem = Build.VERSION.RELEASE;
            entity.terminalType = 1;
            entity.userId = -1;
            entity.version = "2.9.0";
            entity.versionCode = String.valueOf(290000);
            entity.platformId = PluginLoader.PLATFORM_ID;
            entity.productId = PluginLoader.PRODUCT_ID;
            entity.statisticsNo = "35";
            entity.terminal = "android";
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(crashFile()))) {
                out.writeObject(entity);
            }
        } catch (Exception e) {
            Log.e("com.torvenix.bm", "crash report not stored: " + e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }

    /**
     * The stored crash, or null when there is none.
     */
    public CarshReportEntity deSerialization() throws IOException, ClassNotFoundException {
        // Returns null before init, because without a context the file cannot be located.
        if (context == null || !crashFile().exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(crashFile()))) {
            return (CarshReportEntity) in.readObject();
        }
    }

    private File crashFile() {
        return new File(context.getFilesDir(), CRASH_FILE);
    }
}
