/*
 * Builds the settings screen from R.xml.pref and wires its entries: the gamepad entry opens
 * GamePadDeviceActivity, four layout entries open EditLayoutActivity with an orientation extra,
 * and an easy-settings entry shows a dialog of three presets. Choosing a preset writes frame skip,
 * pad animation and vibration length through their preferences and shows a toast naming it. The
 * fullscreen checkbox enables or disables the hide-navbar and clock/battery checkboxes, both when
 * it changes and once at creation, and hide-navbar stays off before KitKat.
 */
package com.dormevex.common;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.fire.gba.red.poke.monster.gameboy.emulator.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class EmuPrefActivity extends PreferenceActivity {

  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.pref);
    // Captured so the anonymous listeners below can start activities from this screen.
    final EmuPrefActivity activity = this;

    Preference.OnPreferenceClickListener portraitEditor = new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(final Preference preference) {
        Intent intent = new Intent(activity, EditLayoutActivity.class);
        // portraitEditor opens the portrait editor with Orientation 1, and landscapeEditor opens
        // landscape with 0; both menu entries of each orientation share one listener.
        intent.putExtra("Orientation", 1);
        activity.startActivity(intent);
        return true;
      }
    };

    Preference.OnPreferenceClickListener landscapeEditor = new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(final Preference preference) {
        Intent intent = new Intent(activity, EditLayoutActivity.class);
        intent.putExtra("Orientation", 0);
        activity.startActivity(intent);
        return true;
      }
    };

    (EmuPrefActivity.this.findPreference(EmuPrefActivity.this.getString(R.string.pref_key_input_gamepad_settings))).setIntent(new Intent(EmuPrefActivity.this, GamePadDeviceActivity.class));
    (EmuPrefActivity.this.findPreference(EmuPrefActivity.this.getString(R.string.pref_key_easy_settings))).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(final Preference preference) {
        final ListView listView = new ListView(EmuPrefActivity.this);
        final AlertDialog.Builder builder = new AlertDialog.Builder(EmuPrefActivity.this);
        builder.setView(listView);
        builder.setTitle(R.string.title_easy_settings);
        builder.setNegativeButton(R.string.button_cancel, null);
        // The dialog is shown before its list is filled; the adapter set below still populates the
        // visible ListView.
        final AlertDialog dialog = builder.show();
        final ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        final int[] modeNames = { R.string.easy_settings_mode_name_high_quality, R.string.easy_settings_mode_name_powersave, R.string.easy_settings_mode_name_extreme_powersave };
        final int[] modeSummaries = { R.string.easy_settings_mode_sammary_high_quality, R.string.easy_settings_mode_sammary_powersave, R.string.easy_settings_mode_sammary_extreme_powersave };
        // Parallel arrays indexed by the tapped row: 0 high quality, 1 powersave, 2 extreme
        // powersave.
        final int[] frameSkips = { -1, -2, -2 };
        final boolean[] animations = { true, true, false };
        final int[] vibrateLengths = { 2, 0, 0 };
        for (int i = 0; i < 3; ++i) {
          final Map<String, String> item = new HashMap<String, String>();
          item.put("name", EmuPrefActivity.this.getString(modeNames[i]));
          item.put("summary", EmuPrefActivity.this.getString(modeSummaries[i]));
          list.add(item);
        }
        // Each row shows the preset's name in text1 and its summary in text2.
        listView.setAdapter(new SimpleAdapter(EmuPrefActivity.this, list, android.R.layout.simple_list_item_2, new String[] { "name", "summary" }, new int[] { android.R.id.text1, android.R.id.text2 }));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          // Example: tapping row 1 sets frame skip to "-2", keeps animation on and sets vibration
          // length to "0"; setValue() and setChecked() persist the values, as strings for the list
          // preferences.
          @Override
          public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            ((ListPreference) EmuPrefActivity.this.findPreference(EmuPrefActivity.this.getString(R.string.pref_key_graphics_frame_skip)))
                .setValue("" + frameSkips[position]);
            ((CheckBoxPreference) EmuPrefActivity.this.findPreference(EmuPrefActivity.this.getString(R.string.pref_key_input_vpad_animation)))
                .setChecked(animations[position]);
            ((ListPreference) EmuPrefActivity.this.findPreference(EmuPrefActivity.this.getString(R.string.pref_key_input_vpad_vibrate_length)))
                .setValue("" + vibrateLengths[position]);
            Toast.makeText(EmuPrefActivity.this, String.format(EmuPrefActivity.this.getString(R.string.msg_easy_settings_changed), EmuPrefActivity.this.getString(modeNames[position])), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
          }
        });
        return true;
      }
    });
    (EmuPrefActivity.this.findPreference(EmuPrefActivity.this.getString(R.string.pref_key_input_edit_layout_landscape))).setOnPreferenceClickListener(landscapeEditor);
    (EmuPrefActivity.this.findPreference(EmuPrefActivity.this.getString(R.string.pref_key_input_edit_layout_landscape2))).setOnPreferenceClickListener(landscapeEditor);
    (EmuPrefActivity.this.findPreference(EmuPrefActivity.this.getString(R.string.pref_key_input_edit_layout_portrait))).setOnPreferenceClickListener(portraitEditor);
    (EmuPrefActivity.this.findPreference(EmuPrefActivity.this.getString(R.string.pref_key_input_edit_layout_portrait2))).setOnPreferenceClickListener(portraitEditor);


    final CheckBoxPreference hideNavbar = (CheckBoxPreference) findPreference(getString(R.string.pref_key_other_hide_navbar));
    final CheckBoxPreference clockBattery = (CheckBoxPreference) findPreference(getString(R.string.pref_key_other_clock_battery));
    final Preference fullscreen = findPreference(getString(R.string.pref_key_other_fullscreen));

    fullscreen.setOnPreferenceChangeListener(
        new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            // newValue is the proposed state, read through its string form; turning fullscreen off
            // also unchecks both dependents so they do not stay on while disabled.
            if (Boolean.valueOf(newValue.toString())) {
              hideNavbar.setEnabled(true);
              clockBattery.setEnabled(true);
            } else {
              hideNavbar.setEnabled(false);
              hideNavbar.setChecked(false);
              clockBattery.setEnabled(false);
              clockBattery.setChecked(false);
            }
            // Runs after the branch above so that, before KitKat, turning fullscreen on still
            // leaves hide-navbar off and disabled.
            if(!EmuEnvironment.isKitkatOrLater()){
              hideNavbar.setChecked(false);
              hideNavbar.setEnabled(false);
            }
            // Returning true lets the fullscreen change be saved.
            return true;
          }
        });

    // start disabled / hidden
    if (!((CheckBoxPreference)fullscreen).isChecked()) {
      // The change listener fires only on a change, so the dependents must also be set from the
      // stored fullscreen value when the screen opens.
      hideNavbar.setChecked(false);
      hideNavbar.setEnabled(false);
      clockBattery.setChecked(false);
      clockBattery.setEnabled(false);
    }

    // disable navbar stuff if API is not KitKat or later
    if(!EmuEnvironment.isKitkatOrLater()){
      hideNavbar.setChecked(false);
      hideNavbar.setEnabled(false);
    }

  }
}
