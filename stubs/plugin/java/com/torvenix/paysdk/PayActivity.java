/*
 * Stand-in for the plugin's billing screen. Billing can't be had here, so Pay answers unpaid
 * (code -1) unless a test's own call to setPaid(true) says otherwise; Cancel answers -400.
 */
package com.torvenix.paysdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsManange;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmPayEntity;
import com.torvenix.sdk.BMApi;

import hw.jokebm.SdkBroadcastListener;

public class PayActivity extends Activity {
    private static boolean paid;

    public TextView productView;
    public Button payButton;
    public Button cancelButton;
    private String orderNo;

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle order = getIntent().getBundleExtra("paysdk");
        orderNo = order.getString(BMApi.GAME_ORDER_NO);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        productView = new TextView(this);
        productView.setText(order.getString(BMApi.PRODUCT_NAME) + " " + order.getLong(BMApi.TOTAL_AMOUNT));
        payButton = new Button(this);
        payButton.setText("Pay");
        payButton.setOnClickListener(view -> answer(paid ? 0 : -1, paid ? "Paid" : "Not paid: billing is a stand-in"));
        cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(view -> answer(-400, "Cancelled"));
        layout.addView(productView);
        layout.addView(payButton);
        layout.addView(cancelButton);
        setContentView(layout);
    }

    private void answer(int code, String message) {
        if (BmNewsManange.payListener != null) {
            BmNewsManange.payListener.onSccueess(new BaseEntity<Object>(512, new BmPayEntity(code, orderNo, message)));
        }
        sendBroadcast(new Intent(code == 0 ? SdkBroadcastListener.ACTION_PAY_SUCCESS : SdkBroadcastListener.ACTION_PAY_ERROR)
                .setPackage(getPackageName())
                .putExtra("code", code)
                .putExtra("message", message)
                .putExtra("orderNo", orderNo));
        finish();
    }
}
