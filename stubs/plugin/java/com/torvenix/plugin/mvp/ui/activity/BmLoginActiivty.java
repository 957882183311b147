/*
 * Stand-in for the plugin's sign-in screen: an account field and a "Sign in" button. The account
 * typed is the user's code; its uid is derived from it.
 */
package com.torvenix.plugin.mvp.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torvenix.bamenshenqi.hostandpluginnews.BmNews280Manange;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmNewInfoEntity;
import com.torvenix.plugin.mvp.BmPluginInIt;

public class BmLoginActiivty extends Activity {
    public EditText accountField;
    public Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        accountField = new EditText(this);
        accountField.setHint("Account");
        signInButton = new Button(this);
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(view -> signIn(accountField.getText().toString().trim()));
        layout.addView(accountField);
        layout.addView(signInButton);
        setContentView(layout);
    }

    private void signIn(String account) {
        if (account.isEmpty()) {
            return;
        }
        String previous = BmPluginInIt.account;
        BmPluginInIt.account = account;
        BmPluginInIt.uid = account.hashCode() & 0x7fffffff;
        BmNewInfoEntity entity = new BmNewInfoEntity(account, BmPluginInIt.uid, true, "2000-01-01");
        if (BmNews280Manange.loginListener != null) {
            BmNews280Manange.loginListener.onSccueess(new BaseEntity<Object>(256, entity));
        }
        if (previous != null && !previous.equals(account) && BmNews280Manange.switchAccountListener != null) {
            Bundle bundle = new Bundle();
            bundle.putString("com.torvenix.sdk.code", account);
            bundle.putInt("com.torvenix.sdk.UID", BmPluginInIt.uid);
            BmNews280Manange.switchAccountListener.onSwitchAccount(bundle);
        }
        finish();
    }
}
