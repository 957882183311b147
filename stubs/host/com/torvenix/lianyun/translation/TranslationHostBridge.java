/*
 * Stand-in for the host game's bridge that BridgeNotifier looks for; it only records the call.
 * It is on the class path of tests and runs alone.
 */
package com.torvenix.lianyun.translation;

public class TranslationHostBridge {
    public static volatile int readyCalls;

    public static void notifyReady() {
        readyCalls++;
    }
}
