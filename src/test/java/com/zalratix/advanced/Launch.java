/*
 * Drives the app's start inside Robolectric by polling rather than waiting on callbacks. run
 * builds SplashActivity, then loops: it idles the main looper, answers any new permission request,
 * reports any new dialog and builds the next activity from each started intent. The loop ends once
 * nothing new has happened for a quiet period, and it returns the activity it reached. The print
 * and printTexts methods share the walk over the visible views, and screenshot renders the final
 * activity to a PNG.
 */
package com.zalratix.advanced;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user would on a device: launches SplashActivity, answers each permission
 * request (Allow, or Deny with -Dpermission=deny), opens each activity the app starts next,
 * prints every screen and dialog it passes and writes a PNG of the last screen (-Dshot=...).
 * -Drom.dir=FOLDER stores FOLDER as the ROM folder first, as a user who picked it;
 * -Drommanager.baseUrl=URL points the app at a ROM server.
 * Run: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // Any value of the permission property other than "deny", including none, means Allow. The
        // quiet period is 3000 ms.
        Activity last = run(!"deny".equals(System.getProperty("permission")), 3000, System.out);
        screenshot(last, System.getProperty("shot", "target/launch.png"));
        System.out.println("screenshot: " + System.getProperty("shot", "target/launch.png"));
    }

    /** Runs the start until nothing new happens for quietMs; returns the screen it ends on. */
    public static Activity run(boolean allow, long quietMs, PrintStream out) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String romDir = System.getProperty("rom.dir");
        if (romDir != null) {
            // Commits synchronously, before SplashActivity is built, so the app finds the folder
            // already stored when it starts.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("RomList_RomRootDir", romDir).commit();
        }
        Activity current = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(current, out);
        // Requests and dialogs are compared by reference, so one that is still reported on later
        // passes is answered or printed only once.
        ShadowActivity.PermissionsRequest answered = null;
        Dialog shown = null;
        long quietSince = System.currentTimeMillis();
        // Each new event resets quietSince, so the loop ends only after quietMs pass with nothing
        // new. For example, with 3000 ms and a new activity at 1000 ms, it runs until at least
        // 4000 ms.
        while (System.currentTimeMillis() - quietSince < quietMs) {
            // Runs the tasks posted to the main thread so the app's queued work advances before
            // each check.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                out.println("permission request " + Arrays.toString(request.requestedPermissions) + ": " + (allow ? "Allow" : "Deny"));
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // The shadow application is granted the permissions only on Allow, so later
                // permission checks by the app match the results it is given.
                if (allow) shadowOf(app).grantPermissions(request.requestedPermissions);
                // The result goes straight to the activity that is current now, not to whichever
                // activity made the request.
                current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                quietSince = System.currentTimeMillis();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                out.println("dialog:");
                printTexts(dialog.getWindow().getDecorView(), out);
                quietSince = System.currentTimeMillis();
            }
            // While a progress dialog stays up, every pass resets the timer, so the loop waits for
            // it to close however long that takes.
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                quietSince = System.currentTimeMillis();
            }
            // Each call takes one intent off the recorded queue, so several starts in a row are
            // opened on successive passes.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // The named class must be on the test classpath. asSubclass throws if it is not an
                // Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The intent is passed along so the new activity sees its extras.
                current = Robolectric.buildActivity(type, next).setup().get();
                print(current, out);
                quietSince = System.currentTimeMillis();
            } else if (next != null) {
                out.println("intent: " + next);
            }
            Thread.sleep(20);
        }
        return current;
    }

    static void print(Activity activity, PrintStream out) {
        // Idles first so pending layout and text updates appear in the printout.
        shadowOf(Looper.getMainLooper()).idle();
        out.println("screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        printTexts(activity.getWindow().getDecorView(), out);
    }

    static void printTexts(View view, PrintStream out) {
        // A view that is not shown is skipped together with all its children.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A width of zero means the view was never laid out. It is then measured and laid out at
        // exactly 480x800 so the bitmap is not empty.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream file = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }
}
