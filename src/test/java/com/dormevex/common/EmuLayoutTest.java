/*
 * Checks EmuLayout geometry and EmuVirtualPad touch decoding under Robolectric, with a plain
 * Activity as the context. Layouts are built at density 1.5 for a flag value and screen size, and
 * item numbers index their rects. The pad test feeds MotionEvents to onTouch and reads the held
 * key bits back with pollButtons, while a Handler records the message codes the pad posts.
 */
package com.dormevex.common;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules under the game screen: where the layout puts the controls, and what the pad's touches press. */
@RunWith(RobolectricTestRunner.class)
public class EmuLayoutTest {
    private final Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Density is set before updateLayout so that the sizes computed there use it.
     */
    EmuLayout layout(int flags, int w, int h) {
        EmuLayout l = new EmuLayout(ctx, flags);
        l.setDensity(1.5f);
        l.updateLayout(ctx, w, h);
        return l;
    }

    @Test
    public void controlsArePlacedOnScreenAroundTheGameFrame() {
        // Flag value 4 is checked in portrait 480x800 and landscape 800x480.
        for (int[] size : new int[][] {{480, 800}, {800, 480}}) {
            int w = size[0], h = size[1];
            EmuLayout l = layout(4, w, h);
            Rect screen = new Rect(0, 0, w, h), frame = l.getRect(9);
            assertTrue(screen.contains(frame));
            // Item 9 keeps width to height at 3:2, since width*2 == height*3, e.g. 480 by 320, and
            // is centred because w == 2*left + width.
            assertEquals(frame.width() * 2, frame.height() * 3);
            assertEquals(w, frame.left * 2 + frame.width());
            for (int i = 0; i < 13; i++) {
                if (i != 9 && l.isControlEnabled(i)) {
                    assertTrue("item " + i, screen.contains(l.getRect(i)) && !l.getRect(i).isEmpty());
                }
            }
            Rect dpad = l.getRect(0), a = l.getRect(1), b = l.getRect(2), ab = l.getRect(7);
            // Item 8 is a 60 by 60 square in the top-right corner.
            assertEquals(new Rect(w - 60, 0, w, 60), l.getRect(8));
            assertTrue(dpad.right < a.left && a.left > w / 2 && a.bottom <= b.top);
            assertTrue(ab.centerY() > a.bottom && ab.centerY() < b.top);
            // All three remainders are non-negative, so the sum is 0 only if each one is, putting
            // the dpad's corner and A's width on a 12-pixel grid.
            assertEquals(0, dpad.left % 12 + dpad.top % 12 + a.width() % 12);
            assertFalse(Rect.intersects(l.getRect(5), dpad) || l.getRect(5).isEmpty());
            if (w < h) {
                assertTrue(frame.bottom <= l.getRect(5).top);
            }
        }
        // Controls that fit but stick out at the top left are moved back on screen.
        Rect[] off = {new Rect(-20, -30, 80, 70), new Rect(100, 100, 150, 150)};
        // Both rects shift by the (20, 30) that brings the first back to the origin, so their
        // spacing is kept.
        DefaultLayout.reviseHeight(800, 800, 0, off);
        DefaultLayout.reviseWidth(480, 480, 0, off);
        assertEquals(new Rect(0, 0, 100, 100), off[0]);
        assertEquals(new Rect(120, 130, 170, 180), off[1]);
        EmuLayout plain = layout(2, 480, 800);
        // Flag value 2 yields no L/R or X/Y buttons, and items 5, 6 and 15 then have empty rects.
        assertTrue(plain.anchorsMenuToEdge() && !plain.hasLRButtons() && !plain.hasXYButtons());
        assertTrue(plain.getRect(5).isEmpty() && plain.getRect(6).isEmpty() && plain.getRect(15).isEmpty());
        plain.setVpadEnabled(false);
        plain.setQuickLoadEnabled(false);
        // Turning the virtual pad off disables items 0 and 7, turning quick load off disables 11,
        // while 8, 9 and 10 stay enabled.
        assertFalse(plain.isControlEnabled(0) || plain.isControlEnabled(7) || plain.isControlEnabled(11));
        assertTrue(plain.isControlEnabled(8) && plain.isControlEnabled(9) && plain.isControlEnabled(10));
    }

    /**
     * Shared with press; built in the pad test before any press.
     */
    private EmuVirtualPad pad;
    /**
     * The bits pollButtons still reports after press lifts the finger.
     */
    private int released;

    /**
     * Returns the bits held while the finger is down at fractions fx, fy of r; the event after the
     * release is stored in released.
     */
    int press(Rect r, float fx, float fy) {
        int x = (int) (r.left + r.width() * fx), y = (int) (r.top + r.height() * fy);
        pad.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        int held = pad.pollButtons();
        pad.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        released = pad.pollButtons();
        return held;
    }

    @Test
    public void padTouchesHitButtonsDpadCellsAndLatchLR() {
        EmuLayout l = layout(4, 480, 800);
        List<Integer> sent = new ArrayList<>();
        pad = new EmuVirtualPad(ctx, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(msg.what);
            }
        }, new FrameLayout(ctx), l);
        pad.loadPreferences(ctx);
        pad.applyLayout();
        Rect d = l.getRect(0);
        // The dpad centre presses nothing; edge points give single directions and corners
        // diagonals, e.g. bottom-right 144 = 16 + 128, while the point (.32, .05) presses nothing.
        assertEquals(0, press(d, .5f, .5f));
        assertEquals(64, press(d, .5f, .1f));
        assertEquals(16, press(d, .9f, .5f));
        assertEquals(96, press(d, .1f, .1f));
        assertEquals(144, press(d, .9f, .9f));
        assertEquals(0, press(d, .32f, .05f));
        // A is 1, B is 2 and item 7 both of them, 3; items 3, 4, 5 and 6 give 8, 4, 512 and 256.
        assertEquals(1, press(l.getRect(1), .5f, .5f));
        assertEquals(2, press(l.getRect(2), .5f, .5f));
        assertEquals(3, press(l.getRect(7), .5f, .5f));
        assertEquals(8, press(l.getRect(3), .5f, .5f));
        assertEquals(4, press(l.getRect(4), .5f, .5f));
        assertEquals(512, press(l.getRect(5), .5f, .5f));
        assertEquals(256, press(l.getRect(6), .5f, .5f));
        // Item 10 sets no bits but posts message 101 once the looper runs.
        assertEquals(0, press(l.getRect(10), .5f, .5f) | released);
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(101), sent);

        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[1].id = 1;
        at[0].x = d.left + 1;
        at[0].y = d.centerY();
        at[1].x = l.getRect(1).centerX();
        at[1].y = l.getRect(1).centerY();
        // Pointer 1 goes down on A while pointer 0 rests on the dpad's left edge: 33 = 32 + 1.
        // Lifting pointer 1 leaves 32.
        pad.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(33, pad.pollButtons());
        pad.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(32, pad.pollButtons());
        // A finger resting on fast-forward while another goes down: fast-forward is not pressed again.
        at[0].x = l.getRect(10).centerX();
        at[0].y = l.getRect(10).centerY();
        pad.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Only A is held, and no second 101 is posted.
        assertEquals(1, pad.pollButtons());
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(101), sent);

        // In latch mode item 5 stays held after its release, and the second press clears it, so
        // both held and released then read 0.
        pad.setLatchMode(true);
        assertEquals(512, press(l.getRect(5), .5f, .5f));
        assertEquals(512, released);
        assertEquals(0, press(l.getRect(5), .5f, .5f) | released);
    }
}
