/*
 * Static helpers over the default SharedPreferences, in which every key is a string resource ID
 * turned into its text with Context.getString(). Booleans and strings are stored natively, while
 * int and float values are stored as strings and parsed on read, the same form the settings screen
 * writes through ListPreference. The setDef methods write only when a key is absent, so they fill
 * in first-run defaults without touching existing choices. Every write uses commit(), which saves
 * synchronously.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fire.gba.red.poke.monster.gameboy.emulator.R;

public class EmuPreferences {
  public static boolean getBoolean(final Context context, final int key, final boolean defValue) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(key), defValue);
  }
  
  public static boolean isDebugEnabled(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_other_debug), false);
  }

  public static float getFloat(final Context context, final int key, final float defValue) {
    // Stored text that is not a number makes parseFloat throw NumberFormatException; the default
    // is formatted the same way, so -1.0f becomes "-1.0" and parses back.
    return Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(key), defValue + ""));
  }

  public static int getInt(final Context context, final int key, final int defValue) {
    // Integer.parseInt accepts no decimal point, so a stored "1.0" throws NumberFormatException; a
    // key stored as a boolean instead of a string makes getString throw ClassCastException.
    return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(key), defValue + ""));
  }

  public static String getString(final Context context, final int key, final String defValue) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(key), defValue);
  }

  public static boolean contains(final Context context, final int key) {
    return PreferenceManager.getDefaultSharedPreferences(context).contains(context.getString(key));
  }

  /**
   * Checks for the key rather than its value, so a stored false is kept.
   */
  public static void setDefBoolean(final Context context, final int key, final boolean defValue) {
    final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    if (!defaultSharedPreferences.contains(context.getString(key))) {
      defaultSharedPreferences.edit().putBoolean(context.getString(key), defValue).commit();
    }
  }

  public static void setDefFloat(final Context context, final int key, final float defValue) {
    final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    if (!defaultSharedPreferences.contains(context.getString(key))) {
      defaultSharedPreferences.edit().putString(context.getString(key), "" + defValue).commit();
    }
  }

  public static void setDefInt(final Context context, final int key, final int defValue) {
    final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    if (!defaultSharedPreferences.contains(context.getString(key))) {
      defaultSharedPreferences.edit().putString(context.getString(key), "" + defValue).commit();
    }
  }

  public static void setDefString(final Context context, final int key, final String defValue) {
    final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    if (!defaultSharedPreferences.contains(context.getString(key))) {
      defaultSharedPreferences.edit().putString(context.getString(key), defValue).commit();
    }
  }

  public static void setBoolean(final Context context, final int key, final boolean value) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(key), value).commit();
  }

  /**
   * Stored as a string so getFloat() and getInt() can parse it back.
   */
  public static void setFloat(final Context context, final int key, final float value) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(key), "" + value).commit();
  }

  public static void setInt(final Context context, final int key, final int value) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(key), "" + value).commit();
  }

  public static void setString(final Context context, final int key, final String value) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(key), value).commit();
  }
  

}
