package com.zalratix.advanced.downloader;

/**
 * The setup the app fetches from its server at launch (see AppHelpers.parseSetup).
 */
public final class SetupModel {

    private final boolean updateAvailable;
    private final String updatePackage;
    private final String updateUrl;
    private final boolean mainEnabled;
    private final AdsSettings adsSettings;

    public SetupModel(boolean updateAvailable, String updatePackage, String updateUrl, boolean mainEnabled, AdsSettings adsSettings) {
        this.updateAvailable = updateAvailable;
        this.updatePackage = updatePackage;
        this.updateUrl = updateUrl;
        this.mainEnabled = mainEnabled;
        this.adsSettings = adsSettings;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String getUpdatePackage() {
        return updatePackage;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public boolean isMainEnabled() {
        return mainEnabled;
    }

    public AdsSettings getAdsSettings() {
        return adsSettings;
    }

    /**
     * The ads part of the setup.
     */
    public static final class AdsSettings {
        private final boolean enabled;

        public AdsSettings(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
