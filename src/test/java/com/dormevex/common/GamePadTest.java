/*
 * Shared helpers open the gamepad screens the way a user reaches them, alongside tests of the
 * device list, the key map and the key detect screen. Every screen goes through start, which
 * records its controller in opened, so closeAll can destroy it and clear stored devices between
 * tests. GamePadDeviceTest reuses the same static helpers. The navigation runs as a chain:
 * openList taps the preferences entry, tapAdd selects the add item, and openNewKeyMap starts the
 * key map from that intent. detect and returnResult then carry one key assignment from the detect
 * screen back to the key map. Robolectric records started activities without launching them, so
 * each helper reads the next started intent and starts that screen itself.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dormevex.engine.GbaEngine;
import com.fire.gba.red.poke.monster.gameboy.emulator.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The gamepad screens as a user works them, from the preferences' gamepad entry. */
@RunWith(RobolectricTestRunner.class)
public class GamePadTest {
    /**
     * Controllers of every screen opened through start, in start order; closeAll empties it, and
     * being static lets the other test class share it.
     */
    static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    static void idle() {
        // Runs every task already queued on the main looper, so posted UI work finishes before the
        // next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // setup takes the screen through create, start and resume; it is added to the list before
        // idling, so it is still closed if the idle throws.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        idle();
        return c;
    }

    /** Destroys every screen a test opened, so no controller listener outlives it. */
    static void closeAll() {
        for (ActivityController<?> c : opened) {
            try {
                // A screen that a test already paused or stopped makes this sequence throw; the
                // catch skips it so the remaining screens still close.
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // a test left it paused or stopped
            }
        }
        opened.clear();
        GbaEngine.closeROM();
        // Committing an emptied gamepad_device preference file lets the next test start with no
        // stored device, as the device list test expects when it opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("gamepad_device", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** Taps the preferences screen's gamepad entry; returns the gamepad list it opens. */
    static GamePadDeviceActivity openList() {
        // No intent is passed, so the preferences screen starts with the default one.
        EmuPrefActivity prefs = start(EmuPrefActivity.class, null).get();
        Preference entry = prefs.findPreference(prefs.getString(R.string.pref_key_input_gamepad_settings));
        ListView lv = prefs.getListView();
        // The entry is found by identity among the adapter's items and clicked at its own
        // position, so its place in the list doesn't matter.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i) == entry) lv.performItemClick(null, i, i);
        }
        // The click only records the intent; the gamepad list is started from it here.
        return start(GamePadDeviceActivity.class, shadowOf(prefs).getNextStartedActivity()).get();
    }

    /** Taps the list's add menu item; returns the intent it starts. */
    static Intent tapAdd(GamePadDeviceActivity list) {
        // The PopupMenu only supplies an empty Menu to inflate the list's menu resource into, so
        // the add item can be selected without an action bar.
        Menu menu = new PopupMenu(list, null).getMenu();
        list.getMenuInflater().inflate(R.menu.gamepad_device, menu);
        list.onOptionsItemSelected(menu.findItem(R.id.menu_gamepad_device_add));
        return shadowOf(list).getNextStartedActivity();
    }

    /** Opens the key map for a new device from the list's add menu. */
    static GamePadKeyMapActivity openNewKeyMap() {
        Intent add = tapAdd(openList());
        // A SaveID of -1 is what the key map gets for a new device.
        assertEquals(-1, add.getIntExtra("SaveID", 0));
        return start(GamePadKeyMapActivity.class, add).get();
    }

    /** Long-presses row pos and taps entry index of its context menu. */
    static void contextItem(ListView lv, int pos, int index) {
        // getChildAt counts from the first visible row, so the adapter position is shifted by it.
        lv.getChildAt(pos - lv.getFirstVisiblePosition()).performLongClick();
        // Entry index 1 deletes a device in the list and clears a key in the key map, as the tests
        // show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    static View row(ListView lv, int pos) {
        // A fresh view from the adapter shows current data even when the list has not been laid
        // out again.
        return lv.getAdapter().getView(pos, null, lv);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps key map row pos; returns the key detect screen it opens. */
    static GamePadKeyDetectActivity detect(GamePadKeyMapActivity map, int pos) {
        ListView lv = map.findViewById(R.id.listView_keymap);
        // The row is clicked with its own view and adapter id, as a tap would give.
        lv.performItemClick(row(lv, pos), pos, lv.getItemIdAtPosition(pos));
        return start(GamePadKeyDetectActivity.class, shadowOf(map).getNextStartedActivity()).get();
    }

    /** Hands the key detect result back to the key map, as closing it does. */
    static void returnResult(GamePadKeyMapActivity map, GamePadKeyDetectActivity det) {
        // The detect screen must have finished on its own, by a key, a touch or its countdown,
        // before its result is handed over.
        assertTrue(det.isFinishing());
        // The result code and intent reach the key map under the intent that started the detect
        // screen.
        shadowOf(map).receiveResult(det.getIntent(), shadowOf(det).getResultCode(), shadowOf(det).getResultIntent());
        idle();
    }

    static void press(Activity a, int keyCode, int deviceId) {
        long t = SystemClock.uptimeMillis();
        // Down and up share one timestamp and device id; the device id decides whether the detect
        // screen accepts the key.
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0, 0, deviceId, 0));
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, keyCode, 0, 0, deviceId, 0));
        idle();
    }

    @Before
    @After
    public void clean() {
        closeAll();
    }

    @Test
    public void deviceListShowsTogglesAndDeletes() {
        GamePadDeviceActivity list = openList();
        View empty = list.findViewById(R.id.textView_gamepad_device_nothing);
        ListView lv = list.findViewById(R.id.listView_gamepad_device);
        // With no stored device, the empty notice shows.
        assertEquals(View.VISIBLE, empty.getVisibility());

        Intent add = tapAdd(list);
        assertEquals(GamePadKeyMapActivity.class.getName(), add.getComponent().getClassName());
        GamePadDevice pad = new GamePadDevice(list);
        pad.setName("Pad");
        pad.setDevice("Default");
        pad.save(list);
        // The device is saved directly, and the key map answers with a cancel, showing that the
        // list reloads even when no result comes back.
        shadowOf(list).receiveResult(add, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("Pad", text(row(lv, 0), android.R.id.text1));
        // A newly saved device starts enabled, so its row is checked.
        assertTrue(lv.isItemChecked(0));

        // Each tap toggles the check and saves the enabled flag at once.
        lv.performItemClick(row(lv, 0), 0, 0);
        assertFalse(lv.isItemChecked(0));
        assertFalse(GamePadDevice.loadPreferences(list)[0].isEnabled());
        lv.performItemClick(row(lv, 0), 0, 0);
        assertTrue(GamePadDevice.loadPreferences(list)[0].isEnabled());

        // Context entry 1 asks for confirmation with a message ending in the device name; after
        // yes, loadPreferences returns null because no device remains.
        contextItem(lv, 0, 1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().endsWith("Pad"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(GamePadDevice.loadPreferences(list));
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void keyMapRenamesAssignsClearsAndStoresPlayer() {
        GamePadKeyMapActivity map = openNewKeyMap();
        ListView lv = map.findViewById(R.id.listView_keymap);
        String none = map.getString(R.string.title_gamepad_key_none);
        // Row 0 holds the name and device, and the rows after it hold buttons: row 1 starts
        // unassigned and row 7 starts as DPAD_UP.
        assertEquals(none, text(row(lv, 1), android.R.id.text2));
        assertEquals("DPAD_UP", text(row(lv, 7), android.R.id.text2));

        GamePadKeyDetectActivity det = detect(map, 1);
        press(det, KeyEvent.KEYCODE_BUTTON_A, 0);
        returnResult(map, det);
        assertEquals("BUTTON_A", text(row(lv, 1), android.R.id.text2));
        // The detected key also records its device, shown beside the name as "Default (Default)"
        // for device id 0.
        assertEquals("Default (Default)", text(row(lv, 0), android.R.id.text2));

        // Giving the same key to row 2 clears row 1, so one key code maps to one button at a time.
        det = detect(map, 2);
        press(det, KeyEvent.KEYCODE_BUTTON_A, 0);
        returnResult(map, det);
        assertEquals(none, text(row(lv, 1), android.R.id.text2));
        assertEquals("BUTTON_A", text(row(lv, 2), android.R.id.text2));
        GamePadDevice saved = GamePadDevice.loadPreferences(map)[0];
        assertEquals("Default", saved.getDevice());
        // Row 2 is button index 1, because row 0 is not a button.
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, saved.getButtons().get(1).code);

        lv.performItemClick(row(lv, 0), 0, lv.getItemIdAtPosition(0));
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = (EditText) shadowOf(name).getView();
        // A name with a dot is refused with the invalid-character toast and the dialog stays open;
        // the same name with a space is accepted.
        edit.setText("My.pad");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(map.getString(R.string.msg_gamepad_error_invalidchar), ShadowToast.getTextOfLatestToast());
        assertTrue(name.isShowing());
        edit.setText("My pad");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(name.isShowing());
        assertEquals("My pad (Default)", text(row(lv, 0), android.R.id.text2));

        // Here context entry 1 clears the key of row 2.
        contextItem(lv, 2, 1);
        assertEquals(none, text(row(lv, 2), android.R.id.text2));

        // The footer, last in the list, opens a choice dialog; item 2 sets player 2. The saved
        // record then holds the new name, the cleared key and that player.
        int footer = lv.getCount() - 1;
        lv.performItemClick(row(lv, footer), footer, lv.getItemIdAtPosition(footer));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        saved = GamePadDevice.loadPreferences(map)[0];
        assertEquals("My pad", saved.getName());
        assertEquals(0, saved.getButtons().get(1).code);
        assertEquals(2, saved.getPlayer());
    }

    @Test
    public void keyDetectCountsDownRefusesOtherDeviceAndClosesOnTouch() {
        // Position 3 and DeviceName "Default" tell the detect screen which row it assigns and
        // which device it expects; key events with device id 0 match that name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamePadKeyDetectActivity.class)
                .putExtra("Position", 3).putExtra("DeviceName", "Default").putExtra("Descriptor", "");
        GamePadKeyDetectActivity det = start(GamePadKeyDetectActivity.class, intent).get();
        TextView msg = det.findViewById(R.id.textView_gamepad_keydetect_msg);
        // The message starts at 15 seconds and counts down by one per second of looper time.
        assertEquals(det.getString(R.string.msg_gamepad_keydetect, 15), msg.getText().toString());
        // A key from a device id other than 0 is refused with a toast and the screen stays open.
        press(det, KeyEvent.KEYCODE_BUTTON_B, 0x1400);
        assertEquals(det.getString(R.string.msg_gamepad_different), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(det.getString(R.string.msg_gamepad_keydetect, 14), msg.getText().toString());
        assertFalse(det.isFinishing());
        // Sixteen seconds after opening, the countdown is over; the screen finishes with
        // RESULT_CANCELED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(det.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(det).getResultCode());

        det = start(GamePadKeyDetectActivity.class, intent).get();
        long t = SystemClock.uptimeMillis();
        View root = det.getWindow().getDecorView();
        // A touch at the window's centre finishes a fresh detect screen at once.
        det.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, root.getWidth() / 2, root.getHeight() / 2, 0));
        assertTrue(det.isFinishing());
    }
}
