package hw.jokebm;

/**
 * The result type of SdkBroadcastListener's init, pay, load and refresh hooks.
 */
public class SdkResult {
}
