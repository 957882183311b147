/*
 * Stand-in for the dynamic-load plugin framework: one loaded plugin archive.
 */
package com.torvenix.dynamicload.internal;

import android.content.pm.PackageInfo;

public class DLPluginPackage {
    public final String packageName;
    public final String path;
    public final ClassLoader classLoader;
    public final PackageInfo packageInfo;

    public DLPluginPackage(String path, ClassLoader classLoader, PackageInfo packageInfo) {
        this.packageName = packageInfo.packageName;
        this.path = path;
        this.classLoader = classLoader;
        this.packageInfo = packageInfo;
    }
}
