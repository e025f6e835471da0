/*
 * Drives the preference screen by clicking its list rows as a user would and checks what lands in
 * the default SharedPreferences. One test walks every row, toggling enabled check boxes and
 * choosing the last entry of each list; the other covers the easy-settings dialog and the entries
 * that start other activities.
 */
package com.dormevex.common;

import static com.dormevex.common.StateListTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.fire.gba.red.poke.monster.gameboy.emulator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The preferences screen, as a user taps its entries. */
@RunWith(RobolectricTestRunner.class)
public class EmuPrefActivityTest {
    private final EmuPrefActivity prefs = Robolectric.buildActivity(EmuPrefActivity.class).setup().get();
    /**
     * The store the screen writes to, read back after each click.
     */
    private final SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(prefs);

    /**
     * Clicks every row whose preference key equals the resource string, then drains the looper
     * with idle; a row with a null key never matches.
     */
    private void tap(int key) {
        ListView lv = prefs.getListView();
        for (int i = 0; i < lv.getCount(); i++) {
            if (prefs.getString(key).equals(((Preference) lv.getItemAtPosition(i)).getKey())) lv.performItemClick(null, i, i);
        }
        idle();
    }

    @Test
    public void everyEntryShowsAndStoresItsValue() {
        ListView lv = prefs.getListView();
        int toggled = 0, lists = 0;
        for (int i = 0; i < lv.getCount(); i++) {
            Preference p = (Preference) lv.getItemAtPosition(i);
            TextView title = lv.getAdapter().getView(i, null, lv).findViewById(android.R.id.title);
            assertEquals(p.getTitle(), title.getText());
            // Enabled is judged when each row is reached, so a check box switched off by an
            // earlier click is skipped and not counted.
            if (p instanceof CheckBoxPreference && p.isEnabled()) {
                boolean was = ((CheckBoxPreference) p).isChecked();
                lv.performItemClick(null, i, i);
                // An absent key falls back to was, which would fail the flip check.
                assertEquals(p.getKey(), !was, stored.getBoolean(p.getKey(), was));
                toggled++;
            } else if (p instanceof ListPreference) {
                ListPreference list = (ListPreference) p;
                lv.performItemClick(null, i, i);
                idle();
                // Chooses the last entry in the list dialog; its value must be stored, parse as a
                // float (parseFloat throws otherwise) and appear as the summary.
                int last = list.getEntries().length - 1;
                ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, last, last);
                idle();
                String value = list.getEntryValues()[last].toString();
                assertEquals(p.getKey(), value, stored.getString(p.getKey(), null));
                Float.parseFloat(value);
                assertEquals(list.getEntries()[last], list.getSummary());
                lists++;
            }
        }
        // The totals pin the screen to 10 enabled check boxes and 10 lists, as counted in list
        // order.
        assertEquals(10, toggled);
        assertEquals(10, lists);
        // Fullscreen was switched off above: hide-navigation and clock went off and can't be changed.
        for (int key : new int[] {R.string.pref_key_other_hide_navbar, R.string.pref_key_other_clock_battery}) {
            assertFalse(prefs.findPreference(prefs.getString(key)).isEnabled());
            assertFalse(stored.getBoolean(prefs.getString(key), true));
        }
    }

    @Test
    public void easySettingsGamepadAndLayoutEntries() {
        tap(R.string.pref_key_easy_settings);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView modes = (ListView) shadowOf(dialog).getView();
        assertEquals(3, modes.getCount());
        // The third mode must set frame skip to -2, turn pad animation off, set the vibration
        // length to 0, toast and close the dialog.
        modes.performItemClick(null, 2, 2);
        assertEquals("-2", stored.getString(prefs.getString(R.string.pref_key_graphics_frame_skip), null));
        assertFalse(stored.getBoolean(prefs.getString(R.string.pref_key_input_vpad_animation), true));
        assertEquals("0", stored.getString(prefs.getString(R.string.pref_key_input_vpad_vibrate_length), null));
        assertEquals("Settings changed to Extreme power saving.", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        tap(R.string.pref_key_input_gamepad_settings);
        assertEquals(GamePadDeviceActivity.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
        // The two portrait editors must pass Orientation 1 and the two landscape ones 0.
        int[] keys = {R.string.pref_key_input_edit_layout_portrait, R.string.pref_key_input_edit_layout_portrait2,
            R.string.pref_key_input_edit_layout_landscape, R.string.pref_key_input_edit_layout_landscape2};
        for (int i = 0; i < 4; i++) {
            tap(keys[i]);
            Intent editor = shadowOf(prefs).getNextStartedActivity();
            assertEquals(EditLayoutActivity.class.getName(), editor.getComponent().getClassName());
            assertEquals(i < 2 ? 1 : 0, editor.getIntExtra("Orientation", -1));
        }
    }
}
