/*
 * Stand-in for the dynamic-load plugin framework. It reads a plugin archive's package info from
 * its manifest and loads its classes with a class loader over the archive, whose parent is the
 * app's class loader; plugin Activities are started as the app's own. On the JVM the archive
 * holds .class files, which a URLClassLoader reads.
 */
package com.torvenix.dynamicload.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

public class DLPluginManager {
    public static final int START_RESULT_SUCCESS = 0;
    public static final int START_RESULT_NO_PKG = 1;
    public static final int START_RESULT_NO_CLASS = 2;
    public static final int START_RESULT_TYPE_ERROR = 3;

    private static DLPluginManager instance;

    private Context context;
    private final Map<String, DLPluginPackage> packages = new HashMap<>();
    private boolean vertical = true;

    public static synchronized DLPluginManager getInstance(Context context) {
        if (instance == null) {
            instance = new DLPluginManager();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** Loads the archive; null when it can't be read. */
    public DLPluginPackage loadApk(String path) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (info == null) {
            return null;
        }
        try {
            URL url = new File(path).toURI().toURL();
            DLPluginPackage pluginPackage = new DLPluginPackage(path,
                    new URLClassLoader(new URL[]{url}, context.getClassLoader()), info);
            packages.put(info.packageName, pluginPackage);
            return pluginPackage;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public DLPluginPackage getPackage(String packageName) {
        return packages.get(packageName);
    }

    public void removeLoadApk() {
        packages.clear();
    }

    public void setVer(boolean vertical) {
        this.vertical = vertical;
    }

    /** 0 when the Activity was started; another START_RESULT_ code otherwise. */
    public int startPluginActivity(Context context, DLIntent intent) {
        DLPluginPackage pluginPackage = packages.get(intent.getPluginPackage());
        if (pluginPackage == null) {
            return START_RESULT_NO_PKG;
        }
        Class<?> cls;
        try {
            cls = pluginPackage.classLoader.loadClass(intent.getPluginClass());
        } catch (ClassNotFoundException e) {
            return START_RESULT_NO_CLASS;
        }
        if (!Activity.class.isAssignableFrom(cls)) {
            return START_RESULT_TYPE_ERROR;
        }
        intent.setClassName(context, cls.getName());
        intent.putExtra("dl_vertical", vertical);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return START_RESULT_SUCCESS;
    }
}
