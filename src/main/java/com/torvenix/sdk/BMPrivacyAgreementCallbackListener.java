package com.torvenix.sdk;

/**
 * The game's answer to the privacy notice: true when the user agreed.
 */
public interface BMPrivacyAgreementCallbackListener {
    void privacyAgreement(boolean agree);
}
