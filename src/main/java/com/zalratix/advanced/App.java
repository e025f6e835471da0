/*
 * Acts as the process-wide Application: it records a static instance and context, sets up the
 * Facebook and Heyzap SDKs, and keeps an incentivized ad loaded. It also stores install and ROM
 * folder paths plus a setup string in default shared preferences. It builds the default install
 * folder on external storage, with a saves subfolder, and copies ROMs bundled under assets/roms
 * into it. Static helpers reach the shared state through getInstance and getContext, which stay
 * null until onCreate has run, so they must not be called before then.
 */
package com.zalratix.advanced;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.solravia.ROMManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.zalratix.advanced.downloader.SetupModel;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.heyzap.sdk.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

import pub.devrel.easypermissions.EasyPermissions;

public class App extends Application {

    /**
     * Set only in onCreate; static helpers such as getDefaultInstallationDIR dereference it and
     * throw a NullPointerException if called earlier.
     */
    private static App instance;
    private static Context context;
    private String installationDirKey = "PREF_INSTALLATION_DIR";
    private String romsDirKey = "PREF_ROMsDIR_2";
    public String setupKey = "PREF_SETUP";

    /**
     * Slashes on both ends let it be appended straight to a path, so every default install path
     * ends with a separator.
     */
    private String folderName = "/VISUALBOYGBA/";

    public synchronized static App getInstance() {
        return instance;
    }

    public String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any SDK set-up so that callbacks reaching getInstance or getContext
        // during initialization already see them.
        instance = this;
        context = getApplicationContext();

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        ROMManager.init();
        IncentivizedAd.fetch();
        // Fetching again on hide, failed show and failed fetch keeps an incentivized ad queued for
        // the next isVideoReady check.
        IncentivizedAd.setOnStatusListener(new HeyzapAds.OnStatusListener() {
            @Override
            public void onShow(String placementId) {

            }

            @Override
            public void onClick(String placementId) {

            }

            @Override
            public void onHide(String placementId) {
                IncentivizedAd.fetch();
            }

            @Override
            public void onAvailable(String placementId) {

            }

            @Override
            public void onFailedToShow(String placementId) {
                IncentivizedAd.fetch();
            }

            @Override
            public void onFailedToFetch(String placementId) {
                IncentivizedAd.fetch();
            }

            @Override
            public void onAudioStarted() {

            }

            @Override
            public void onAudioFinished() {

            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs in attachBaseContext, ahead of onCreate, so classes in secondary dex files can load
        // before the SDKs start.
        MultiDex.install(this);
    }


    public static boolean isInterstitialReady() {
        return InterstitialAd.isAvailable();
    }

    public static boolean isVideoReady() {
        return IncentivizedAd.isAvailable();
    }

    public final boolean hasStoragePermission() {
        // Checks only WRITE_EXTERNAL_STORAGE, the sole entry in permissions.
        return EasyPermissions.hasPermissions(this, App.getInstance().permissions);
    }

    /**
     * Gets the app's context from anywhere in code
     *
     * @return context
     */
    public static Context getContext() {
        return context;
    }

    public final void setRomsDir(String path) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(romsDirKey, path);
        // commit writes synchronously and returns whether it succeeded; that result is dropped
        // here.
        editor.commit();
    }


    public final void setInstallationDir(String path) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(installationDirKey, path);
        editor.commit();
    }

    public static String getDefaultInstallationDIR() {
        String dir = "";
        try {
            // The canonical external storage path plus folderName; if resolving it throws
            // IOException, the fixed /sdcard prefix is used instead, so a path is always returned.
            dir = Environment.getExternalStorageDirectory().getCanonicalPath();
            dir += App.getInstance().folderName;

        } catch (IOException e) {
            e.printStackTrace();

            dir = "/sdcard" + App.getInstance().folderName;
        }

        return dir;

    }

    public final String getInstallationDir() {
        // Returns null when setInstallationDir has never run, so callers must handle a missing
        // value.
        return getPreferences().getString(installationDirKey, null);
    }


    /**
     * The dir must end with a separator, because "saves/" is appended directly. The method returns
     * true when both folders already exist or are created, and false as soon as either mkdirs
     * fails.
     */
    public static boolean ensureInstallationDir(String dir) {
        File f = new File(dir);

        if (!f.exists()) {
            if (!f.mkdirs()) {
                return false;
            }
        }

        //make the saves subfolder
        String saves = dir + "saves/";
        f = new File(saves);
        if (!f.exists()) {
            if (!f.mkdirs()) {
                return false;
            }
        }

        return true;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }


    /**
     * Picks the unit from the base-1024 logarithm. For 1536: log10(1536)/log10(1024) ≈ 1.06,
     * truncated to 1, and 1536/1024 = 1.5 gives "1.5 KB". For 1023 it gives "1,023 B". Zero or
     * negative sizes return "0" with no unit.
     */
    public static String getFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Creates a marker entry named after the app version in the saves folder
     */
    public final void ensureMarkerFile() {
        try {
            // Uses the default install folder, not the one stored by setInstallationDir.
            String installLocation = App.getInstance().getDefaultInstallationDIR();

            // The version name is part of the name, so each app version gets its own marker; an
            // existing one ends the method early.
            File markerFile = new File(installLocation + File.separator + "saves/" + "dont-delete-" + getVersionName() + ".bin");
            if (markerFile.exists()) {
                return;
            }

            markerFile.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    private String getVersionName() {
        // Stays "???" when the package lookup fails.
        String version = "???";

        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public final SetupModel getSetupModel() {
        // Passes null to parseSetup when no setup string has been stored.
        return AppHelpers.parseSetup(getPreferences().getString(setupKey, null));
    }

    public final SetupModel.AdsSettings getAdsSettings() {
        // Reads and parses the stored setup again on every call.
        return getSetupModel().getAdsSettings();
    }

    public final void copyRomsFromAssets() {


        String romsLocation = App.getInstance().getDefaultInstallationDIR();

        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            // Lists entry names under assets/roms; on failure files stays null, the copy loop is
            // skipped, and only the roms folder gets created.
            files = assetManager.list("roms");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }

        File f = new File(romsLocation + File.separator + "roms/");
        if (!f.exists()) {
            f.mkdir();
        }

        // Each file is copied on its own: a failure is logged and the loop moves on, and
        // FileOutputStream replaces any file already there.
        if (files != null) for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open("roms/" + filename);
                File outFile = new File(romsLocation + File.separator + "roms/", filename);
                out = new FileOutputStream(outFile);
                copyStream(in, out);
            } catch (IOException e) {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            } finally {
                // Both streams are closed in finally whether or not the copy worked, and close
                // errors are ignored.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
        }
    }

    public final boolean isNetworkConnected() {
        ConnectivityManager connectMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no active network, which the first check
        // covers before isConnected.
        return connectMan.getActiveNetworkInfo() != null && connectMan.getActiveNetworkInfo().isConnected();
    }

    //THIS HELPS US TO COPY ROMS - IF THEY ARE AVAILABLE FROM THE ASSETS
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Writes only the count just read, because read can fill part of the 1024-byte buffer,
        // most often on the last chunk.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }


}
