package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * Keeps the JiaLib init listener; the plugin reaches it here.
 */
public class BmNewsLibManange {
    public static SDKCallBackListener jiaLibListener;

    public static void setJiaLibInIt(SDKCallBackListener listener) {
        jiaLibListener = listener;
    }
}
