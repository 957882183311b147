/*
 * Stand-in for the sign-in and billing plugin's entry class, which the SDK creates and calls by
 * reflection. It keeps what init hands it and the account signed in at BmLoginActiivty.
 */
package com.torvenix.plugin.mvp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsLibManange;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;

import hw.jokebm.SdkBroadcastListener;

import java.util.Map;

public class BmPluginInIt {
    public static Context context;
    public static int gameId;
    public static String packageUrl;
    public static Map<String, String> initParams;
    public static String account;
    public static int uid;

    public BmPluginInIt() {
    }

    public void init(Context context, int gameId, String packageUrl, Map<String, String> params, boolean testServer) {
        BmPluginInIt.context = context.getApplicationContext();
        BmPluginInIt.gameId = gameId;
        BmPluginInIt.packageUrl = packageUrl;
        BmPluginInIt.initParams = params;
        Log.i("com.torvenix.plugin", "init game " + gameId + " with " + params);
        if (BmNewsLibManange.jiaLibListener != null) {
            BmNewsLibManange.jiaLibListener.onSccueess(new BaseEntity<Object>(1, null));
        }
    }

    /** Forgets the account and tells the game's broadcast listeners. */
    public static void logOut() {
        Log.i("com.torvenix.plugin", "logOut " + account);
        Intent intent = new Intent(SdkBroadcastListener.ACTION_LOGOUT)
                .putExtra("uid", String.valueOf(uid))
                .putExtra("username", account);
        account = null;
        uid = 0;
        if (context != null) {
            context.sendBroadcast(intent.setPackage(context.getPackageName()));
        }
    }

    public static void reportGameUserInfo(Bundle bundle) {
        Log.i("com.torvenix.plugin", "reportGameUserInfo " + bundle);
    }

    public static void reportServiceInfo(String serviceCode) {
        Log.i("com.torvenix.plugin", "reportServiceInfo " + serviceCode);
    }
}
