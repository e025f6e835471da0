/*
 * Drives the ROM list screen through a real folder of generated ROM files under the app cache. It
 * covers searching, sorting, view types, duplicates, thumbnails, renaming, deleting, starting
 * games, the help and store items, the save-data folder choice with its copy jobs, and the
 * companion service queries. start stores root as the search folder and builds the screen. Through
 * waitWork, it then runs the main looper until the background search clears the keep-screen-on
 * flag. Small static helpers tap menus, context items and dialog buttons as a user would, then
 * drain the looper. Every ROM made by rom is recorded in made, and tearDown deletes its app-folder
 * save files after turning the redirect back on.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dormevex.johngba.MainActivity;
import com.zalratix.advanced.Launch;
import com.fire.gba.red.poke.monster.gameboy.emulator.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RomListActivityTest {
    /**
     * Static so the static helpers can reach them; setUp assigns both again before every test.
     */
    static Application app;
    static SharedPreferences pref;
    /**
     * The folder the tests fill with ROM files; start stores it as the list's search folder.
     */
    File root;
    /**
     * Paths of ROM files whose save files tearDown deletes; a renamed ROM is added here as well.
     */
    final ArrayList<String> made = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pref = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root = new File(app.getCacheDir(), "roms");
    }

    @After
    public void tearDown() {
        // The save-folder test can leave the redirect off; turning it back on comes first, and the
        // true argument below gives the app-folder copies.
        SaveFileName.setRedirectDir(app, true);
        for (String path : made) {
            for (String s : SaveFileName.createSaveFileList(path, true)) new File(s).delete();
        }
    }

    /** A ROM file with a valid cartridge header, size bytes long; a name ending in .zip holds it zipped. */
    File rom(String name, int size) throws Exception {
        File f = EmuActivityTest.writeRom(new File(root, name), new byte[size]);
        made.add(f.getCanonicalPath());
        // The canonical file is recorded and returned, so its path compares equal to the paths the
        // screen stores.
        return f.getCanonicalFile();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the search or copy has ended (its screen-on flag is cleared); returns the progress message. */
    static String waitWork(Activity activity) throws Exception {
        ProgressDialog dialog = null;
        // The last ProgressDialog shown is taken, which belongs to the search or copy that just
        // started.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) dialog = (ProgressDialog) d;
        // Polls for up to ten seconds; the short sleep lets the worker thread run between looper
        // drains.
        for (long end = System.currentTimeMillis() + 10000; working(activity) && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(5);
        }
        // Both the dialog and the flag must be gone, or the work outlasted the limit.
        assertFalse(dialog.isShowing() || working(activity));
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static boolean working(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    ActivityController<RomListActivity> controller;

    RomListActivity start() throws Exception {
        // The folder must be stored before the screen is built, so that the first search scans
        // root.
        pref.edit().putString("RomList_RomRootDir", root.getPath()).commit();
        controller = Robolectric.buildActivity(RomListActivity.class).setup();
        // Returns only after the startup search has ended.
        waitWork(controller.get());
        return controller.get();
    }

    static boolean menu(Activity activity, int id) {
        Menu menu = new PopupMenu(activity, null).getMenu();
        // Creating and preparing the menu first gives its items their current state; the return
        // tells whether the screen handled the item.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return activity.onOptionsItemSelected(menu.findItem(id));
    }

    static AbsListView shownList(RomListActivity activity) {
        View list = activity.findViewById(R.id.listView_rom);
        // Returns the list view when it is shown, else the grid, matching the view type chosen in
        // the menu.
        return (AbsListView) (list.getVisibility() == View.VISIBLE ? list : activity.findViewById(R.id.gridView_rom));
    }

    /** Long-presses the row of the named game and taps the context menu item id. */
    static void context(RomListActivity activity, String name, int id) {
        AbsListView list = shownList(activity);
        // Only laid-out children are searched, so the named game must be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.textView_romitem_name)).getText().toString())) {
                row.performLongClick();
                AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
                Adapter items = menu.getListView().getAdapter();
                // Items are found by menu id, so their order in the context menu doesn't matter.
                for (int j = 0; j < items.getCount(); j++) {
                    if (((android.view.MenuItem) items.getItem(j)).getItemId() == id) {
                        shadowOf(menu).clickOnItem(j);
                        idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError(name + " not listed");
    }

    static ArrayList<String> names(RomListActivity activity) {
        // Draining first lets pending adapter changes reach the rows; only rows on screen are
        // read.
        idle();
        AbsListView list = shownList(activity);
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textView_romitem_name)).getText().toString());
        }
        return names;
    }

    static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    static void ok(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    @Test
    public void searchListsOnlyRomsAndCancelKeepsStoredList() throws Exception {
        File alpha = rom("Alpha.gba", 1024);
        File beta = rom("sub/deep/Beta.zip", 1024);
        File copy = rom("copy/Alpha.gba", 1024);
        rom(".hid/Hidden.gba", 1024);
        // The ROM in the dot folder and the text file are never stored or shown.
        new File(root, "notes.txt").createNewFile();
        // First run, from the launcher: the search starts by itself.
        System.setProperty("rom.dir", root.getPath());
        RomListActivity activity;
        try {
            activity = (RomListActivity) Launch.run(true, 300, new PrintStream(OutputStream.nullOutputStream()));
        } finally {
            // Clearing the property in finally keeps it from reaching later tests even if the
            // launch throws.
            System.clearProperty("rom.dir");
        }
        String message = waitWork(activity);
        // The progress message reports three ROMs found and ends with the last folder searched,
        // which may be any of the four.
        assertTrue(message, message.contains(app.getString(R.string.msg_romlist_search_count) + "3"));
        assertTrue(message, message.matches("(?s).*" + app.getString(R.string.msg_romlist_search_location) + "(roms|sub|deep|copy)"));
        ArrayList<String> stored = RomListActivity.getRomPathList(pref);
        // All three readable ROMs are stored, but copy/Alpha shares its name with Alpha, so only
        // two names show while duplicates are hidden.
        assertEquals(3, stored.size());
        assertTrue(stored.containsAll(Arrays.asList(alpha.getPath(), beta.getPath(), copy.getPath())));
        assertEquals(Arrays.asList("Alpha", "Beta"), names(activity));

        // Menu search, cancelled: the stored list stays.
        rom("Delta.gba", 1024);
        // Holding the main queue's lock keeps the search thread at its first message, so the tap
        // lands while the search runs.
        synchronized (Looper.getMainLooper().getQueue()) {
            menu(activity, R.id.menu_romlist_search);
            // If no thread ever blocks, awaitBlocked gives up after five seconds and the cancel
            // tap still happens.
            awaitBlocked("SearchRomRunnable");
            ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        }
        waitWork(activity);
        // The cancelled search stored nothing: the list equals the one from the first run, without
        // Delta.
        assertEquals(stored, RomListActivity.getRomPathList(pref));

        // The search button.
        activity.findViewById(R.id.buttonSearch).performClick();
        waitWork(activity);
        // A search started from the button stores all four paths, and Delta joins the names shown.
        assertEquals(4, RomListActivity.getRomPathList(pref).size());
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta"), names(activity));
    }

    static File touch(String path, long modified) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        f.createNewFile();
        // The modification time set here is what orders the last-played sort in the test that uses
        // it.
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void viewsSortOrderDuplicatesAndThumbnail() throws Exception {
        SaveFileName.init(app);
        rom("Bravo.gba", 2048);
        File alpha = rom("sub/Alpha.gba", 4096);
        File charlie = rom("z/Charlie.gba", 1024);
        rom("copy/Bravo.gba", 2048);
        long now = System.currentTimeMillis();
        // Alpha's auto-save is ten days old and Charlie's is current; Bravo has none.
        touch(SaveFileName.getAutoSaveStatePath(alpha.getPath()), now - 10 * 86400000L);
        touch(SaveFileName.getAutoSaveStatePath(charlie.getPath()), now);
        Bitmap red = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // An all-red image as Charlie's auto-save bitmap lets its row's thumbnail be told from the
        // default picture by one pixel.
        try (FileOutputStream out = new FileOutputStream(SaveFileName.getAutoSaveBitmapPath(charlie.getPath()))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RomListActivity activity = start();
        // Default order is by name, and the second Bravo is hidden as a duplicate.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), names(activity));
        String[][] orders = {
            {"Charlie", "Bravo", "Alpha"}, // name again: reversed
            {"Bravo", "Alpha", "Charlie"}, // folder
            {"Charlie", "Bravo", "Alpha"}, // size
            {"Alpha", "Bravo", "Charlie"}, // size again: reversed
            {"Charlie", "Alpha", "Bravo"}, // last played
        };
        // Choice 0 is name, 1 folder, 2 size and 3 last played, and picking the current sort again
        // reverses it. Folder puts root Bravo before sub and z. Size ascends through 1024 Charlie,
        // 2048 Bravo and 4096 Alpha. Last played gives Charlie (today), then Alpha (ten days),
        // then Bravo, which has no auto-save.
        int[] choices = {0, 1, 2, 2, 3};
        for (int i = 0; i < choices.length; i++) {
            menu(activity, R.id.menu_romlist_sort_type);
            choose(choices[i]);
            assertEquals(Arrays.asList(orders[i]), names(activity));
        }

        // The Charlie row shows its auto-save image; the others the default picture.
        for (long end = now + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle();
            if (thumbnail(activity, 0) == Color.RED) break;
        }
        assertEquals(Color.RED, thumbnail(activity, 0));
        assertTrue(thumbnail(activity, 1) != Color.RED);

        // The first tap shows duplicates, giving four rows; the second hides them again.
        menu(activity, R.id.menu_romlist_hide_duplicate_files);
        assertEquals(4, names(activity).size());
        menu(activity, R.id.menu_romlist_hide_duplicate_files);
        assertEquals(3, names(activity).size());

        // Grid types 1 and 2 use 9 and 12 sp name text, converted here with scaledDensity; type 0
        // is the list, and sizes[0] is never checked.
        float[] sizes = {0, 9, 12};
        for (int type : new int[] {1, 2, 0}) {
            menu(activity, R.id.menu_romlist_view_type);
            choose(type);
            assertEquals(type == 0, activity.findViewById(R.id.listView_rom).isShown());
            assertEquals(type != 0, activity.findViewById(R.id.gridView_rom).isShown());
            TextView name = shownList(activity).getChildAt(0).findViewById(R.id.textView_romitem_name);
            if (type != 0) {
                assertEquals(sizes[type] * app.getResources().getDisplayMetrics().scaledDensity, name.getTextSize(), 0.01);
            }
        }
    }

    static int thumbnail(RomListActivity activity, int row) {
        ImageView image = shownList(activity).getChildAt(row).findViewById(R.id.imageView_romitem_image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The centre pixel is enough to tell the red auto-save image from the default picture.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void romFolderPickerSelectsAndSearchesOnlyThatFolder() throws Exception {
        rom("beta/Inside.gba", 1024);
        rom("beta/deep/Deeper.gba", 1024);
        rom("Outside.gba", 1024);
        new File(root, "Alpha").mkdirs();
        new File(root, "gamma").mkdirs();
        RomListActivity activity = start();
        activity.findViewById(R.id.buttonRomDir).performClick();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(RomDirActivity.class.getName(), request.getComponent().getClassName());
        RomDirActivity picker = Robolectric.buildActivity(RomDirActivity.class, request).setup().get();
        ListView dirs = picker.findViewById(R.id.listView_dir);
        TextView path = picker.findViewById(R.id.textView_path);
        // The picker opens at the stored folder and lists its subfolders by name.
        assertEquals(Arrays.asList("Alpha", "beta", "gamma"), Arrays.asList(dirs.getItemAtPosition(0), dirs.getItemAtPosition(1), dirs.getItemAtPosition(2)));
        // Tapping a folder enters it, shows its path and lists its subfolders; back returns to the
        // parent.
        dirs.performItemClick(null, 1, 1);
        assertEquals(root.getPath() + "/beta", path.getText().toString());
        assertEquals("deep", dirs.getItemAtPosition(0));
        picker.findViewById(R.id.buttonBack).performClick();
        assertEquals(root.getPath(), path.getText().toString());
        // A folder gone since it was listed: the list and its folder stay.
        new File(root, "gamma").delete();
        dirs.performItemClick(null, 2, 2);
        // Tapping the removed gamma leaves the picker where it was.
        assertEquals(root.getPath(), path.getText().toString());
        dirs.performItemClick(null, 1, 1);
        // Selecting beta finishes the picker with RESULT_OK. Handing that result to the list
        // stores beta as the folder and searches only there, finding Deeper and Inside but not
        // Outside.
        picker.findViewById(R.id.buttonSelectHere).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitWork(activity);
        assertEquals(root.getPath() + "/beta", pref.getString("RomList_RomRootDir", null));
        assertEquals(Arrays.asList("Deeper", "Inside"), names(activity));

        picker = Robolectric.buildActivity(RomDirActivity.class, request).setup().get();
        picker.findViewById(R.id.buttonDefault).performClick();
        // The default button returns the app's default ROM folder as ResultPath.
        assertEquals(EmuEnvironment.getDefaultRomDir(), shadowOf(picker).getResultIntent().getStringExtra("ResultPath"));
    }

    static void saveFiles(String romPath, boolean make) throws Exception {
        // Creates every save file SaveFileName lists for the ROM, or, when make is false, asserts
        // that none exists.
        for (String s : SaveFileName.createSaveFileList(romPath)) {
            if (make) touch(s, System.currentTimeMillis()); else assertFalse(s, new File(s).exists());
        }
    }

    @Test
    public void renameMovesSaveFilesAndInfoShowsDetails() throws Exception {
        SaveFileName.init(app);
        File alpha = rom("Alpha.gba", 1024);
        rom("Bravo.gba", 1024);
        saveFiles(alpha.getPath(), true);
        RomListActivity activity = start();
        context(activity, "Alpha", R.id.menu_romlistctx_rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        // Slash and dot are refused as invalid characters, and an existing name as a rename error;
        // after each refusal the dialog stays open.
        String[] tries = {"Al/pha", "Al.pha", "Bravo"};
        int[] errors = {R.string.msg_romlist_error_invalidchar, R.string.msg_romlist_error_invalidchar, R.string.msg_romlist_error_rename};
        for (int i = 0; i < tries.length; i++) {
            input.setText(tries[i]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(app.getString(errors[i]), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        input.setText("Zulu");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        File zulu = new File(root, "Zulu.gba");
        // Recorded so tearDown removes the renamed ROM's save files.
        made.add(zulu.getPath());
        assertTrue(zulu.exists() && !alpha.exists());
        // The rename moves every save file: none remain under the old name, and all exist under
        // the new one.
        saveFiles(alpha.getPath(), false);
        for (String s : SaveFileName.createSaveFileList(zulu.getPath())) assertTrue(s, new File(s).exists());
        assertEquals(Arrays.asList("Bravo", "Zulu"), names(activity));
        assertTrue(RomListActivity.getRomPathList(pref).contains(zulu.getPath()));

        context(activity, "Zulu", R.id.menu_romlistctx_show_info);
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The info text holds the file name, its folder with a trailing slash, the 1024 bytes as
        // 1.0 KB, and (today) for a file made during the test.
        for (String part : new String[] {"Zulu.gba", root.getPath() + "/", "1.0 KB", "(today)"}) {
            assertTrue(info, info.contains(part));
        }
    }

    @Test
    public void deleteRomAndRelatedData() throws Exception {
        SaveFileName.init(app);
        File alpha = rom("Alpha.gba", 1024);
        File bravo = rom("Bravo.gba", 1024);
        File charlie = rom("Charlie.gba", 1024);
        String a = alpha.getPath();
        RomListActivity activity = start();
        // The groups match the first four delete-data choices: auto-save state and image, slot
        // states and images sampled at slots 0 and 9, save data and RTC file, and the cheat file.
        String[][] kinds = {
            {SaveFileName.getAutoSaveStatePath(a), SaveFileName.getAutoSaveBitmapPath(a)},
            {SaveFileName.getSaveStatePath(a, 0), SaveFileName.getSaveStateBitmapPath(a, 9)},
            {SaveFileName.getSaveFilePath(a), SaveFileName.getRtcFilePath(a)},
            {SaveFileName.getCheatFilePath(a)},
        };
        // Each round recreates every save file, then deletes by choice; a group survives unless
        // kind equals its index, and choice 4 removes all groups.
        for (int kind = 0; kind < 5; kind++) {
            saveFiles(a, true);
            context(activity, "Alpha", R.id.menu_romlistctx_del_data);
            choose(kind);
            ok(DialogInterface.BUTTON_POSITIVE);
            for (int k = 0; k < kinds.length; k++) {
                for (String s : kinds[k]) assertEquals(kind + " " + s, kind != k && kind != 4, new File(s).exists());
            }
        }
        // Remove from the list: the file stays; delete file; delete file and data.
        saveFiles(charlie.getPath(), true);
        String[] names = {"Alpha", "Bravo", "Charlie"};
        // Choice 0 only removes Alpha from the list, 1 also deletes Bravo's file, and 2 deletes
        // Charlie's file together with its save files; each time the remaining names shrink.
        for (int i = 0; i < 3; i++) {
            context(activity, names[i], R.id.menu_romlistctx_del_rom);
            choose(i);
            ok(DialogInterface.BUTTON_POSITIVE);
            assertEquals(Arrays.asList(names).subList(i + 1, 3), names(activity));
        }
        assertTrue(alpha.exists());
        assertFalse(bravo.exists() || charlie.exists());
        saveFiles(charlie.getPath(), false);
        // The three stored entries read "/" after removal, and the search flag reads false.
        assertEquals(Arrays.asList("/", "/", "/"), Arrays.asList(pref.getString("RomList_Path0", ""),
                pref.getString("RomList_Path1", ""), pref.getString("RomList_Path2", "")));
        assertFalse(pref.getBoolean("RomList_Search", true));
    }

    @Test
    public void startingRomOpensEmulatorWithPathAndAutoLoad() throws Exception {
        File alpha = rom("Alpha.gba", 1024);
        RomListActivity activity = start();
        ListView list = activity.findViewById(R.id.listView_rom);
        for (int i = 0; i < 3; i++) {
            if (i == 1) {
                // The save folder can't be written (a file stands in its place): the notice is confirmed.
                File save = new File(SaveFileName.getDir(SaveFileName.DIR_SAVE));
                // The folder is emptied, removed and replaced by a plain file, which is removed
                // again after the notice so later starts can write.
                for (File f : save.listFiles()) f.delete();
                save.delete();
                save.createNewFile();
                context(activity, "Alpha", R.id.menu_romlistctx_start_new);
                assertEquals(app.getString(R.string.msg_error_savedir), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
                ok(DialogInterface.BUTTON_POSITIVE);
                save.delete();
            } else {
                // A tap continues with auto-load, while starting new after the notice turns it
                // off.
                list.performItemClick(list.getChildAt(0), 0, 0);
            }
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (i == 2) {
                assertEquals(null, intent);
                assertEquals(app.getString(R.string.msg_main_error_open_file), ShadowToast.getTextOfLatestToast());
                break;
            }
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(alpha.getPath(), intent.getStringExtra("Path"));
            // The default given to getBooleanExtra is the opposite of the expected value, so a
            // missing extra fails the assert.
            assertEquals(i == 0, intent.getBooleanExtra("AutoLoad", i != 0));
            // The emulator screen ends and hands the list back.
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("Path", alpha.getPath()));
            // With the ROM gone, the third tap starts nothing and shows the open-file error toast.
            if (i == 1) alpha.delete();
        }
    }

    @Test
    public void notFoundHelpPurchaseAndSyncItems() throws Exception {
        // An existing but empty folder makes the startup search find nothing, which brings up the
        // not-found dialog.
        root.mkdirs();
        RomListActivity activity = start();
        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_rom_not_found), shadowOf(notFound).getMessage().toString());
        // The dialog's negative button opens help; help's neutral button starts a web search for
        // the app name plus the usage keyword.
        ok(DialogInterface.BUTTON_NEGATIVE);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help != notFound && help.isShowing());
        assertEquals(app.getString(R.string.msg_rom_help), ((TextView) help.findViewById(R.id.textView_help)).getText().toString());
        ok(DialogInterface.BUTTON_NEUTRAL);
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals(app.getString(R.string.app_name) + " " + app.getString(R.string.keyword_search_usage),
                search.getStringExtra(SearchManager.QUERY));

        activity.findViewById(R.id.buttonHelp).performClick();
        // The help button opens a new help dialog each time.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != help);

        // The purchase item opens a store page; the sync item opens the store page of the
        // companion app's package.
        menu(activity, R.string.menu_purchase);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id="));
        menu(activity, R.id.menu_romlist_dbxsync);
        assertEquals("market://details?id=com.dormevex.dbxsync", shadowOf(app).getNextStartedActivity().getDataString());
    }

    static void write(String path, String text) throws Exception {
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), text.getBytes());
    }

    static String read(String path) throws Exception {
        File f = new File(path);
        // Returns null for a missing file, so asserts can check deletion.
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : null;
    }

    static AlertDialog dialogWith(int message) {
        AlertDialog found = null;
        // The last showing AlertDialog whose message equals the given string wins; null if none
        // matches.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && app.getString(message).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                found = (AlertDialog) d;
            }
        }
        return found;
    }

    /** Ticks the copy dialog's options and taps OK; returns its progress dialog. */
    static ProgressDialog copy(int message, boolean overwrite, boolean delete) {
        // Both boxes are set explicitly each time, since the dialog may open with either state.
        AlertDialog dialog = dialogWith(message);
        ((CheckBox) dialog.findViewById(R.id.checkBox_overwrite_dst)).setChecked(overwrite);
        ((CheckBox) dialog.findViewById(R.id.checkBox_delete_src)).setChecked(delete);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // OK shows a progress dialog titled for the copy, which waitWork then waits out.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.title_copy_data), shadowOf(progress).getTitle().toString());
        return progress;
    }

    @Test
    public void saveFolderChoiceSwitchesRedirectAndCopies() throws Exception {
        SaveFileName.init(app);
        rom("Alpha.gba", 1024);
        rom("Bravo.gba", 1024);
        RomListActivity list = start();
        ArrayList<String> roms = RomListActivity.getRomPathList(pref);
        String first = roms.get(0), second = roms.get(1);
        // One ROM, two save-file lists: true gives the app-folder copies and false the copies next
        // to the ROM, as the copy asserts below confirm.
        String[] app1 = SaveFileName.createSaveFileList(first, true).toArray(new String[0]);
        String[] rom1 = SaveFileName.createSaveFileList(first, false).toArray(new String[0]);
        String[] app2 = SaveFileName.createSaveFileList(second, true).toArray(new String[0]);
        String[] rom2 = SaveFileName.createSaveFileList(second, false).toArray(new String[0]);
        // index 0: auto-save state, 3: save data
        write(app1[3], "app");
        write(app1[0], "state");
        write(rom1[3], "rom");
        write(app2[3], "app2");

        menu(list, R.id.menu_romlist_manage_save_data);
        Intent intent = shadowOf(app).getNextStartedActivity();
        SaveDataManageActivity activity = Robolectric.buildActivity(SaveDataManageActivity.class, intent).setup().get();
        ListView rows = activity.findViewById(R.id.listView_save_data);

        // The ROM folder: redirect off, copy from the app folder offered; no overwrite, no delete.
        rows.performItemClick(null, 0, 0);
        choose(1);
        assertFalse(SaveFileName.isRedirectDir());
        assertFalse(pref.getBoolean("SaveFileName_RedirectDir", true));
        // Without overwrite, rom1's existing save keeps "rom" while the missing state and Bravo's
        // save are copied; without delete, the app copies stay.
        copy(R.string.msg_copy_data_from_john_dir, false, false);
        waitWork(activity);
        assertEquals("rom", read(rom1[3]));
        assertEquals("state", read(rom1[0]));
        assertEquals("app2", read(rom2[3]));
        assertEquals("app", read(app1[3]));

        // The app folder: redirect on, copy to it offered; overwrite and delete: a move.
        rows.performItemClick(null, 0, 0);
        choose(0);
        assertTrue(SaveFileName.isRedirectDir());
        // Overwrite plus delete makes a move: the ROM copy replaces app1's save, Bravo's "app2"
        // goes back, and every ROM-folder copy is removed.
        copy(R.string.msg_copy_data_to_john_dir, true, true);
        waitWork(activity);
        assertEquals("rom", read(app1[3]));
        assertEquals("app2", read(app2[3]));
        assertEquals(null, read(rom1[3]));
        assertEquals(null, read(rom1[0]));
        assertEquals(null, read(rom2[3]));

        // The ROM folder, then the app folder again, boxes left unticked: the last copy's options are not kept.
        write(rom1[3], "rom again");
        rows.performItemClick(null, 0, 0);
        choose(1);
        // The copy offer is dismissed, so nothing is copied.
        dialogWith(R.string.msg_copy_data_from_john_dir).dismiss();
        rows.performItemClick(null, 0, 0);
        choose(0);
        copy(R.string.msg_copy_data_to_john_dir, false, false);
        waitWork(activity);
        // Unticked boxes mean no overwrite and no delete, so both copies keep their text.
        assertEquals("rom again", read(rom1[3]));
        assertEquals("rom", read(app1[3]));

        // Delete ticked, overwrite not: the app folder's save is kept, the ROM folder's goes.
        rows.performItemClick(null, 1, 1);
        copy(R.string.msg_copy_data_to_john_dir, false, true);
        waitWork(activity);
        // Delete still removes the ROM-folder file even though no overwrite kept the app-folder
        // copy.
        assertEquals("rom", read(app1[3]));
        assertEquals(null, read(rom1[3]));

        // Cancel during the first ROM: the second is not copied.
        write(rom1[3], "rom1");
        write(rom2[3], "rom2");
        rows.performItemClick(null, 1, 1);
        synchronized (Looper.getMainLooper().getQueue()) {
            ProgressDialog progress = copy(R.string.msg_copy_data_to_john_dir, true, false);
            // The copy thread blocks on the held queue lock during the first ROM, so the cancel
            // lands before the second: rom1 replaces app1's save, and app2 keeps its text.
            awaitBlocked("CopyWorker");
            progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        }
        waitWork(activity);
        assertEquals("rom1", read(app1[3]));
        assertEquals("app2", read(app2[3]));
    }

    /** Waits until a thread running the named class waits for a lock (the main queue's). */
    static void awaitBlocked(String name) throws Exception {
        // Polls every thread's stack for up to five seconds; returning without a match just lets
        // the caller go on.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                if (t.getKey().getState() == Thread.State.BLOCKED && Arrays.toString(t.getValue()).contains(name)) return;
            }
        }
    }

    static void query(String action) throws Exception {
        // The action is the service's class name plus the suffix, and the intent names the service
        // class directly.
        Intent intent = new Intent(DbxConnectService.class.getName() + action).setClass(app, DbxConnectService.class);
        // Creates the service and delivers one start command carrying the intent.
        Robolectric.buildService(DbxConnectService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void companionQueriesBroadcastListAndSetSearchFlag() throws Exception {
        File alpha = rom("Alpha.gba", 1024);
        RomListActivity activity = start();
        // Entry 1 is a removed "/" entry, and entry 2 is a path with no file behind it.
        pref.edit().putString("RomList_Path1", "/").putString("RomList_Path2", "/x/B.gba").commit();
        query(".QUERY_ROMLIST");
        Intent sent = null;
        // The broadcast is looked for by its action for up to five seconds.
        for (long end = System.currentTimeMillis() + 5000; sent == null && System.currentTimeMillis() < end; Thread.sleep(5)) {
            for (Intent i : shadowOf(app).getBroadcastIntents()) if ("com.dormevex.dbxsync.ROMLIST".equals(i.getAction())) sent = i;
        }
        assertEquals("com.dormevex.dbxsync", sent.getPackage());
        // The list leaves out the "/" entry but keeps the missing file's path, in stored order.
        assertEquals(Arrays.asList(alpha.getPath(), "/x/B.gba"), sent.getStringArrayListExtra("PathList"));

        query(".QUERY_SET_SEARCH_FLAG");
        // Waits up to five seconds while the flag reads true, with a missing key counted as true.
        for (long end = System.currentTimeMillis() + 5000; pref.getBoolean("RomList_Search", true) && System.currentTimeMillis() < end; ) Thread.sleep(5);
        Dialog before = ShadowDialog.getLatestDialog();
        controller.pause().resume();
        // Resuming starts a new search, seen as a new progress dialog, after which the flag reads
        // true.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog() != before);
        waitWork(activity);
        assertTrue(pref.getBoolean("RomList_Search", false));
    }
}
