/*
 * Static slots that one caller fills and the plugin reads later. Each init call replaces the
 * earlier listener, and both slots stay null until they are set.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;

/**
 * Keeps the sign-in and account-switch listeners; the plugin reaches them here.
 */
public class BmNews280Manange {
    public static SDKCallBackListener<BaseEntity<Object>> loginListener;
    public static BMSwitchAccountCallBackListener switchAccountListener;

    public static void logininit(SDKCallBackListener<BaseEntity<Object>> listener) {
        loginListener = listener;
    }

    public static void switchAccountInit(BMSwitchAccountCallBackListener listener) {
        switchAccountListener = listener;
    }
}
