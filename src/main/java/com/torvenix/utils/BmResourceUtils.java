package com.torvenix.utils;

import com.torvenix.dynamicload.internal.DLPluginPackage;

/**
 * Looks up classes inside a loaded plugin package.
 */
public class BmResourceUtils {

    /**
     * The class from the plugin's class loader, or null when the package or the class is absent.
     */
    public static Class getClass(DLPluginPackage pluginPackage, String className) {
        if (pluginPackage == null) {
            return null;
        }
        try {
            return pluginPackage.classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
