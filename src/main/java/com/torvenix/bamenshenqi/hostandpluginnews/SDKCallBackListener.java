package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * The host's listener that the plugin hands its result to.
 */
public interface SDKCallBackListener<T> {
    void onSccueess(T result);
}
