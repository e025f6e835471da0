/*
 * Drives the emulator activity end to end under Robolectric on small ROMs generated in the app's
 * files directory, launching MainActivity with the ROM path and an AutoLoad flag in its intent.
 * Each test then acts through touches on layout items, key events, menu items and dialog buttons.
 * Results are read back from captured frames: a white box whose position follows dpad input, and a
 * row of green cells near the bottom that mirrors held keys. Save-state files, toasts, dialogs and
 * activity results are also checked. The helpers share the controller and activity fields, so
 * start must run before any of them, and end, also run after every test, closes the engine's ROM
 * each time.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.dormevex.audioengine.AudioEngine;
import com.dormevex.engine.GbaEngine;
import com.dormevex.johngba.MainActivity;
import com.fire.gba.red.poke.monster.gameboy.emulator.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The emulator screen's jobs, run as a user would on small ROMs made here. */
@RunWith(RobolectricTestRunner.class)
public class EmuActivityTest {
    /**
     * Set by start and cleared by end; end skips the lifecycle calls when it is null, so end may
     * run more than once, as tests and tearDown both do.
     */
    private ActivityController<? extends MainActivity> controller;
    /**
     * The activity from the latest start; it still points at the old activity after end, which is
     * one reason end also checks isDestroyed.
     */
    private MainActivity a;

    /** The controller menu item's hook, seen. */
    public static class Probe extends MainActivity {
        boolean loaded;

        @Override
        protected void onGameLoaded() {
            loaded = true;
        }
    }

    /** A 32 KB ROM of seeded bytes with a valid cartridge header, zipped when the name says so. */
    static File makeRom(String name, int seed) throws Exception {
        // 0x8000 bytes is 32 KB; a given seed always yields the same bytes, so each test's ROM
        // content is repeatable.
        byte[] rom = new byte[0x8000];
        new Random(seed).nextBytes(rom);
        return writeRom(new File(RuntimeEnvironment.getApplication().getFilesDir(), name), rom);
    }

    /** Gives rom a valid cartridge header and writes it to file, zipped when the name ends in .zip. */
    static File writeRom(File file, byte[] rom) throws Exception {
        // Only the byte at 0xB2 and the checksum at 0xBD are changed; the rest of the random
        // content is kept.
        rom[0xB2] = (byte) 0x96;
        int sum = 0;
        // Bytes are signed, so sum may be negative; only its low 8 bits matter after the cast
        // below.
        for (int i = 0xA0; i <= 0xBC; i++) sum += rom[i];
        // Picks the checksum so that bytes 0xA0..0xBD plus 0x19 add up to 0 modulo 256. Example:
        // if 0xA0..0xBC sum to 0x123, then -0x123 - 0x19 = -0x13C, whose low byte is 0xC4, and
        // 0x123 + 0xC4 + 0x19 = 0x200, which is 0 mod 256.
        rom[0xBD] = (byte) (-sum - 0x19);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A zip holds the ROM as a single entry named game.gba; finish completes the archive
            // without closing it, and the try block then closes the file stream.
            if (file.getName().endsWith(".zip")) {
                ZipOutputStream zip = new ZipOutputStream(out);
                zip.putNextEntry(new ZipEntry("game.gba"));
                zip.write(rom);
                zip.finish();
            } else {
                out.write(rom);
            }
        }
        return file;
    }

    /**
     * Runs the tasks currently due on Robolectric's main looper, so posted work such as toasts,
     * dialogs and handler messages has taken effect before an assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls cond until it holds and fails with "timed out: " plus what once 5000 ms of wall-clock
     * time have passed. Between polls it drains the main looper and calls
     * FrameSkipHelper.sleep(5). A condition already true at the first poll never fails, even past
     * the deadline.
     */
    static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 5000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            idle();
            FrameSkipHelper.sleep(5);
        }
    }

    /**
     * Looks the field up on EmuActivity itself, so it works on a MainActivity or a Probe only for
     * fields declared there. The unchecked cast means a wrong T fails only where the result is
     * used.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        Field f = EmuActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /**
     * The intent names MainActivity as its component, but buildActivity instantiates cls, which is
     * how Probe is launched. setup runs create, start, resume and visible. Window focus is granted
     * last because pauseSuspendsStopsAndAutoSaves shows that losing focus pauses the game.
     */
    MainActivity start(Class<? extends MainActivity> cls, File rom, boolean autoLoad) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("Path", rom.getPath()).putExtra("AutoLoad", autoLoad);
        controller = Robolectric.buildActivity(cls, intent).setup();
        a = controller.get();
        idle();
        controller.windowFocusChanged(true);
        return a;
    }

    MainActivity start(File rom, boolean autoLoad) {
        return start(MainActivity.class, rom, autoLoad);
    }

    /**
     * Pause, stop and destroy run only on a live activity, so a second call does not drive a
     * destroyed one. Pausing here is what writes the auto-save that
     * exitDialogCancelsRestoresOrKeeps reads right after end. The engine's ROM is closed in every
     * case.
     */
    void end() {
        if (controller != null && !a.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        controller = null;
        GbaEngine.closeROM();
    }

    @After
    public void tearDown() {
        end();
    }

    /**
     * May be null before the first picture, which is why nextFrame first waits for a non-null
     * frame.
     */
    Bitmap frame() {
        return a.emuView.captureBitmap();
    }

    /** A picture drawn after this call. */
    Bitmap nextFrame() {
        waitFor("first frame", () -> frame() != null);
        Bitmap before = frame();
        // Compares against the picture captured on entry, so a change means the view has drawn
        // again since the call.
        waitFor("next frame", () -> !before.sameAs(frame()));
        waitFor("next frame", () -> !before.sameAs(frame()));
        return frame();
    }

    /** The keys the engine got, as it shows them lit in the picture's bottom row. */
    static int keys(Bitmap b) {
        // Bit i is set when the cell centre at x = i*24+12 in row 156 is opaque green 0xFF00FF00.
        // Example: lit cells 5 and 6 give 0x20 | 0x40 = 0x60, the value the pad test waits for
        // with "up and left held".
        int k = 0;
        for (int i = 0; i < 10; i++) {
            if (b.getPixel(i * 24 + 12, 156) == 0xFF00FF00) k |= 1 << i;
        }
        return k;
    }

    /** The game's white box. */
    static Point box(Bitmap b) {
        // Scans rows 0..151, which stops short of the key row at 156, left to right, so the first
        // opaque white pixel found is the box's top-left corner; null when no white pixel is
        // found.
        for (int y = 0; y < 152; y++) {
            for (int x = 0; x < 240; x++) {
                if (b.getPixel(x, y) == 0xFFFFFFFF) return new Point(x, y);
            }
        }
        return null;
    }

    Rect rect(int item) throws Exception {
        // Item numbers are the layout's own; in these tests 0 is the dpad, 1 lights key bit 0, 10
        // saves a state, 11 loads it and 12 toggles the speed.
        return ((EmuLayout) field(a, "layout")).getRect(item);
    }

    /** A touch at the fraction (fx, fy) of a layout item's rect. */
    void touch(int action, int item, float fx, float fy) throws Exception {
        // Example: (.9, .5) on item 0 is the dpad's right edge at mid-height, which moveBox uses
        // to hold right. The looper is drained after dispatch so the view's reaction has run
        // before returning.
        Rect r = rect(item);
        MotionEvent ev = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                r.left + r.width() * fx, r.top + r.height() * fy, 0);
        a.emuView.dispatchTouchEvent(ev);
        idle();
    }

    void tap(int item) throws Exception {
        // A press and a release at the centre, each dispatched and drained separately.
        touch(MotionEvent.ACTION_DOWN, item, .5f, .5f);
        touch(MotionEvent.ACTION_UP, item, .5f, .5f);
    }

    /** Holds dpad right for a while; returns where the box then rests. */
    Point moveBox() throws Exception {
        // The start position comes from a fresh frame, so input from an earlier step is not taken
        // for this move.
        int x = box(nextFrame()).x;
        touch(MotionEvent.ACTION_DOWN, 0, .9f, .5f);
        // Waits until the box has gone more than 10 pixels past its start.
        waitFor("box moved", () -> box(nextFrame()).x > x + 10);
        touch(MotionEvent.ACTION_UP, 0, .9f, .5f);
        // Waits for the key row to show nothing held, so the engine has seen the release before
        // the resting position is read.
        waitFor("released", () -> keys(nextFrame()) == 0);
        return box(nextFrame());
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    PopupMenu openMenu() {
        // A down-up pair at (1, 1) of the virtual pad view opens the popup;
        // touchPadHoldsButtonsAndRunsActions checks that it shows and that paused is set.
        View menu = a.emuView.getVirtualPadView();
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Picks an item of the app's menu; the menu holds the window focus meanwhile. */
    void menuItem(int id) {
        // Tests that carry on afterwards restore focus with windowFocusChanged(true). The
        // PopupMenu only supplies a Menu object for onPrepareOptionsMenu before the id is looked
        // up, and the assertion requires the activity to report the item handled.
        controller.windowFocusChanged(false);
        PopupMenu m = new PopupMenu(a, null);
        a.onPrepareOptionsMenu(m.getMenu());
        assertTrue(a.onOptionsItemSelected(m.getMenu().findItem(id)));
        idle();
    }

    /** Taps a button of the dialog shown last. */
    static void click(int which) {
        // which is a DialogInterface.BUTTON_* constant; the looper is drained so the button's
        // effects are visible.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    static File auto(File rom, String ext) {
        // Derives sibling files of the auto-save state by swapping .jga for ext, e.g. .jsa or
        // .jga0; replace acts on every .jga in the path.
        return new File(SaveFileName.getAutoSaveStatePath(rom.getPath()).replace(".jga", ext));
    }

    @Test
    public void opensZipRunsAndDrawsKeys() throws Exception {
        start(makeRom("Run.zip", 1), false);
        Bitmap one = nextFrame();
        // After 100 ms the picture must differ from the frame taken, showing the zipped ROM is
        // running.
        FrameSkipHelper.sleep(100);
        assertFalse(one.sameAs(frame()));
        // Holding item 1 must light cell 0 alone, keys == 1; the finger is never lifted, and
        // tearDown ends the session.
        touch(MotionEvent.ACTION_DOWN, 1, .5f, .5f);
        waitFor("A drawn", () -> keys(nextFrame()) == 1);
    }

    @Test
    public void touchPadHoldsButtonsAndRunsActions() throws Exception {
        start(makeRom("Pad.gba", 2), false);
        // (.1, .1) is the dpad's top-left corner, a diagonal that must light 0x60.
        touch(MotionEvent.ACTION_DOWN, 0, .1f, .1f);
        waitFor("up and left held", () -> keys(nextFrame()) == 0x60);
        touch(MotionEvent.ACTION_UP, 0, .1f, .1f);
        String[] speeds = a.getResources().getStringArray(R.array.title_array_speed);
        String speed = a.getString(R.string.menu_main_speed) + ": ";
        // Each tap of item 12 toasts the new speed: entry 3 first, then entry 2.
        tap(12);
        assertEquals(speed + speeds[3], toast());
        tap(12);
        assertEquals(speed + speeds[2], toast());
        assertTrue(shadowOf(openMenu()).isShowing());
        assertTrue(a.paused);
    }

    @Test
    public void gamepadKeyPressesButtonAndBackAsksExit() throws Exception {
        // The profile, with B mapped to KEYCODE_BUTTON_B, is saved before start so it exists when
        // the activity launches.
        GamePadDevice pad = new GamePadDevice(RuntimeEnvironment.getApplication());
        pad.setName("Pad");
        pad.setDevice("Default");
        for (GamePadDevice.Button b : pad.getButtons()) {
            if (b.name.equals("B")) b.code = KeyEvent.KEYCODE_BUTTON_B;
        }
        pad.save(RuntimeEnvironment.getApplication());
        start(makeRom("Keys.gba", 3), false);
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, 0, 0, 0));
        // B lights cell 1, so keys == 2.
        waitFor("B held", () -> keys(nextFrame()) == 2);
        idle();
        assertTrue(a.menuOpen);
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B, 0, 0, 0, 0));
        waitFor("B released", () -> keys(nextFrame()) == 0);
        // Back must show a dialog titled with the app name.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals(a.getString(R.string.app_name), shadowOf(exit).getTitle());
    }

    @Test
    public void pauseSuspendsStopsAndAutoSaves() throws Exception {
        File rom = makeRom("Auto.gba", 4);
        // As the later assertions show, prev receives the older auto-save when a session with
        // AutoLoad starts.
        File jga = auto(rom, ".jga"), jsa = auto(rom, ".jsa"), prev = auto(rom, ".jga0");
        start(rom, true);
        Point p = moveBox();
        // Playing alone writes nothing; the pause below must stop the emulation thread and write
        // both jga and jsa.
        assertFalse(jga.exists());
        controller.pause();
        assertFalse(a.emuThread.isRunning());
        assertTrue(jga.isFile() && jsa.isFile());
        controller.resume();
        nextFrame();
        // Losing focus sets paused while the thread keeps running, and the picture then stays the
        // same for 100 ms.
        controller.windowFocusChanged(false);
        assertTrue(a.paused && a.emuThread.isRunning());
        Bitmap still = frame();
        FrameSkipHelper.sleep(100);
        assertTrue(still.sameAs(frame()));
        // Closing the game ends the clock's update loop.
        Field clock = InfoViews.class.getDeclaredField("handler");
        clock.setAccessible(true);
        // Message what 0 on the info views' handler is the pending clock tick, read through
        // EmuActivity's private infoViews field.
        android.os.Handler ticks = (android.os.Handler) clock.get(field(a, "infoViews"));
        assertTrue(ticks.hasMessages(0));
        end();
        assertFalse(ticks.hasMessages(0));
        byte[] first = Files.readAllBytes(jga.toPath());
        // Restarting with AutoLoad must put the box back where it rested and copy the earlier
        // auto-save to jga0.
        start(rom, true);
        assertEquals(p, box(nextFrame()));
        assertArrayEquals(first, Files.readAllBytes(prev.toPath()));
        moveBox();
        // A new pause must overwrite jga, while jga0 still holds the first session's bytes.
        controller.pause();
        assertFalse(java.util.Arrays.equals(first, Files.readAllBytes(jga.toPath())));
        assertArrayEquals(first, Files.readAllBytes(prev.toPath()));
    }

    @Test
    public void menuScreenshotSpeedResetPreferencesController() throws Exception {
        File rom = makeRom("Menu.gba", 5);
        Probe probe = (Probe) start(Probe.class, rom, false);
        nextFrame();
        File shots = new File(Environment.getExternalStorageDirectory(), "screenshot");
        // Screenshots are numbered after the ROM name, Menu-1.png then Menu-2.png, in the external
        // screenshot folder, and each one is announced by a toast.
        for (int i = 1; i <= 2; i++) {
            menuItem(R.id.menu_main_screenshot);
            assertTrue(new File(shots, "Menu-" + i + ".png").isFile());
            assertEquals(String.format(a.getString(R.string.msg_main_format_save_screenshot), "Menu-" + i + ".png"), toast());
            controller.windowFocusChanged(true);
        }
        String[] speeds = a.getResources().getStringArray(R.array.title_array_speed);
        // Picks each speed entry in turn, so after the loop the last entry is the selected speed.
        for (int i = 0; i < speeds.length; i++) {
            menuItem(R.id.menu_main_fastforward);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            assertEquals(a.getString(R.string.menu_main_speed) + ": " + speeds[i], toast());
            controller.windowFocusChanged(true);
        }
        // From the last list entry the toggle goes to entry 2, then to entry 6.
        tap(12);
        assertEquals(a.getString(R.string.menu_main_speed) + ": " + speeds[2], toast());
        tap(12);
        assertEquals(a.getString(R.string.menu_main_speed) + ": " + speeds[6], toast());
        tap(12);
        moveBox();
        // Accepting the reset prompt must write an undo save state and put the box back at (0, 0).
        menuItem(R.id.menu_main_reset);
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.msg_main_reset), shadowOf(reset).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        controller.windowFocusChanged(true);
        assertTrue(new File(SaveFileName.getUndoSaveStatePath(a, rom.getPath())).isFile());
        assertEquals(new Point(0, 0), box(nextFrame()));
        // The controller item must lead to onGameLoaded, seen through Probe.loaded.
        menuItem(R.id.menu_main_controller);
        assertTrue(probe.loaded);
        controller.windowFocusChanged(true);
        // Preferences must start EmuPrefActivity for a result.
        menuItem(R.id.menu_main_preferences);
        assertEquals(EmuPrefActivity.class.getName(),
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void quickSaveAndLoadUseSlot0() throws Exception {
        File rom = makeRom("Quick.gba", 6);
        start(rom, false);
        // Toasts name the slot with title_state_slot1, while the files use index 0.
        String slot = a.getString(R.string.title_state_slot1);
        nextFrame();
        // Loading before any quick save toasts the load error.
        tap(11);
        assertEquals(String.format(a.getString(R.string.msg_format_state_load_error), slot), toast());
        Point p = moveBox();
        // Item 10 must write a state and its thumbnail for slot 0; after moving on, item 11 must
        // bring the box back to p.
        tap(10);
        assertEquals(String.format(a.getString(R.string.msg_format_state_save), slot), toast());
        assertTrue(new File(SaveFileName.getSaveStatePath(rom.getPath(), 0)).isFile());
        assertTrue(new File(SaveFileName.getSaveStateBitmapPath(rom.getPath(), 0)).isFile());
        assertNotEquals(p, moveBox());
        tap(11);
        assertEquals(p, box(nextFrame()));
    }

    @Test
    public void exitDialogCancelsRestoresOrKeeps() throws Exception {
        File rom = makeRom("Exit.gba", 7);
        File jga = auto(rom, ".jga"), prev = auto(rom, ".jga0");
        start(rom, false);
        moveBox();
        // This session only seeds jga: end pauses the activity, which writes it.
        end();
        byte[] before = Files.readAllBytes(jga.toPath());
        start(rom, false);
        moveBox();
        menuItem(R.id.menu_main_exit);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // The exit message must start with msg_main_exit followed by " 0:0".
        assertTrue(shadowOf(exit).getMessage().toString().startsWith(a.getString(R.string.msg_main_exit) + " 0:0"));
        // Negative must close the dialog and keep the activity running.
        click(DialogInterface.BUTTON_NEGATIVE);
        controller.windowFocusChanged(true);
        assertFalse(exit.isShowing() || a.isFinishing());
        moveBox();
        menuItem(R.id.menu_main_exit);
        // Neutral finishes with RESULT_CANCELED; right after the click jga still holds the first
        // session's bytes, and no jga0 exists.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertArrayEquals(before, Files.readAllBytes(jga.toPath()));
        assertFalse(prev.exists());
        end();
        start(rom, false);
        moveBox();
        menuItem(R.id.menu_main_exit);
        // Positive returns RESULT_OK with the ROM path in the Path extra; pausing afterwards must
        // save over jga.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(rom.getPath(), shadowOf(a).getResultIntent().getStringExtra("Path"));
        assertFalse(prev.exists());
        controller.pause();
        assertFalse(java.util.Arrays.equals(before, Files.readAllBytes(jga.toPath())));
    }

    @Test
    public void soundGoesToAudioTrackOrLowLatencyOutputAndStretches() throws Exception {
        AtomicInteger writes = new AtomicInteger(), max = new AtomicInteger();
        // Robolectric reports each AudioTrack write to this listener; writes counts them and max
        // keeps the largest data length seen.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            writes.incrementAndGet();
            max.accumulateAndGet(data.length, Math::max);
        });
        start(makeRom("Sound.gba", 8), false);
        waitFor("samples", () -> writes.get() > 5);
        // At normal speed every write stays under 2400 bytes; once speed entry 1 is chosen, some
        // write must exceed 4000.
        assertTrue(max.get() < 2400);
        menuItem(R.id.menu_main_fastforward);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        controller.windowFocusChanged(true);
        max.set(0);
        waitFor("stretched samples", () -> max.get() > 4000);
        end();
        // With the low-latency preference on, AudioEngine must report buffering while no
        // AudioTrack write occurs after the first frame.
        EmuPreferences.setBoolean(RuntimeEnvironment.getApplication(), R.string.pref_key_audio_low_latency, true);
        start(makeRom("Sound2.gba", 9), false);
        nextFrame();
        writes.set(0);
        waitFor("low-latency buffers", () -> AudioEngine.getBufferingCount() > 0);
        assertEquals(0, writes.get());
    }

    /** The box's left edge in the picture row 8, read straight from the pixel buffer. */
    int boxX() {
        // Reads the buffer as 16-bit pixels, 240 per row and 2 bytes each, so row 8 starts at byte
        // 8*240*2 = 3840.
        java.nio.ByteBuffer px = a.emuView.getPixelBuffer();
        for (int x = 0; x < 240; x++) {
            // Finds an all-ones pixel, read as -1, whose left neighbour is not all ones; (x + 239)
            // % 240 is x - 1 wrapping at the edge, so x = 0 is compared with x = 239 and a box
            // across the edge is found at its real left side.
            if (px.getShort((8 * 240 + x) * 2) == -1 && px.getShort((8 * 240 + (x + 239) % 240) * 2) != -1) return x;
        }
        return -1;
    }

    @Test
    public void frameSkipPreferenceChangesDrawnFrames() throws Exception {
        start(makeRom("Skip.gba", 10), false);
        nextFrame();
        // Right stays held through every case, so the box keeps moving.
        touch(MotionEvent.ACTION_DOWN, 0, .9f, .5f);
        // Each pair is a frame-skip preference value and the step the box must most often jump
        // between drawn pictures: 1 for -1, 2 for -2, 4 for 3.
        int[][] cases = {{-1, 1}, {-2, 2}, {3, 4}};
        for (int[] c : cases) {
            EmuPreferences.setInt(a, R.string.pref_key_graphics_frame_skip, c[0]);
            // Pausing and resuming after the preference is set is what the test relies on for the
            // new value to apply before sampling.
            controller.pause().resume();
            nextFrame();
            int[] steps = new int[8];
            int x = boxX();
            long end = System.currentTimeMillis() + 5000;
            // Polls boxX until 20 changes are seen within 5 s. Each change's rightward distance,
            // taken mod 240 for wraparound, is tallied, with 7 and above sharing the last slot.
            // Example: x going from 238 to 2 gives (2 - 238 + 240) % 240 = 4.
            for (int n = 0; n < 20; ) {
                assertTrue(System.currentTimeMillis() < end);
                int nx = boxX();
                if (nx != x) {
                    steps[Math.min(7, (nx - x + 240) % 240)]++;
                    x = nx;
                    n++;
                }
                FrameSkipHelper.sleep(1);
            }
            int most = 0;
            // The strict > keeps the lowest step on a tie.
            for (int i = 0; i < 8; i++) if (steps[i] > steps[most]) most = i;
            assertEquals("frame skip " + c[0] + " " + java.util.Arrays.toString(steps), c[1], most);
        }
    }

    @Test
    public void notARomToastsAndCancels() throws Exception {
        File junk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Junk.gba");
        // 512 zero bytes carry no valid header; the activity must toast the open error and finish
        // with RESULT_CANCELED.
        Files.write(junk.toPath(), new byte[0x200]);
        start(junk, true);
        assertEquals(a.getString(R.string.msg_main_error_open_file), toast());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
