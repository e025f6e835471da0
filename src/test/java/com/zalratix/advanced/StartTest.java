/*
 * Checks the start end to end through Launch.run, with its printout discarded. With the permission
 * allowed and a ROM folder preset, the start must reach the ROM list and create the installation
 * folders. With the permission denied, a dialog pointing to the app settings must appear. A third
 * test inflates every layout and menu of the project.
 */
package com.zalratix.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dormevex.common.RomListActivity;
import com.fire.gba.red.poke.monster.gameboy.emulator.R;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Discards everything Launch prints so the test output stays quiet.
     */
    private static final PrintStream QUIET = new PrintStream(OutputStream.nullOutputStream());

    @Test
    public void startWithPermissionEndsOnRomList() throws Exception {
        File roms = new File(RuntimeEnvironment.getApplication().getCacheDir(), "roms");
        roms.mkdirs();
        // Set before run, which reads it at the start, and cleared in finally so later tests in
        // the same JVM do not inherit it.
        System.setProperty("rom.dir", roms.getPath());
        try {
            Activity last = Launch.run(true, 1500, QUIET);
            assertEquals(RomListActivity.class, last.getClass());
            String dir = App.getInstance().getInstallationDir();
            assertTrue(dir.endsWith("/VISUALBOYGBA/"));
            assertTrue(new File(dir, "saves").isDirectory());
            assertTrue(new File(dir, "roms").isDirectory());
            assertNotNull(last.findViewById(R.id.buttonSearch));
        } finally {
            System.clearProperty("rom.dir");
        }
    }

    @Test
    public void deniedPermissionShowsAppSettingsDialog() throws Exception {
        // A short 300 ms quiet period is enough here because denial does not lead to a further
        // activity.
        Launch.run(false, 300, QUIET);
        Dialog settings = null;
        // Scans every dialog shown so far, and the last match wins. A match must be a showing
        // AlertDialog with a positive button and a message containing "settings".
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && dialog.findViewById(android.R.id.button1) != null
                    && ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("settings")) {
                settings = dialog;
            }
        }
        assertNotNull("app-settings dialog", settings);
    }

    @Test
    public void everyLayoutAndMenuInflates() throws Exception {
        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        int layouts = 0, menus = 0;
        for (Field field : R.layout.class.getFields()) {
            // R.layout also lists layouts from libraries, so only those with an XML file under
            // this project's res folder are checked. The path is relative to the working
            // directory.
            if (!new File("src/main/res/layout/" + field.getName() + ".xml").exists()) continue; // a library's own
            assertNotNull(field.getName(), inflater.inflate(field.getInt(null), new FrameLayout(activity), false));
            layouts++;
        }
        MenuInflater menuInflater = activity.getMenuInflater();
        for (Field field : R.menu.class.getFields()) {
            // Each resource gets a fresh empty menu so the item counts of earlier menus don't add
            // up.
            Menu menu = new PopupMenu(activity, null).getMenu();
            menuInflater.inflate(field.getInt(null), menu);
            assertTrue(field.getName(), menu.size() > 0);
            menus++;
        }
        // The minimum counts make the test fail if the loops inflated almost nothing, for example
        // when run from another working directory.
        assertTrue(layouts > 10 && menus > 3);
    }
}
