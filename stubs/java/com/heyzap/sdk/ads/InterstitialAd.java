package com.heyzap.sdk.ads;

/** Stand-in for the Heyzap ad SDK's InterstitialAd: no ad service here, so no ad is ever available. */
public class InterstitialAd {
    public static boolean isAvailable() {
        return false;
    }

    /** Called by the native library's ad points; never reached, since no ad is available. */
    public static void display(android.app.Activity activity) {
    }
}
