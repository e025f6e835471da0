/*
 * Shows a framework AlertDialog that the user cannot dismiss by touching outside it; its OK button
 * opens this app's details screen in system settings, started for result from the fragment given
 * to the Builder, or from the activity when there is no fragment.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;

/**
 * Stand-in for EasyPermissions' AppSettingsDialog: a framework AlertDialog that asks the user to open
 * this app's settings screen, started for result DEFAULT_SETTINGS_REQ_CODE.
 */
public class AppSettingsDialog {
    public static final int DEFAULT_SETTINGS_REQ_CODE = 16061;

    private final Activity activity;
    private final Fragment fragment;

    AppSettingsDialog(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /** Shows the dialog. */
    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle("Permissions Required")
                .setMessage("This app may not work correctly without the requested permissions."
                        + " Open the app settings screen to modify app permissions.")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        if (fragment != null) fragment.startActivityForResult(intent, DEFAULT_SETTINGS_REQ_CODE);
                        else activity.startActivityForResult(intent, DEFAULT_SETTINGS_REQ_CODE);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The Builder. */
    public static class Builder {
        private final Activity activity;
        private final Fragment fragment;

        public Builder(Activity activity) {
            this.activity = activity;
            this.fragment = null;
        }

        public Builder(Fragment fragment) {
            this.activity = fragment.getActivity();
            this.fragment = fragment;
        }

        /** Builds the dialog. */
        public AppSettingsDialog build() {
            return new AppSettingsDialog(activity, fragment);
        }
    }
}
