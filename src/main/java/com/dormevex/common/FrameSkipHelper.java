package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fire.gba.red.poke.monster.gameboy.emulator.R;
import com.dormevex.engine.GbaEngine;

/**
 * Paces the emulation thread at the engine frame rate times the speed and chooses which frames
 * are drawn. The frame skip preference: -1 auto (skip drawing only when late), -2 every other
 * frame, n >= 0 draw one frame then skip n. While the speed is not 1 a small text on the frame
 * shows it.
 */
public class FrameSkipHelper {
    /** Auto skip still draws at least one frame in this many. */
    private static final int MAX_AUTO_SKIP = 4;

    private final TextView speedView;
    private EmuAudio audio = null;
    private int frameSkip = -1;
    private volatile float speed = 1.0f;
    /** nanoTime at which the current frame is due to start; 0 resynchronizes on the next frame. */
    private volatile long frameTime = 0;
    private volatile int frameIndex = 0;
    private int skipped = 0;
    private double soundCarry = 0;
    private boolean drawFrame = true;
    private boolean soundDue = true;

    public FrameSkipHelper(Activity activity, FrameLayout frame) {
        speedView = new TextView(activity);
        speedView.setTextColor(Color.argb(224, 255, 255, 255));
        speedView.setVisibility(View.GONE);
        frame.addView(speedView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT));
    }

    public final void configure(Context context, EmuAudio audio) {
        this.audio = audio;
        frameSkip = EmuPreferences.getInt(context, R.string.pref_key_graphics_frame_skip, -1);
        setSpeed(speed);
    }

    private long framePeriod() {
        return (long) (1000000000.0 / (GbaEngine.getFrameRate() * speed));
    }

    public final void beginFrame() {
        long now = System.nanoTime();
        long period = framePeriod();
        // After a stall of several frames the schedule restarts from now instead of catching up.
        if (frameTime == 0 || now - frameTime > 8 * period) {
            frameTime = now;
        }
        boolean late = now - frameTime > period;
        int index = frameIndex++;
        if (frameSkip == -1) {
            drawFrame = !late || skipped >= MAX_AUTO_SKIP;
        } else if (frameSkip == -2) {
            drawFrame = (index & 1) == 0;
        } else {
            drawFrame = index % (frameSkip + 1) == 0;
        }
        skipped = drawFrame ? 0 : skipped + 1;
        // Faster than 1x only every (speed)th frame's sound is played, so sound keeps its pitch.
        if (speed <= 1.0f) {
            soundDue = true;
        } else {
            soundCarry += 1.0 / speed;
            soundDue = soundCarry >= 1.0;
            if (soundDue) {
                soundCarry -= 1.0;
            }
        }
    }

    public final boolean shouldDrawFrame() {
        return drawFrame;
    }

    public final boolean isSoundDue() {
        return soundDue;
    }

    /** Sleeps what is left of this frame's time; an engine error ends the frame at once. */
    public final void endFrame(int result) {
        if (result < 0) {
            return;
        }
        frameTime += framePeriod();
        long wait = frameTime - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            } catch (InterruptedException e) {
                /* ignore */
            }
        }
    }

    /** Restarts the timing from the next frame. */
    public final void reset() {
        frameTime = 0;
    }

    /** Restarts the skip pattern and the timing, as after a pause or a speed change. */
    public final void selectSkipPattern() {
        frameIndex = 0;
        skipped = 0;
        soundCarry = 0;
        frameTime = 0;
    }

    public final float getSpeed() {
        return speed;
    }

    public final void setSpeed(float speed) {
        this.speed = speed;
        if (audio != null) {
            audio.setSpeed(speed);
        }
        selectSkipPattern();
        if (speed != 1.0f) {
            speedView.setText((speed == (int) speed ? String.valueOf((int) speed) : String.valueOf(speed)) + "x");
            speedView.setVisibility(View.VISIBLE);
        } else {
            hideOverlay();
        }
    }

    public final void hideOverlay() {
        speedView.setVisibility(View.GONE);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            /* ignore */
        }
    }

    public static void setDefaultPreferences(Context context) {
        EmuPreferences.setDefInt(context, R.string.pref_key_graphics_frame_skip, -1);
    }
}
