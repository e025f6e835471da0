/*
 * Stores, reloads and deletes gamepad device records in numbered slots, then checks that a saved
 * mapping drives the running emulator screen. Each game test saves a GamePadDevice, opens
 * MainActivity on a blank ROM through startGame, and sends key or controller events. It then reads
 * the key state bound for the engine from the private keyPad field. GamePadTest.closeAll runs
 * before and after every test, so no screen or stored device carries from one test into the next.
 */
package com.dormevex.common;

import static com.dormevex.common.GamePadTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.bda.controller.Controller;
import com.dormevex.johngba.MainActivity;
import com.fire.gba.red.poke.monster.gameboy.emulator.R;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** GamePadDevice storage, and mapped gamepads and controllers in game. */
@RunWith(RobolectricTestRunner.class)
public class GamePadDeviceTest {
    /**
     * The Robolectric application, used as the Context for every save, load and ROM file in these
     * tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Running the cleanup both before and after means a test that fails midway still leaves no
     * open screen, loaded ROM or stored device behind.
     */
    @Before
    @After
    public void clean() {
        GamePadTest.closeAll();
    }

    /** Opens the emulator screen on a small valid ROM, as the ROM list does. */
    private ActivityController<MainActivity> startGame() throws Exception {
        File rom = EmuActivityTest.writeRom(new File(app.getCacheDir(), "pad.gba"), new byte[0x200]);
        // Removing any slot 0 state file left by an earlier run keeps the first quick load in the
        // game test failing with the load-error toast it expects.
        new File(SaveFileName.getSaveStatePath(rom.getPath(), 0)).delete();
        return GamePadTest.start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("Path", rom.getPath()));
    }

    /** The key state the emulation thread gives the engine from the gamepads on its next frame. */
    private static int keys(EmuActivity game) throws Exception {
        // Reflection reads the private pad directly, so the state is seen without waiting for a
        // frame; each getKeyState call also advances turbo, which the turbo asserts below rely on.
        Field pad = EmuActivity.class.getDeclaredField("keyPad");
        pad.setAccessible(true);
        return ((EmuKeyPad) pad.get(game)).getKeyState();
    }

    private static boolean key(EmuActivity game, int action, int keyCode) {
        long t = SystemClock.uptimeMillis();
        // The event carries repeat count, meta state and device id 0; the return tells whether the
        // screen consumed the key, and draining the looper makes posted toasts and menus exist
        // before the caller asserts.
        boolean used = game.dispatchKeyEvent(new KeyEvent(t, t, action, keyCode, 0, 0, 0, 0));
        idle();
        return used;
    }

    private static GamePadDevice.Button button(GamePadDevice dev, String name) {
        // Button names must match exactly; a missing name fails the test with that name as the
        // message.
        for (GamePadDevice.Button b : dev.getButtons()) if (b.name.equals(name)) return b;
        throw new AssertionError(name);
    }

    @Test
    public void saveLoadDeleteReuseSlots() {
        GamePadDevice one = new GamePadDevice(app);
        one.setName("One");
        // Player 5 is stored but reads back as 0 after loading, as the assert on the loaded copy
        // checks.
        one.setPlayer(5);
        button(one, "A").code = KeyEvent.KEYCODE_BUTTON_A;
        assertTrue(one.save(app));
        GamePadDevice two = new GamePadDevice(app);
        two.setName("Two");
        two.setMoga(true);
        two.setEnabled(false);
        two.save(app);
        // A save takes the lowest free slot, so the second record lands in slot 1.
        assertEquals(1, two.getSlot());

        GamePadDevice loaded = new GamePadDevice(app);
        loaded.load(app, 1);
        assertTrue(loaded.isSameAs(two));
        loaded.load(app, 0);
        assertEquals("One", loaded.getName());
        assertEquals(0, loaded.getPlayer());
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, button(loaded, "A").code);

        // After slot 0 is deleted, Two comes first in the loaded array and loading slot 0 leaves
        // the slot at -1.
        one.delete(app);
        assertEquals("Two", GamePadDevice.loadPreferences(app)[0].getName());
        GamePadDevice gone = new GamePadDevice(app);
        gone.load(app, 0);
        assertEquals(-1, gone.getSlot());
        // Slot 1 is still held by Two, so 63 saves fill slot 0 and then 2 through 63, each
        // asserting the slot it got; all 64 slots are then full and the next save returns false.
        for (int slot = 0; slot < 64; slot++) {
            if (slot == 1) continue;
            GamePadDevice dev = new GamePadDevice(app);
            assertTrue(dev.save(app));
            assertEquals(slot, dev.getSlot());
        }
        assertFalse(new GamePadDevice(app).save(app));
    }

    @Test
    public void mappedKeysPressButtonsTurboAndCommandsInGame() throws Exception {
        GamePadDevice pad = new GamePadDevice(app);
        pad.setDevice("Default");
        String[] names = {"A", "TurboB", "ScreenShot", "QuickSave", "QuickLoad", "FastForward", "Menu"};
        // Buttons get BUTTON_1 through BUTTON_7 in the order of names, so BUTTON_2 is turbo B,
        // BUTTON_5 quick load and BUTTON_7 the menu.
        for (int i = 0; i < names.length; i++) button(pad, names[i]).code = KeyEvent.KEYCODE_BUTTON_1 + i;
        pad.save(app);
        ActivityController<MainActivity> c = startGame();
        MainActivity game = c.get();

        assertTrue(key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1));
        assertEquals(0x0001, keys(game));
        // A held plain button keeps its bit 0x0001 on repeated reads, unlike turbo.
        assertEquals(0x0001, keys(game));
        key(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_1);
        assertEquals(0, keys(game));
        key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_2);
        // While turbo B is held, each read flips bit 0x0002, so two reads differ in that bit only
        // and the third read equals the first.
        int first = keys(game), second = keys(game);
        assertEquals(0x0002, first ^ second);
        assertEquals(first, keys(game));
        key(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_2);
        // After release, both turbo phases read 0.
        assertEquals(0, keys(game) | keys(game));

        c.windowFocusChanged(true);
        key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_3);
        // The screenshot toast is compared only up to its argument, which holds the path of the
        // saved image.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(game.getString(R.string.msg_main_format_save_screenshot, "")));
        String slot = game.getString(R.string.title_state_slot1);
        // No state exists in the first slot yet, so quick load fails; after quick save the same
        // load succeeds and shows no further toast.
        key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_5);
        assertEquals(game.getString(R.string.msg_format_state_load_error, slot), ShadowToast.getTextOfLatestToast());
        key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_4);
        assertEquals(game.getString(R.string.msg_format_state_save, slot), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_5);
        assertEquals(toasts, ShadowToast.shownToastCount());
        key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_6);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(game.getString(R.string.menu_main_speed)));
        key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_7);
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu());

        pad.setEnabled(false);
        pad.save(app);
        // Pause and resume make the screen pick up the disabled record, after which the mapped key
        // is neither consumed nor pressed.
        c.pause().resume();
        idle();
        assertFalse(key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1));
        assertEquals(0, keys(game));
    }

    @Test
    public void controllerKeyIsDetectedAndPressesInGameUntilPaused() throws Exception {
        GamePadKeyMapActivity map = GamePadTest.openNewKeyMap();
        GamePadKeyDetectActivity det = GamePadTest.detect(map, 1);
        // The second argument 0 presses and 1 releases, as the key-state asserts after startGame
        // show; detect row 1 is the A button.
        Controller.deliver(new com.bda.controller.KeyEvent(3, 0, KeyEvent.KEYCODE_BUTTON_X));
        idle();
        GamePadTest.returnResult(map, det);
        GamePadDevice pad = GamePadDevice.loadPreferences(app)[0];
        assertTrue(pad.isMoga());
        assertEquals(KeyEvent.KEYCODE_BUTTON_X, button(pad, "A").code);

        ActivityController<MainActivity> c = startGame();
        Controller.deliver(new com.bda.controller.KeyEvent(3, 0, KeyEvent.KEYCODE_BUTTON_X));
        idle();
        assertEquals(0x0001, keys(c.get()));
        Controller.deliver(new com.bda.controller.KeyEvent(3, 1, KeyEvent.KEYCODE_BUTTON_X));
        idle();
        assertEquals(0, keys(c.get()));
        c.pause();
        Controller.deliver(new com.bda.controller.KeyEvent(3, 0, KeyEvent.KEYCODE_BUTTON_X));
        idle();
        assertEquals(0, keys(c.get()));
        // Resuming again puts the screen back in the state that closeAll's pause, stop, destroy
        // sequence starts from.
        c.resume();
    }
}
