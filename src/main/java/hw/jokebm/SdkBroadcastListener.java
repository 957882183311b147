/*
 * Base class for SDK event callbacks. Each hook here is an empty method that subclasses override
 * as needed. The Context constructor registers one receiver with ReceiverManager for the logout,
 * pay-error and pay-success actions. It routes each intent with its extras to onLogout, onPayError
 * or onPaySuccess. No other hook is invoked in this class.
 */
package hw.jokebm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

public abstract class SdkBroadcastListener {
    /**
     * Registers nothing, so the three broadcast hooks never fire for listeners created this way.
     */
    public SdkBroadcastListener() {
    }

    public SdkBroadcastListener(Context maincontext) {
        ReceiverManager mReceiverManager = ReceiverManager.getInstance(maincontext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_LOGOUT);
        intentFilter.addAction(ACTION_PAY_ERROR);
        intentFilter.addAction(ACTION_PAY_SUCCESS);
        // No reference to the receiver is kept here. The anonymous receiver holds a reference to
        // this listener for as long as it stays registered.
        mReceiverManager.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Log.e("qx", "onReceive..........");
                String action = intent.getAction();
                // An intent without an action is ignored, which also keeps the equals calls below
                // from throwing.
                if (action == null) return;
                if (action.equals(ACTION_LOGOUT)) {
                    String uid = intent.getStringExtra("uid");
                    String username = intent.getStringExtra("username");
                    onLogout(uid, username);
                } else if (action.equals(ACTION_PAY_ERROR)) {
                    // code falls back to 0 when the extra is absent. Absent string extras arrive
                    // as null.
                    int code = intent.getIntExtra("code", 0);
                    String msg = intent.getStringExtra("message");
                    String orderNo = intent.getStringExtra("orderNo");
                    onPayError(code, msg, orderNo);
                } else if (action.equals(ACTION_PAY_SUCCESS)) {
                    int code = intent.getIntExtra("code", 0);
                    String msg = intent.getStringExtra("message");
                    String orderNo = intent.getStringExtra("orderNo");
                    onPaySuccess(code, msg, orderNo);
                }
            }
        }, intentFilter);

    }

    public void onInitResult(SdkResult result) {
    }


    public void onExit(Bundle extras) {
    }


    public void onFailure(Throwable tr) {
    }

    public void onError(String msg) {
    }

    public static final String ACTION_LOGOUT = "com.torvenix.sdk.ACTION_LOGOUT";

    public void onLogout(String uid, String username) {
    }


    public void onInitSuccess(Bundle extras) {
    }


    public void onPayResult(SdkResult result) {
    }

    public static final String ACTION_PAY_SUCCESS = "com.torvenix.sdk.ACTION_PAY_SUCCESS";

    public void onPaySuccess(int code, String message, String orderNo) {
    }


    public static final String ACTION_PAY_ERROR = "com.torvenix.sdk.ACTION_PAY_ERROR";

    public void onPayError(int code, String message, String orderNo) {
    }


    public void onLoginSuccess(Bundle extras) {
    }


    public void onReady() {
    }


    public void onLoadResult(SdkResult result) {
    }


    public void onRefresh(SdkResult result) {
    }
}
