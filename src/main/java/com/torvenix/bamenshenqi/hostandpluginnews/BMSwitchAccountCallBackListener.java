package com.torvenix.bamenshenqi.hostandpluginnews;

import android.os.Bundle;

/**
 * The game's listener for an account switch made in the plugin; the bundle carries the new
 * account under the keys of the sign-in bundle.
 */
public interface BMSwitchAccountCallBackListener {
    void onSwitchAccount(Bundle bundle);
}
