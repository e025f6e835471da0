package com.zalratix.advanced;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.solravia.ROMManager;
import com.fire.gba.red.poke.monster.gameboy.emulator.R;
import com.dormevex.common.RomListActivity;

import java.io.File;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acitiviy to hold the splash screen, and maybe show updates.
 */

public class SplashActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    static Context context;
    static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        requiredPermsTask();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public final void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d("NewArcadeFragment", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public final void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("NewArcadeFragment", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        setupOrWarnNoInternet();
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            if (App.getInstance().hasStoragePermission()) {
                boolean instalasidone;
                instalasidone = App.getInstance().getInstallationDir() != null;
                if (!instalasidone) {
                    instalasidone = App.ensureInstallationDir(App.getDefaultInstallationDIR());
                    if (!instalasidone) return;
                    App.getInstance().setInstallationDir(App.getDefaultInstallationDIR());
                    App.getInstance().ensureMarkerFile();
                    App.getInstance().copyRomsFromAssets();
                }
                setupOrWarnNoInternet();
            }
        }
    }

    @Override
    public final void onRationaleAccepted(int requestCode) {
        Log.d("NewArcadeFragment", "onRationaleAccepted:" + requestCode);
    }

    @Override
    public final void onRationaleDenied(int requestCode) {
        Log.d("NewArcadeFragment", "onRationaleDenied:" + requestCode);
        setupOrWarnNoInternet();
    }

    private void setupOrWarnNoInternet() {
        if (App.getInstance().isNetworkConnected()) {
            ROMManager.LoadSetup();
            String extsddir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/";
            String internaldir = extsddir + getPackageName();
            File folder = new File(internaldir);
            folder.mkdirs();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No internet Connection!");
            builder.setCancelable(false);
            builder.setMessage("With no internet connection, some features will be disabled.");
            final SplashActivity splash = this;
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Intent intent = new Intent(splash, MainActivity.class);
                    splash.startActivity(intent);
                    splash.finish();
                }
            });
            builder.setNegativeButton("exit", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    splash.finish();
                }
            });
            builder.show();

        }
    }

    @AfterPermissionGranted(124)
    public void requiredPermsTask() {
        boolean instaldone;
        if (App.getInstance().hasStoragePermission()) {
            instaldone = App.getInstance().getInstallationDir() != null;
            if (!instaldone) {
                instaldone = App.ensureInstallationDir(App.getDefaultInstallationDIR());
                if (!instaldone) return;
                App.getInstance().setInstallationDir(App.getDefaultInstallationDIR());
                App.getInstance().setRomsDir(App.getDefaultInstallationDIR() + "roms/");
                App.getInstance().ensureMarkerFile();
                App.getInstance().copyRomsFromAssets();
            }
            setupOrWarnNoInternet();
        } else {
            EasyPermissions.requestPermissions(this, "This app needs access to your storage and internets.", 124, App.getInstance().permissions);
        }
    }

    /**
     * Downloads the setup data, stores it and opens the next screen.
     */

    static final class SetupTask extends AsyncTask {

        @Override
        protected final void onPreExecute() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return AppHelpers.httpGet(((String[]) params)[0]);
        }

        @Override
        protected final void onPostExecute(Object result) {
            String jsonString = (String) result;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(App.getInstance().setupKey,jsonString);
            editor.commit();
            Intent intent;
            if(App.getInstance().getSetupModel().isUpdateAvailable()){
                PackageManager pm = context.getPackageManager();
                boolean appInstalled = AppHelpers.isPackageInstalled(App.getInstance().getSetupModel().getUpdatePackage(), pm);
                if(appInstalled)
                {
                    intent = pm.getLaunchIntentForPackage(App.getInstance().getSetupModel().getUpdatePackage());
                }else {
                    intent = new Intent(activity, UpdateActivity.class);
                }
            }
            else if(App.getInstance().getSetupModel().isMainEnabled())
                intent = new Intent(activity, MainActivity.class);
            else
                intent = new Intent(activity, RomListActivity.class);
            context.startActivity(intent);
            activity.finish();
        }
    }

    public static void doSetup(String url) {
        new SetupTask().execute(new String[]{url});
    }
}
