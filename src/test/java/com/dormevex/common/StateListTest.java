/*
 * Drives the game screen's save-state and load-state menus end to end. A seeded ROM is opened in
 * MainActivity and a menu item is picked. The StateListActivity that item starts is built from the
 * recorded intent, a row is clicked, and that screen's result is handed back to the game. The
 * static helpers keep the lifecycle order this needs: play waits for a first frame, pick pauses
 * the game before the list is shown, and resume restarts it. Results are checked through the files
 * at SaveFileName's paths, the engine's own state bytes, the rows as drawn and the latest toast.
 */
package com.dormevex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dormevex.engine.GbaEngine;
import com.dormevex.johngba.MainActivity;
import com.fire.gba.red.poke.monster.gameboy.emulator.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Save-state slots, chosen from the game menu; also the helpers the other issue-5 tests share. */
@RunWith(RobolectricTestRunner.class)
public class StateListTest {
    /**
     * The game opened by the current test; tearDown ends it even when an assertion failed midway.
     */
    private ActivityController<MainActivity> game;

    /** A small ROM with a valid cartridge header. */
    static File rom(String name) throws Exception {
        byte[] b = new byte[0x400];
        // Seeded by the name, so each ROM's bytes are the same on every run and differ between
        // names.
        new Random(name.hashCode()).nextBytes(b);
        return EmuActivityTest.writeRom(new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".gba"), b);
    }

    static void idle() {
        // Runs every task queued on the main looper, so posted UI work finishes before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the ROM in the game screen, as the ROM list does, and lets it run its first frame. */
    static ActivityController<MainActivity> play(File rom) throws Exception {
        SaveFileName.init(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("Path", rom.getPath())).setup();
        idle();
        game.windowFocusChanged(true);
        // Polls up to 500 times at 10 ms, about 5 seconds, for a captured frame; it returns the
        // controller even if none appears in time.
        for (int i = 0; i < 500 && game.get().emuView.captureBitmap() == null; i++) Thread.sleep(10);
        return game;
    }

    static void end(ActivityController<MainActivity> game) {
        // Skips the lifecycle calls for a null or already destroyed game, but always closes the
        // engine's ROM.
        if (game != null && !game.get().isDestroyed()) game.pause().stop().destroy();
        GbaEngine.closeROM();
    }

    static Menu menu(MainActivity m) {
        // A PopupMenu supplies an empty Menu; the game's onPrepareOptionsMenu fills it with the
        // items the tests look up by id.
        Menu menu = new PopupMenu(m, null).getMenu();
        m.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Picks a game menu item; the game goes to the background under the screen it starts. */
    static IntentForResult pick(ActivityController<MainActivity> game, int id) {
        game.get().onOptionsItemSelected(menu(game.get()).findItem(id));
        // After the item is chosen, the game loses focus and is paused, as when the new screen
        // covers it; the tests rely on this, since state bytes read after pick stay the same until
        // a load changes them.
        game.windowFocusChanged(false);
        game.pause();
        // Returns the intent and request code the game used to start the list screen, from
        // Robolectric's record.
        return shadowOf(game.get()).getNextStartedActivityForResult();
    }

    /** The game gets the result of the screen it started; it runs again on resume(). */
    static void back(ActivityController<MainActivity> game, IntentForResult r, Activity done) {
        // Hands the game its original request plus the result code and data the list screen set,
        // as the system would on return.
        shadowOf(game.get()).receiveResult(r.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    static void resume(ActivityController<MainActivity> game) {
        game.resume();
        idle();
        // Focus comes last, after resuming and idling, as in play.
        game.windowFocusChanged(true);
    }

    static ListView list(IntentForResult r) {
        // Builds the list screen from the game's own request intent, so extras such as the save or
        // load flag reach it unchanged.
        return Robolectric.buildActivity(StateListActivity.class, r.intent).setup().get().findViewById(R.id.listView_state);
    }

    /** A row as seen: title|date|picture. */
    static String row(ListView lv, int i) {
        // A null convertView makes the adapter inflate a fresh row on each call.
        View v = lv.getAdapter().getView(i, null, lv);
        return ((TextView) v.findViewById(R.id.textView_state_title)).getText() + "|"
                + ((TextView) v.findViewById(R.id.textView_state_date)).getText() + "|"
                + (((BitmapDrawable) ((ImageView) v.findViewById(R.id.imageView_state_thumbnail)).getDrawable()).getBitmap() != null);
    }

    static Activity choose(ListView lv, int i) {
        // Clicks row i with position and id both i; the list's context is the StateListActivity,
        // whose result back() then delivers.
        lv.performItemClick(null, i, i);
        return (Activity) lv.getContext();
    }

    /** The engine's running state, as the state file holds it. */
    static byte[] state() throws Exception {
        File f = File.createTempFile("state", null);
        // Saves through a temporary file because saveState writes to a path; the bytes let tests
        // compare engine state exactly.
        assertTrue(GbaEngine.saveState(f.getPath()));
        return Files.readAllBytes(f.toPath());
    }

    @After
    public void tearDown() {
        end(game);
    }

    @Test
    public void saveToSlot3() throws Exception {
        File rom = rom("Slots");
        game = play(rom);
        IntentForResult r = pick(game, R.id.menu_main_save_state);
        ListView lv = list(r);
        // Save mode shows exactly ten slots, numbered from 1.
        assertEquals(10, lv.getCount());
        for (int i = 0; i < 10; i++) assertEquals("Slot " + (i + 1) + "|Empty|false", row(lv, i));
        // Row 3 is the fourth slot, so its files use slot index 3 and the toast names "Slot 4".
        back(game, r, choose(lv, 3));
        assertTrue(new File(SaveFileName.getSaveStatePath(rom.getPath(), 3)).isFile());
        assertTrue(new File(SaveFileName.getSaveStateBitmapPath(rom.getPath(), 3)).isFile());
        assertEquals("Saved to Slot 4", ShadowToast.getTextOfLatestToast());
        resume(game);
        lv = list(pick(game, R.id.menu_main_save_state));
        // The date no longer starts with the "E" of Empty and the thumbnail is present, while the
        // slot next to it stays empty.
        assertTrue(row(lv, 3), row(lv, 3).matches("Slot 4\\|[^E].*\\|true"));
        assertEquals("Slot 3|Empty|false", row(lv, 2));
    }

    @Test
    public void loadSlot3UndoAndEmptySlot() throws Exception {
        File rom = rom("Loads");
        File auto = new File(SaveFileName.getAutoSaveStatePath(rom.getPath()));
        auto.getParentFile().mkdirs();
        // A one-byte file written at the auto-save path before the game starts.
        Files.write(auto.toPath(), new byte[] {1}); // an earlier session's auto-save
        game = play(rom);
        File slot3 = new File(SaveFileName.getSaveStatePath(rom.getPath(), 3));
        // Saves slot index 3 straight through the engine, not through the menu.
        assertTrue(GbaEngine.saveState(slot3.getPath()));
        byte[] saved = Files.readAllBytes(slot3.toPath());
        // Waits up to about 5 seconds until the running game has moved past the saved state, so a
        // later load is a visible change; it does not fail on timeout.
        for (int i = 0; i < 500 && Arrays.equals(saved, state()); i++) Thread.sleep(10);

        IntentForResult r = pick(game, R.id.menu_main_load_state);
        // Load mode is marked by a save extra of false; the default of true makes the assertion
        // fail if the extra is absent.
        assertFalse(r.intent.getBooleanExtra("save", true));
        byte[] before = state();
        ListView lv = list(r);
        // Load mode adds the earlier auto-save as row 0 above the ten slots, so slot index 3 is
        // row 4.
        assertEquals(11, lv.getCount());
        assertTrue(row(lv, 0), row(lv, 0).startsWith("Previous auto-save|"));
        back(game, r, choose(lv, 4));
        assertArrayEquals(saved, state());
        // The undo file holds the state from just before the load, which was read after pick
        // paused the game.
        assertArrayEquals(before, Files.readAllBytes(new File(SaveFileName.getUndoSaveStatePath(game.get(), rom.getPath())).toPath()));

        resume(game);
        r = pick(game, R.id.menu_main_load_state);
        before = state();
        lv = list(r);
        // After a load, an "Undo last load" row appears at the top, so the slots shift down by
        // two: row 7 is slot index 5, shown as "Slot 6".
        assertEquals(12, lv.getCount());
        assertTrue(row(lv, 0), row(lv, 0).startsWith("Undo last load|"));
        assertEquals("Slot 6|Empty|false", row(lv, 7));
        back(game, r, choose(lv, 7));
        assertEquals("Could not load Slot 6", ShadowToast.getTextOfLatestToast());
        // Loading an empty slot fails with a toast and leaves the engine's state as it was.
        assertArrayEquals(before, state());
    }
}
