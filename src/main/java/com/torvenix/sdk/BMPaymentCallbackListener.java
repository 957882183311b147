package com.torvenix.sdk;

/**
 * The game's payment listener: code 0 is success, -1 an error, -400 a cancel.
 */
public interface BMPaymentCallbackListener {
    void onPaymentSuccess(int code, String msg, String orderNum);

    void onPaymentError(int code, String msg, String orderNum);

    void onPayCancel(String orderNum);
}
