package com.dormevex.common;

import static com.dormevex.common.StateListTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.dormevex.johngba.MainActivity;
import com.fire.gba.red.poke.monster.gameboy.emulator.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The on-screen layout editor, and the game screen that uses what it saves. */
@RunWith(RobolectricTestRunner.class)
public class EditLayoutTest {
    private ActivityController<MainActivity> game;

    @After
    public void tearDown() {
        StateListTest.end(game);
    }

    private static void touch(View v, int action, int x, int y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        idle();
    }

    private static void menu(EditLayoutActivity editor, int item) {
        Menu menu = new PopupMenu(editor, null).getMenu();
        editor.onCreateOptionsMenu(menu);
        editor.onOptionsItemSelected(menu.getItem(item));
        idle();
    }

    @Test
    public void dragOptionsPadSizeAndSave() throws Exception {
        EditLayoutActivity editor = Robolectric.buildActivity(EditLayoutActivity.class,
                new Intent().putExtra("Orientation", 1)).setup().get();
        idle();
        int small = editor.editLayout.getRect(1).width();
        menu(editor, 1);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Rect a = editor.editLayout.getRect(1);
        assertTrue(a.width() < small);
        int x = a.centerX(), y = a.centerY();
        touch(editor.layoutView, MotionEvent.ACTION_DOWN, x, y);
        touch(editor.layoutView, MotionEvent.ACTION_MOVE, x - 60, y - 150);
        touch(editor.layoutView, MotionEvent.ACTION_UP, x - 60, y - 150);
        assertEquals(x - 60, a.centerX(), 8);
        menu(editor, 0);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        options.getListView().performItemClick(null, 1, 1);
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(editor.editLayout.isQuickSaveVisible());
        menu(editor, 2);
        assertEquals("Layout saved", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());

        File rom = StateListTest.rom("Layout");
        game = StateListTest.play(rom);
        MainActivity m = game.get();
        View frame = m.findViewById(R.id.FrameLayout_main);
        EmuLayout seen = new EmuLayout(m, 4);
        seen.setDensity(m.getResources().getDisplayMetrics().density);
        seen.updateLayout(m, frame.getWidth(), frame.getHeight());
        Rect moved = seen.getRect(1);
        assertEquals(a.centerX(), moved.centerX());
        assertEquals(a.width(), moved.width());
        touch(m.emuView, MotionEvent.ACTION_DOWN, moved.centerX(), moved.centerY());
        assertEquals(1, m.emuView.getVirtualPadState() & 1);
        touch(m.emuView, MotionEvent.ACTION_UP, moved.centerX(), moved.centerY());
        Rect save = seen.getRect(10);
        touch(m.emuView, MotionEvent.ACTION_DOWN, save.centerX(), save.centerY());
        assertFalse(new File(SaveFileName.getSaveStatePath(rom.getPath(), 0)).exists());
    }

    @Test
    public void layoutPreferencesSaveAndLoad() {
        Context app = RuntimeEnvironment.getApplication();
        LayoutPreferences.LayoutSettings out = new LayoutPreferences.LayoutSettings();
        out.width = 320;
        out.height = 414;
        out.basePadSize = 2;
        out.screenScale = 1.5f;
        out.screenAspectRatio = 1;
        out.quickSaveEnabled = false;
        out.regions = new Rect[16];
        for (int i = 0; i < 16; i++) out.regions[i] = i == 13 ? new Rect() : new Rect(i, i + 1, i + 10, i + 20);
        LayoutPreferences.save(app, false, out);

        LayoutPreferences.LayoutSettings in = new LayoutPreferences.LayoutSettings();
        in.regions = new Rect[16];
        for (int i = 0; i < 16; i++) in.regions[i] = i == 14 ? new Rect() : new Rect(0, 0, 5, 5);
        LayoutPreferences.load(app, false, in);
        assertEquals(320, in.width);
        assertEquals(414, in.height);
        assertEquals(2, in.basePadSize);
        assertEquals(1.5f, in.screenScale, 0);
        assertEquals(1, in.screenAspectRatio);
        assertFalse(in.quickSaveEnabled);
        assertTrue(in.vpadEnabled && in.quickLoadEnabled && in.fastForwardEnabled);
        assertEquals(out.regions[1], in.regions[1]);
        assertEquals(new Rect(0, 0, 5, 5), in.regions[13]); // nothing stored for an empty region
        assertTrue(in.regions[14].isEmpty()); // a region the layout lacks is not loaded

        LayoutPreferences.LayoutSettings land = new LayoutPreferences.LayoutSettings();
        land.regions = new Rect[] {new Rect(0, 0, 5, 5)};
        LayoutPreferences.load(app, true, land);
        assertEquals(0, land.width);
        assertEquals(new Rect(0, 0, 5, 5), land.regions[0]);
    }
}
