package com.torvenix.sdk;

import android.os.Bundle;

/**
 * The game's sign-in listener; the bundle keys are set in BMApi.startLoginProxy.
 */
public interface BMLoginCallbackListener {
    void onLoginSuccess(Bundle bundle);
}
