package com.dormevex.common;

import android.content.Context;
import android.view.KeyEvent;

import com.fire.gba.red.poke.monster.gameboy.emulator.R;

import java.lang.reflect.Field;

/**
 * Readable names of key codes for the gamepad screens.
 */
public class KeyName {
    /**
     * The framework's name of the key code less its KEYCODE_ prefix ("BUTTON_A" for
     * KEYCODE_BUTTON_A); code 0 means no key is assigned.
     */
    public static String getKeyName(Context ctx, int keyCode) {
        if (keyCode == 0) {
            return ctx.getString(R.string.title_gamepad_key_none);
        }
        String name = KeyEvent.keyCodeToString(keyCode);
        // Without the native key table the framework gives the bare number: take the constant's name.
        for (Field f : KeyEvent.class.getFields()) {
            try {
                if (!name.startsWith("KEYCODE_") && f.getName().startsWith("KEYCODE_") && f.getInt(null) == keyCode) {
                    name = f.getName();
                }
            } catch (IllegalAccessException e) {
                // not a readable int constant
            }
        }
        return name.startsWith("KEYCODE_") ? name.substring(8) : name;
    }
}
