package com.torvenix.bamenshenqi.hostandpluginnews;

import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;

/**
 * Keeps the payment listener; the plugin reaches it here.
 */
public class BmNewsManange {
    public static SDKCallBackListener<BaseEntity<Object>> payListener;

    public static void payInit(SDKCallBackListener<BaseEntity<Object>> listener) {
        payListener = listener;
    }
}
