/*
 * Stand-in for the support library's ContextCompat under this SDK's package name: the one call the
 * SDK makes, handed on to the platform.
 */
package com.torvenix.android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
