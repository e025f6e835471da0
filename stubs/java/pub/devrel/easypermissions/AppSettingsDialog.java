package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;

/**
 * Stand-in for EasyPermissions' AppSettingsDialog (obfuscated builder name in the app): a framework
 * AlertDialog that asks the user to open this app's settings screen, started for result 16061.
 */
public class AppSettingsDialog {
    static final int REQUEST_CODE = 16061;

    private final Activity activity;
    private final Fragment fragment;

    AppSettingsDialog(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /** Shows the dialog. */
    public void a() {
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
                        if (fragment != null) fragment.startActivityForResult(intent, REQUEST_CODE);
                        else activity.startActivityForResult(intent, REQUEST_CODE);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The Builder. */
    public static class a_2 {
        private final Activity activity;
        private final Fragment fragment;

        public a_2(Activity activity) {
            this.activity = activity;
            this.fragment = null;
        }

        public a_2(Fragment fragment) {
            this.activity = fragment.getActivity();
            this.fragment = fragment;
        }

        /** Builds the dialog. */
        public AppSettingsDialog a() {
            return new AppSettingsDialog(activity, fragment);
        }
    }
}
