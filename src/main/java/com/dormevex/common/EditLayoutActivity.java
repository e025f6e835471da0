/*
 * An editor screen built on one custom view: the activity loads an EmuLayout, the view's size
 * callback fits it to the requested orientation, onDraw paints every shown control from the
 * layout's rects, and touches move those rects directly. One gesture shares dragItem, lastX and
 * lastY across its events, and the A/B and Y/B pair buttons are recomputed from their parts after
 * each move. The options and pad-size dialogs change the layout at once and redraw, and the Save
 * menu item stores the layout and closes the screen.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.fire.gba.red.poke.monster.gameboy.emulator.R;

/**
 * Lets the user move the on-screen controls of one orientation (extra "Orientation": 1 portrait,
 * 0 landscape), switch the optional ones, pick the pad size and save the layout the game screen
 * uses.
 */
public class EditLayoutActivity extends Activity {
    /** Layout being edited; its rects are moved in place. */
    EmuLayout editLayout;
    /** Draws one box with its name per enabled control and moves the one dragged. */
    View layoutView;

    private boolean landscape;
    /**
     * Index of the control under the finger during a gesture, -1 when none; drawControl also uses
     * it to highlight that control.
     */
    private int dragItem = -1;
    private int lastX;
    private int lastY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to 1, so only an explicit 0 gives landscape.
        landscape = getIntent().getIntExtra("Orientation", 1) == 0;
        setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle(R.string.title_editlayout);
        // Label text is 14 density-independent pixels, for example 28 px at density 2.0.
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
        editLayout = new EmuLayout(this, 4);
        editLayout.setDensity(getResources().getDisplayMetrics().density);
        layoutView = new View(this) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                // The layout is stored per orientation by its shape, so it keeps the requested one
                // even before the screen has turned.
                if (w > 0 && h > 0) {
                    // When the view's shape does not match the requested orientation, width and
                    // height are swapped: with landscape requested and a 720x1280 view, w > h is
                    // false while landscape is true, so the layout is fitted to 1280x720.
                    editLayout.updateLayout(EditLayoutActivity.this,
                            (w > h) == landscape ? w : h, (w > h) == landscape ? h : w);
                }
            }

            @Override
            protected void onDraw(Canvas canvas) {
                // The game frame is painted first so the controls drawn after it lie on top,
                // matching the touch order where controls win over the frame.
                drawControl(canvas, DefaultLayout.GAME_FRAME);
                for (int i = 0; i < 16; i++) {
                    if (i != DefaultLayout.GAME_FRAME) {
                        drawControl(canvas, i);
                    }
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return dragControl(event);
            }
        };
        layoutView.setBackgroundColor(Color.BLACK);
        setContentView(layoutView);
    }

    private boolean isShown(int item) {
        Rect r = editLayout.getRect(item);
        // A control is drawn and can be dragged only when it has a non-empty rect and is enabled,
        // so switched-off options vanish from both.
        return r != null && !r.isEmpty() && editLayout.isControlEnabled(item);
    }

    private void drawControl(Canvas canvas, int item) {
        if (!isShown(item)) {
            return;
        }
        Rect r = editLayout.getRect(item);
        paint.setStyle(Paint.Style.FILL);
        // Opaque dark grey for the game frame, translucent orange for the control being dragged,
        // translucent blue for the others.
        paint.setColor(item == DefaultLayout.GAME_FRAME ? 0xff303030 : item == dragItem ? 0xc0e08020 : 0x802060c0);
        canvas.drawRect(r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawRect(r, paint);
        paint.setStyle(Paint.Style.FILL);
        // The name's baseline sits one text size below the top edge, so the text starts inside the
        // box.
        canvas.drawText(DefaultLayout.buttonNames[item], r.left + 4, r.top + paint.getTextSize(), paint);
    }

    /**
     * The combined buttons 7 and 15 follow A, B and Y and are not dragged themselves; the game
     * frame is taken only where no control lies on it.
     */
    private boolean dragControl(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            dragItem = -1;
            // The scan from 15 down stops at the first hit, so where controls overlap, the one
            // with the higher index is taken; it is also the one drawn later and so on top.
            for (int i = 15; i >= 0 && dragItem < 0; i--) {
                if (i != DefaultLayout.BUTTON_AB && i != DefaultLayout.GAME_FRAME && i != DefaultLayout.BUTTON_YB && isShown(i) && editLayout.getRect(i).contains(x, y)) {
                    dragItem = i;
                }
            }
            if (dragItem < 0 && isShown(DefaultLayout.GAME_FRAME) && editLayout.getRect(DefaultLayout.GAME_FRAME).contains(x, y)) {
                dragItem = DefaultLayout.GAME_FRAME;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (dragItem >= 0) {
                // Moves by the distance since the last event; lastX and lastY are stored for every
                // action, including the down event, so the first move is measured from the touch
                // point.
                editLayout.getRect(dragItem).offset(x - lastX, y - lastY);
                adjustGroups(dragItem);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (dragItem >= 0) {
                Rect r = editLayout.getRect(dragItem);
                // On release the rect is passed through DefaultLayout.trim and reviseRect with the
                // layout's trim and size, then the pair buttons are recomputed because the dragged
                // part may have shifted.
                DefaultLayout.trim(r, editLayout.getTrim(), dragItem);
                DefaultLayout.reviseRect(editLayout.getWidth(), editLayout.getHeight(), r);
                adjustGroups(dragItem);
                dragItem = -1;
            }
            break;
        default:
            break;
        }
        lastX = x;
        lastY = y;
        layoutView.invalidate();
        // Always true, so the view keeps receiving the rest of the gesture after ACTION_DOWN.
        return true;
    }

    private void adjustGroups(int item) {
        // B belongs to both pairs, so moving it updates both; A updates only the A/B pair and Y
        // only the Y/B pair.
        if (item == DefaultLayout.BUTTON_A || item == DefaultLayout.BUTTON_B) {
            editLayout.adjustAbGroup();
        }
        if (item == DefaultLayout.BUTTON_Y || item == DefaultLayout.BUTTON_B) {
            editLayout.adjustYbGroup();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 3 are the ones onOptionsItemSelected switches on.
        menu.add(0, 1, 0, R.string.menu_editlayout_options);
        menu.add(0, 2, 0, R.string.menu_editlayout_pad_size);
        menu.add(0, 3, 0, R.string.menu_editlayout_save);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1:
            showOptions();
            return true;
        case 2:
            showPadSize();
            return true;
        case 3:
            saveLayout();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    private void saveLayout() {
        editLayout.save(this);
        Toast.makeText(this, R.string.msg_editlayout_saved, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Sizes -2 to 2, smallest to largest; a new size puts every control back in its default place.
     */
    private void showPadSize() {
        // The checked row is the size plus 2 and the chosen row minus 2 is the new size: size -1
        // shows row 1, and picking row 4 sets size 2.
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_editlayout_pad_size)
                .setSingleChoiceItems(R.array.title_array_editlayout_pad_size,
                        editLayout.getBasePadSize() + 2, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                editLayout.setBasePadSize(EditLayoutActivity.this, which - 2);
                                layoutView.invalidate();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    private void showOptions() {
        // The order of these four flags must match the rows of the options array and the cases of
        // the listener below: pad, quick save, quick load, fast forward.
        boolean[] checked = {
            editLayout.isControlEnabled(DefaultLayout.DPAD_BUTTON), editLayout.isControlEnabled(DefaultLayout.QUICK_SAVE_BUTTON),
            editLayout.isControlEnabled(DefaultLayout.QUICK_LOAD_BUTTON), editLayout.isControlEnabled(DefaultLayout.FAST_FORWARD_BUTTON)
        };
        /**
         * Listener for the multiple choice option dialog.
         */
        DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {

            private EditLayoutActivity activity = EditLayoutActivity.this;

            /**
             * which is the option row index; only rows 0 to 3 map to options and the rest are ignored. The
             * view is redrawn each time so the change shows at once.
             */
            @Override
            public void
            onClick(DialogInterface dialog, int which, boolean isChecked) {
                switch (which) {
                case 0:
                    activity.editLayout.setVpadEnabled(isChecked);
                    break;
                case 1:
                    activity.editLayout.setQuickSaveEnabled(isChecked);
                    break;
                case 2:
                    activity.editLayout.setQuickLoadEnabled(isChecked);
                    break;
                case 3:
                    activity.editLayout.setFastForwardEnabled(isChecked);
                    break;
                default:
                    break;
                }
                activity.layoutView.invalidate();
            }
        };
        // Each tick is applied at once through the listener, so the OK button only closes the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_editlayout_options)
                .setMultiChoiceItems(R.array.title_array_editlayout_options, checked, listener)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }
}
