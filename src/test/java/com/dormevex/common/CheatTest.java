package com.dormevex.common;

import static com.dormevex.common.StateListTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import com.dormevex.engine.GbaEngine;
import com.dormevex.johngba.MainActivity;
import com.fire.gba.red.poke.monster.gameboy.emulator.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The cheat list, opened from the game menu, and the cheat file and code rules under it. */
@RunWith(RobolectricTestRunner.class)
public class CheatTest {
    private ActivityController<MainActivity> game;

    @After
    public void tearDown() {
        StateListTest.end(game);
    }

    /** Fills the open cheat dialog and taps OK; returns the dialog. */
    static AlertDialog enter(String name, String code) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (name != null) ((EditText) d.findViewById(R.id.editTextCheatName)).setText(name);
        ((EditText) d.findViewById(R.id.editTextCheatCode)).setText(code);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }

    /** Long-presses a row and picks an entry of its context menu (0 edit, 1 delete). */
    static void context(ListView lv, int row, int entry) {
        lv.showContextMenuForChild(lv.getChildAt(row));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void addEditDeleteCheckAndApply() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File rom = StateListTest.rom("Cheats");
        EmuPreferences.setBoolean(app, R.string.pref_key_other_enable_cheat, false);
        game = StateListTest.play(rom);
        assertFalse(StateListTest.menu(game.get()).findItem(R.id.menu_main_cheat).isVisible());
        StateListTest.pick(game, R.id.menu_main_preferences);
        EmuPreferences.setBoolean(app, R.string.pref_key_other_enable_cheat, true);
        StateListTest.resume(game);
        IntentForResult r = StateListTest.pick(game, R.id.menu_main_cheat);

        ActivityController<CheatListActivity> cheats = Robolectric.buildActivity(CheatListActivity.class, r.intent).setup();
        CheatListActivity list = cheats.get();
        ListView lv = list.findViewById(R.id.listView_cheat);
        list.findViewById(R.id.buttonAdd).performClick();
        assertFalse(enter("Box", "03000004 00ff").isShowing());
        list.findViewById(R.id.buttonAdd).performClick();
        assertTrue(enter(null, "12345").isShowing());
        assertEquals(app.getString(R.string.msg_error_invalid_cheat_code), ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestDialog().dismiss();
        list.findViewById(R.id.buttonAdd).performClick();
        enter("Off", "0300000000AA");
        list.findViewById(R.id.buttonAdd).performClick();
        enter("Gone", "03000008\n0011");
        assertEquals("Box\n03000004\n00FF", lv.getItemAtPosition(0).toString());
        assertTrue(lv.isItemChecked(2));
        lv.performItemClick(null, 0, 0);
        lv.performItemClick(null, 0, 0);
        lv.performItemClick(null, 1, 1);
        // Deleting a row above an enabled cheat: the rows below keep their own ticks.
        context(lv, 1, 1);
        assertTrue(lv.isItemChecked(1));
        lv.performItemClick(null, 1, 1);
        context(lv, 0, 0);
        enter("Box", "03000004 00fe");
        assertEquals(2, lv.getCount());
        assertEquals("Box\n03000004\n00FE", lv.getItemAtPosition(0).toString());

        list.onBackPressed();
        assertFalse(list.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(list.isFinishing());
        cheats.pause().stop().destroy();
        EmuCheat saved = new EmuCheat();
        saved.loadCheatFile(rom.getPath(), false);
        assertEquals(2, saved.getCheatCount());
        assertTrue(saved.getCheat(0).enabled);
        assertFalse(saved.getCheat(1).enabled);

        StateListTest.back(game, r, list);
        StateListTest.resume(game);
        Field f = GbaEngine.class.getDeclaredField("cheats");
        f.setAccessible(true);
        List<long[]> codes = (List<long[]>) f.get(null);
        assertEquals(1, codes.size());
        assertArrayEquals(new long[] {0x03000004L, 0xFE, 2}, codes.get(0));
    }

    @Test
    public void cheatFileRoundTripAndCodeRules() {
        assertEquals("03000004\n00FF\n0300000000AA", CheatListActivity.normalizeCheatCode(" 03000004  00ff\r\n0300000000aa "));
        assertTrue(EmuCheat.isValidCheatCode("0300000400FF\n\n030000040000ABCD"));
        assertFalse(EmuCheat.isValidCheatCode("03000004\n00F"));
        assertFalse(EmuCheat.isValidCheatCode("0300000G"));
        Context app = RuntimeEnvironment.getApplication();
        SaveFileName.init(app);
        String path = app.getFilesDir() + "/Codes.gba";
        EmuCheat cheats = new EmuCheat();
        cheats.loadCheatFile(path, false);
        assertEquals(0, cheats.getCheatCount());
        assertTrue(cheats.addCheat("A&B \"x\"", "0300000400ff", true));
        assertTrue(cheats.addCheat(null, "03000004\n0001", false));
        assertFalse(cheats.addCheat("Bad", "12345", true));
        cheats.saveCheats();
        EmuCheat read = new EmuCheat();
        read.loadCheatFile(path, false);
        assertEquals(2, read.getCheatCount());
        assertEquals("A&B \"x\"\n0300000400FF", read.getCheat(0).toString());
        assertTrue(read.getCheat(0).enabled);
        assertNull(read.getCheat(1).name);
        assertEquals("03000004\n0001", read.getCheat(1).code);
        assertFalse(read.getCheat(1).enabled);
        read.removeCheat(1);
        read.removeCheat(0);
        read.saveCheats();
        assertFalse(new File(SaveFileName.getCheatFilePath(path)).exists());
    }
}
