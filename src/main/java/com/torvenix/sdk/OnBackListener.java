package com.torvenix.sdk;

/**
 * One answer handed back from a dialog, a check or a load.
 */
public interface OnBackListener<T> {
    void onBack(T result);
}
