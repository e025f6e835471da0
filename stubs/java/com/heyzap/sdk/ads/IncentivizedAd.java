package com.heyzap.sdk.ads;

/** Stand-in for the Heyzap ad SDK's IncentivizedAd: no ad service here, so no ad is ever available. */
public class IncentivizedAd {
    private static HeyzapAds.OnStatusListener listener;

    /** Fetch: there is no ad service, so nothing is fetched. */
    public static void fetch() {
    }

    /** Keeps the listener; it is never called. */
    public static void setOnStatusListener(HeyzapAds.OnStatusListener l) {
        listener = l;
    }

    public static boolean isAvailable() {
        return false;
    }
}
