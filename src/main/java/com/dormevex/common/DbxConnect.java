/*
 * Links the emulator to a separate companion package named by DBX_SYNC_PACKAGE_NAME. It checks
 * whether that package is installed and at what version, and it opens its preferences screen, its
 * download/upload activity or service, or its store page through explicit intents. Each launch
 * path first confirms the install, then builds the save-file list from the ROM path, then sends
 * extras such as RomPath, PathList, Upload and RedirectDir. Failures come back as a false return
 * rather than an exception.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.AdapterView;

import com.fire.gba.red.poke.monster.gameboy.emulator.R;

import java.util.ArrayList;

public class DbxConnect
{
    private static final String DBX_SYNC_PACKAGE_NAME = "com.dormevex.dbxsync";

    /**
     * Asks the package manager for the companion's application info, which throws when the package
     * is absent. Any exception becomes false, so true only means the package is installed.
     */
    public static boolean isDbxSyncInstalled(Context context)
    {
        try
        {
            context.getPackageManager().getApplicationInfo(DBX_SYNC_PACKAGE_NAME,
                    PackageManager.GET_META_DATA);
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * Accepts version code 2000 or higher, so 1999 gives false and 2000 gives true. A missing
     * package also gives false.
     */
    public static boolean isDbxSyncV2Installed(Context context)
    {
        int versionCode;
        try
        {
            versionCode = context.getPackageManager().getPackageInfo(DBX_SYNC_PACKAGE_NAME, 0).versionCode;
        }
        catch (Exception e)
        {
            return false;
        }
        if (versionCode >= 2000)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the companion is installed and its preferences activity was requested.
     * Returns false after falling back to the store page. Whether that launch succeeded is not
     * passed back.
     */
    public static boolean showPreferences(Activity activity, int requestCode)
    {
        if (isDbxSyncInstalled(activity))
        {
            startPreferencesActivity(activity, requestCode);
            return true;
        }
        else
        {
            openMarketPage(activity);
            return false;
        }
    }

    private static boolean startPreferencesActivity(Activity activity, int requestCode)
    {
        try
        {
            Intent intent = new Intent();
            intent.setClassName(DBX_SYNC_PACKAGE_NAME, 
                                DBX_SYNC_PACKAGE_NAME + ".DbxSyncPrefActivity");
            intent.putExtra("RedirectDir", SaveFileName.isRedirectDir());
            activity.startActivityForResult(intent, requestCode);
        }
        catch (Exception e)
        {
            // Any launch error, such as the target activity not being found, yields false instead
            // of propagating.
            return false;
        }
        return true;
    }

    private static void openMarketPage(Context context)
    {
        Intent intent =  new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + DbxConnect.DBX_SYNC_PACKAGE_NAME));
        // NEW_TASK is needed because callers may pass a non-Activity Context, and starting an
        // activity from one requires this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            context.startActivity(intent);
        }
        catch (Exception e2)
        {
            // If nothing can handle the market URI, the error is swallowed and nothing is shown.
            return;
        }
    }

    public static boolean startDlUlActivity(Activity activity, String romPath, int requestCode, boolean upload)
    {
        return launchDlUlActivity(activity, null, romPath, requestCode, upload);
    }

    public static boolean startDlUlService(Activity activity, String romPath, boolean upload)
    {
        return launchDlUlService(activity, null, romPath, upload);
    }

    /**
     * Returns false without launching when the companion is missing, when createSaveFileList gives
     * null for the ROM path, or when starting throws.
     */
    private static boolean launchDlUlActivity(Activity activity, String action,
                                       String romPath, int requestCode, boolean upload)
    {
        if (!isDbxSyncInstalled(activity))
        {
            return false;
        }
        ArrayList<String> list = SaveFileName.createSaveFileList(romPath);
        if (list == null)
        {
            return false;
        }
        try
        {
            Intent intent = new Intent();
            intent.setClassName(DBX_SYNC_PACKAGE_NAME,
                                DBX_SYNC_PACKAGE_NAME + ".DbxDlUlActivity");
            intent.putExtra("EmuIndex", 2);
            intent.putExtra("RomPath", romPath);
            intent.putStringArrayListExtra("PathList", list);
            intent.putExtra("Upload", upload);
            intent.putExtra("RedirectDir", SaveFileName.isRedirectDir());
            intent.setAction(action);
            // A requestCode of 0 means no result is wanted, so plain startActivity is used. Any
            // other code, such as 1003 from the manage dialog, sends the result to the caller's
            // onActivityResult.
            if (requestCode == 0) {
                activity.startActivity(intent);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * Uses the same checks and extras as the activity launcher, but delivers through startService,
     * so no result can come back.
     */
    private static boolean launchDlUlService(Activity activity, String action,
            String romPath, boolean upload)
    {
        if (!isDbxSyncInstalled(activity))
        {
            return false;
        }
        ArrayList<String> list = SaveFileName.createSaveFileList(romPath);
        if (list == null)
        {
            return false;
        }
        try
        {
            Intent intent = new Intent();
            intent.setClassName(DBX_SYNC_PACKAGE_NAME,
                    DBX_SYNC_PACKAGE_NAME + ".DbxDlUlService");
            intent.putExtra("EmuIndex", 2);
            intent.putExtra("RomPath", romPath);
            intent.putStringArrayListExtra("PathList", list);
            intent.putExtra("Upload", upload);
            intent.putExtra("RedirectDir", SaveFileName.isRedirectDir());
            intent.setAction(null);
            activity.startService(intent);
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    public static void sendRomListIntent(Context context)
    {
        // Sends the ROM path list stored in default shared preferences. setPackage limits delivery
        // to receivers inside the companion package.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final ArrayList<String> list = RomListActivity.getRomPathList(sp);
        Intent intent = new Intent();
        intent.setAction("com.dormevex.dbxsync.ROMLIST");
        intent.setPackage(DBX_SYNC_PACKAGE_NAME);
        intent.putExtra("EmuIndex", 2);
        intent.putStringArrayListExtra("PathList", list);
        context.sendBroadcast(intent);
    }

    public static void showManageDropboxDialog(final Activity activity, final String romPath)
    {
        // The manage options require companion version 2000 or higher; a missing or older install
        // gets the store page instead.
        if (!isDbxSyncV2Installed(activity))
        {
            openMarketPage(activity);
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.menu_romlistctx_manage_dropbox);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The checked row picks the action. Row 0 synchronizes with request code 1003 so a
                // result returns, rows 1 and 2 delete or upload with code 0 and no result, and any
                // other position does nothing.
                switch (((AlertDialog) dialog).getListView().getCheckedItemPosition())
                {
                    case 0:
                        launchDlUlActivity(activity, 
                                "com.dormevex.dbxsync.DbxDlUlService.SYNCHRONIZEDATA", 
                                romPath, 1003, true);
                        break;
                    case 1:
                        launchDlUlActivity(activity,
                                "com.dormevex.dbxsync.DbxDlUlService.DELETEDATA",
                                romPath, 0, true);
                        break;
                    case 2:
                        launchDlUlActivity(activity,
                                "com.dormevex.dbxsync.DbxDlUlService.UPLOADGAME",
                                romPath, 0, true);
                        break;
                }
            }
        });
        // Initial selection -1 leaves no row checked, and picking a row turns OK on.
        builder.setSingleChoiceItems(R.array.title_array_manage_drobox, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(which != AdapterView.INVALID_POSITION);
            }
        });

        AlertDialog dialog = builder.show();
        // Dialog buttons exist only after show(), so OK is disabled here and stays off until a row
        // is chosen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }
}
