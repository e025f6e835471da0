package com.heyzap.sdk.ads;

/** Stand-in for the Heyzap ad SDK's HeyzapAds: only the status listener type; no ad service here. */
public class HeyzapAds {
    /** Ad status callbacks; never called, since no ad is ever fetched. */
    public interface OnStatusListener {
        void onShow(String placementId);

        void onClick(String placementId);

        void onHide(String placementId);

        void onAvailable(String placementId);

        void onFailedToShow(String placementId);

        void onFailedToFetch(String placementId);

        void onAudioStarted();

        void onAudioFinished();
    }
}
