/*
 * Computes the pixel rectangles of an on-screen gamepad and of the emulated game picture, stored
 * in one Rect array indexed by the int constants at the end of the class, whose order matches
 * buttonNames. layoutControls turns a size preset into dp sizes and picks the stacked (portrait)
 * or compact (landscape) pad layout, which fills the pad slots and returns the lowest y the
 * picture may use. It then sizes the picture with getGameFrameSize, places the top-row buttons,
 * derives the A+B rect and snaps rects to a density-based grid. The revise methods shift existing
 * rects back inside the screen, and getItemDefaultSize gives one item's preset size.
 */
package com.dormevex.common;

import android.graphics.Rect;

import com.dormevex.engine.EmuEngine;

public class DefaultLayout {
    /**
     * Names of the rect slots, in index order: "dpad" is DPAD_BUTTON (0) through "button_yb" at
     * BUTTON_YB (15).
     */
    public static final String[] buttonNames =
    {
        "dpad",
        "button_a",
        "button_b",
        "start",
        "select",
        "button_l",
        "button_r",
        "button_ab",
        "menu",
        "game_frame",
        "quick_save",
        "quick_load",
        "fast_forward",
        "button_x",
        "button_y",
        "button_yb",
    };

    /**
     * Fills r, which needs at least 16 slots; slots 0 to 15 are all written here or in the pad
     * layout it calls. The A+B rect from the pad layout is then overwritten with one centred
     * between A and B, the same size as their average, and every non-null rect is snapped by trim.
     * buttonSize -2, -1, 1 and 2 pick presets, and any other value gives the default sizes. flags
     * bit 8 adds X/Y buttons and bit 4 keeps L/R.
     */
    protected static void layoutControls(Rect[] r, int w, int h,
            float density, float frameScale, int frameAspect, int buttonSize, int flags) {
        boolean isPortrait;
        int frameY, frameX, btnTop;
        int dpad_size_dp, button_size_dp, st_button_size_dp, lr_button_size_dp, xy_button_size_dp;
        int menu_size_dp, func_size_dp;
        int menu_size_px, func_size_px, margin_px, left;
        int trim;

        // These starting values stay in effect for the switch cases that don't set them: case 1
        // keeps A/B at 80 dp and L/R at 96 dp.
        lr_button_size_dp = 96;
        button_size_dp = 80;
        // Without bit 8 there are no X/Y buttons, so both pad layouts get an X/Y size of 0 and
        // store empty X, Y and Y+B rects.
        if (!flagOn(flags, 8)) {
            // A square screen (w == h) counts as landscape and gets the compact layout.
            isPortrait = w<h;
            // dpad
            switch (buttonSize) {
            case -2:
                lr_button_size_dp = 56;
                dpad_size_dp = 112;
                button_size_dp = 48;
                st_button_size_dp = 48;
                break;
            case -1:
                lr_button_size_dp = 80;
                dpad_size_dp = 144;
                button_size_dp = 64;
                st_button_size_dp = 56;
                break;
            case 1:
                dpad_size_dp = 176;
                st_button_size_dp = 72;
                break;
            case 2:
                lr_button_size_dp = 112;
                dpad_size_dp = 208;
                button_size_dp = 96;
                st_button_size_dp = 80;
                break;
            default:
                lr_button_size_dp = 88;
                dpad_size_dp = 160;
                button_size_dp = 72;
                st_button_size_dp = 64;
                break;
            }
            // L/R buttons only when flag 4 is set
            if (!flagOn(flags, 4)) {
                // A size of 0 makes the pad layouts store empty L and R rects and leave no room
                // for them.
                lr_button_size_dp = 0;
            }
            // layout pad
            if (isPortrait) {
                // stack
                btnTop = layoutPadStacked(r, w, h, density, dpad_size_dp, 16,
                                    button_size_dp, st_button_size_dp,
                                    lr_button_size_dp, 0);
            }
            else {
                // compact
                btnTop = layoutPadCompact(r, w, h, density, dpad_size_dp, 16,
                                    button_size_dp, st_button_size_dp,
                                    lr_button_size_dp, 0);
            }
        }
        else {
            // With bit 8 the dpad and A/B presets are smaller to leave room for X/Y. Case 2 keeps
            // A/B at 80 dp and case 1 keeps L/R at 96 dp from the starting values.
            isPortrait = w<h;
            switch (buttonSize) {
            case -2:
                lr_button_size_dp = 56;
                dpad_size_dp = 112;
                button_size_dp = 48;
                st_button_size_dp = 48;
                xy_button_size_dp = 40;
                break;
            case -1:
                lr_button_size_dp = 80;
                dpad_size_dp = 128;
                button_size_dp = 56;
                st_button_size_dp = 56;
                xy_button_size_dp = 48;
                break;
            case 1:
                dpad_size_dp = 160;
                button_size_dp = 72;
                st_button_size_dp = 72;
                xy_button_size_dp = 64;
                break;
            case 2:
                lr_button_size_dp = 112;
                dpad_size_dp = 192;
                st_button_size_dp = 80;
                xy_button_size_dp = 72;
                break;
            default:
                lr_button_size_dp = 88;
                dpad_size_dp = 144;
                button_size_dp = 64;
                st_button_size_dp = 64;
                xy_button_size_dp = 56;
                break;
            }
            if (!flagOn(flags, 4)) {
                lr_button_size_dp = 0;
            }
            // layout pad
            if (isPortrait) {
                // stack
                btnTop = layoutPadStacked(r, w, h, density, dpad_size_dp, 16,
                                    button_size_dp, st_button_size_dp,
                                    lr_button_size_dp, xy_button_size_dp);
            }
            else {
                // compact
                btnTop = layoutPadCompact(r, w, h, density, dpad_size_dp, 16,
                                    button_size_dp, st_button_size_dp,
                                    lr_button_size_dp, xy_button_size_dp);
            }
        }

        // layout game frame
        Rect frameSize = getGameFrameSize(w, h, frameScale, frameAspect, flags);
        // In portrait the picture is centred in the space above btnTop, e.g. btnTop 1200 and
        // height 800 give frameY 200. In landscape the compact layout returns h, so both branches
        // centre it on the full height. -2 is a whole-screen frame and starts at the origin.
        if (frameScale == -1.0F) {
            if (w<h) {
                frameX = (w - frameSize.width())/2;
                frameY = (btnTop - frameSize.height())/2;
            }
            else {
                frameX = (w - frameSize.width())/2;
                frameY = (h - frameSize.height())/2;
            }
        }
        else if (frameScale == -2.0F) {
            frameX = 0;
            frameY = 0;
        }
        else {
            frameX = (w - frameSize.width())/2;
            if (w < h)
                frameY = (btnTop - frameSize.height())/2;
            else
                frameY = (h - frameSize.height())/2;
        }
        // A picture taller than the free space would get a negative y, so it is pinned to the top
        // instead.
        if (frameY<0)
            frameY = 0;
        r[DefaultLayout.GAME_FRAME] = new Rect(frameX, frameY, frameX+frameSize.width(), frameY+frameSize.height());

        // layout menu, quick save/load buttons, fast forward
        switch (buttonSize) {
        case -2:
            menu_size_dp = 24;
            func_size_dp = 24;
            break;
        case -1:
            menu_size_dp = 32;
            func_size_dp = 32;
            break;
        case 1:
            menu_size_dp = 48;
            func_size_dp = 48;
            break;
        case 2:
            menu_size_dp = 64;
            func_size_dp = 64;
            break;
        default:
            menu_size_dp = 40;
            func_size_dp = 40;
            break;
        }
        // At density 2.0 with the default preset, menu and function buttons are 80 px and the gap
        // is 104 px. On a 1080 px wide screen, quick save spans x 0..80, quick load 184..264, fast
        // forward 816..896 and menu 1000..1080, all from y 0.
        menu_size_px = (int) (menu_size_dp*density);
        func_size_px = (int) (func_size_dp*density);
        margin_px = (int) (52*density);
        r[MENU_BUTTON] = new Rect(w-menu_size_px, 0, w, menu_size_px);
        r[QUICK_SAVE_BUTTON] = new Rect(0, 0,
                func_size_px, func_size_px);
        left = func_size_px+margin_px;
        r[QUICK_LOAD_BUTTON] = new Rect(left, 0,
                left+func_size_px, func_size_px);
        // fast forward sits left of the menu button
        left = w-menu_size_px-margin_px-func_size_px;
        r[FAST_FORWARD_BUTTON] = new Rect(left, 0,
                left+func_size_px, func_size_px);

        // adjust for custom A-B-Y-B custom button location
        getCustomABYB(r[BUTTON_A], r[BUTTON_B], r[BUTTON_AB]);

        // The grid step is 8 dp, e.g. 16 px at density 2.0 or 24 px at 3.0.
        trim = 8;
        trim = (int) (trim*density);
        // Slots left null are skipped; trim chooses per slot whether size, position, both or
        // nothing is snapped.
        for (int i=0; i<r.length; i++)
          if (r[i]!=null)
            DefaultLayout.trim(r[i], trim, i);
    }

    /**
     * Default layout for portrait mode
     */
    private static int layoutPadStacked(Rect[] r, int w, int h,
            float density,
            int dpad_size_dp,
            int margin_dp,
            int button_size_dp,
            int st_button_size_dp,
            int lr_button_size_dp,
            int xy_button_size_dp) {
        // Portrait layout: the dpad sits at the bottom left, with A, the A+B strip and B stacked
        // at the right and select/start centred along the bottom edge. Returns the top of the pad
        // area minus one margin, which layoutControls uses as the lower limit for the picture.
        int dpad_size_px = (int) (dpad_size_dp*density);
        int margin_px = (int) (margin_dp*density);
        int button_size_px = (int) (button_size_dp*density);
        int st_space_px = (int) (24*density);
        int st_width_px = (int) (st_button_size_dp*density);
        int st_height_px = st_width_px/3;
        // Height kept free under the dpad and the A/B column, for the select/start row, its bottom
        // margin and a 24 dp gap. At density 2.0 with the default preset: 42 + 32 + 48 = 122 px.
        int bottom_space_px = st_height_px+margin_px+st_space_px;
        int xy_size_px = (int) (xy_button_size_dp*density);

        // dpad
        int dpad_top = h-dpad_size_px-bottom_space_px;
        // Continuing that example with h 1920: the 320 px dpad spans y 1478..1798.
        r[DPAD_BUTTON] = new Rect(margin_px, dpad_top,
                             margin_px+dpad_size_px, dpad_top+dpad_size_px);

        // select, start button layout
        int center = w/2;
        int half_space = st_space_px/2;
        int st_top = h-margin_px-st_height_px;
        int select_left = center-half_space-st_width_px;
        r[SELECT_BUTTON] = new Rect(select_left, st_top,
                select_left+st_width_px, st_top+st_height_px);
        int start_left = center+half_space;
        r[START_BUTTON] = new Rect(start_left, st_top,
                st_width_px+start_left, st_top+st_height_px);

        // A button
        int button_left = w-button_size_px-margin_px;
        int button_right = button_left+button_size_px;
        // A sits two button heights plus one margin above the reserved bottom space. At h 1920 and
        // 144 px buttons: A 1478..1622, A+B 1622..1654, B 1654..1798, so B's bottom lines up with
        // the dpad's bottom.
        int a_top = h-button_size_px-margin_px-button_size_px-bottom_space_px;
        r[BUTTON_A] = new Rect(button_left, a_top,
                button_right, a_top+button_size_px);
        // X button
        if (xy_button_size_dp!=0) {
            // X sits one margin to the left of A, with its bottom level with A's bottom even when
            // it is smaller than A.
            int x_left = button_left-xy_size_px-margin_px;
            int x_top = a_top+(button_size_px-xy_size_px);
            r[BUTTON_X] = new Rect(x_left, x_top,
                             x_left+xy_size_px, x_top+xy_size_px);
        }
        else
            r[BUTTON_X] = new Rect();
        // A+B button between A and B
        int ab_top = h-button_size_px-margin_px-bottom_space_px;
        // The A+B rect is only the margin-high gap between A and B; layoutControls later replaces
        // it with a full-size rect centred between them.
        r[BUTTON_AB] = new Rect(button_left, ab_top,
                button_right, ab_top+margin_px);
        // B button
        int b_top = h-button_size_px-bottom_space_px;
        r[BUTTON_B] = new Rect(button_left, b_top,
                button_right, button_size_px+b_top);
        // Y button
        if (xy_button_size_dp!=0) {
            // Y is one margin left of B, with its top level with B's top.
            int y_left = button_left-xy_size_px-margin_px;
            r[BUTTON_Y] = new Rect(y_left, b_top,
                             y_left+xy_size_px, b_top+xy_size_px);
        }
        else
            r[BUTTON_Y] = new Rect();
        // Y+B button
        r[BUTTON_YB] = new Rect();
        // Y+B is centred between Y and B and sized to their average.
        if (xy_button_size_dp!=0)
            getCustomABYB(r[BUTTON_Y], r[BUTTON_B], r[BUTTON_YB]);

        if (lr_button_size_dp!=0) {
            // L/R buttons above the dpad
            int lr_width_px = (int) (lr_button_size_dp*density);
            int lr_height_px = lr_width_px/3;
            // L/R sit two margins above the dpad. In the example, with 176 x 58 px buttons, they
            // start at 1478 - 64 - 58 = 1356, and the method returns 1324.
            int lr_top = h-lr_height_px-(margin_px<<1)-dpad_size_px-bottom_space_px;
            r[BUTTON_L] = new Rect(margin_px, lr_top,
                        margin_px+lr_width_px, lr_top+lr_height_px);
            int rb_left = w-lr_width_px-margin_px;
            r[BUTTON_R] = new Rect(rb_left, lr_top,
                        lr_width_px+rb_left, lr_top+lr_height_px);
            // The picture must end above the L/R row, or above the dpad (dpad_top - margin) when
            // there is no L/R.
            return lr_top-margin_px;
        }
        r[BUTTON_L] = new Rect();
        r[BUTTON_R] = new Rect();
        return dpad_top-margin_px;
    }

    /**
     * Default layout for landscape mode
     */
    private static int layoutPadCompact(Rect[] r, int w, int h,
            float density,
            int dpad_size_dp,
            int margin_dp,
            int button_size_dp,
            int st_button_size_dp,
            int lr_button_size_dp,
            int xy_button_size_dp) {
        // Landscape layout: like the stacked one, but everything is measured up from the
        // select/start row, which sits half a margin above the bottom edge. Returns h, so in
        // landscape the picture is centred on the whole screen height and may lie behind the
        // controls.
        int dpad_size_px = (int) (dpad_size_dp*density);
        int margin_px = (int) (margin_dp*density);
        int button_size_px = (int) (button_size_dp*density);
        int st_width_px = (int) (st_button_size_dp*density);
        int st_height_px = st_width_px/3;
        int xy_size_px = (int) (xy_button_size_dp*density);
        // The dpad and B sit one margin above this row.
        int st_top = h-margin_px/2-st_height_px;

        // dpad
        int dpad_top = st_top-dpad_size_px-margin_px;
        r[DPAD_BUTTON] = new Rect(margin_px, dpad_top,
                             margin_px+dpad_size_px, dpad_top+dpad_size_px);

        // select, start button layout
        int center = w/2;
        int half_space = (int) (24*density)/2;
        int select_left = center-half_space-st_width_px;
        r[SELECT_BUTTON] = new Rect(select_left, st_top,
                select_left+st_width_px, st_top+st_height_px);
        int start_left = center+half_space;
        r[START_BUTTON] = new Rect(start_left, st_top,
                st_width_px+start_left, st_top+st_height_px);

        // A button
        int button_left = w-button_size_px-margin_px;
        int button_right = button_left+button_size_px;
        int b_top = st_top-button_size_px-margin_px;
        // A sits one button plus one margin above B, so B's top is the bottom of the margin gap
        // that forms the A+B strip.
        int a_top = b_top-button_size_px-margin_px;
        r[BUTTON_A] = new Rect(button_left, a_top,
                button_right, a_top+button_size_px);
        // X button
        if (xy_button_size_dp!=0) {
            int x_left = button_left-xy_size_px-margin_px;
            int x_top = a_top+(button_size_px-xy_size_px);
            r[BUTTON_X] = new Rect(x_left, x_top,
                             x_left+xy_size_px, x_top+xy_size_px);
        }
        else
            r[BUTTON_X] = new Rect();
        // A+B button between A and B
        int ab_top = b_top-margin_px;
        r[BUTTON_AB] = new Rect(button_left, ab_top,
                button_right, ab_top+margin_px);
        // B button
        r[BUTTON_B] = new Rect(button_left, b_top,
                button_right, button_size_px+b_top);
        // Y button
        if (xy_button_size_dp!=0) {
            int y_left = button_left-xy_size_px-margin_px;
            r[BUTTON_Y] = new Rect(y_left, b_top,
                             y_left+xy_size_px, xy_size_px+b_top);
        }
        else
            r[BUTTON_Y] = new Rect();
        // Y+B button
        r[BUTTON_YB] = new Rect();
        if (xy_button_size_dp!=0)
            getCustomABYB(r[BUTTON_Y], r[BUTTON_B], r[BUTTON_YB]);

        if (lr_button_size_dp!=0) {
            // L/R buttons above the dpad
            int lr_width_px = (int) (lr_button_size_dp*density);
            int lr_height_px = lr_width_px/3;
            // Equal to dpad_top - 2*margin - lr_height, so L/R sit two margins above the dpad, as
            // in the stacked layout.
            int lr_top = st_top-lr_height_px-(margin_px<<1)-dpad_size_px-margin_px;
            r[BUTTON_L] = new Rect(margin_px, lr_top,
                        margin_px+lr_width_px, lr_top+lr_height_px);
            int rb_left = w-lr_width_px-margin_px;
            r[BUTTON_R] = new Rect(rb_left, lr_top,
                        lr_width_px+rb_left, lr_top+lr_height_px);
        }
        else {
            r[BUTTON_L] = new Rect();
            r[BUTTON_R] = new Rect();
        }
        // The full height is returned in every case: the landscape picture gets no lower limit
        // from the pad.
        return h;
    }

    /**
     * Returns only a size, as a Rect at the origin. The source size comes from
     * EmuEngine.getBitmapWidth(0)/getBitmapHeight(0). frameScale -1 fits the screen keeping the
     * ratio, -2 returns the full screen, -3 uses the largest whole-number scale, and any other
     * value is a plain multiplier.
     */
    public static Rect getGameFrameSize(int screen_width, int screen_height,
            float frameScale,
            int frameAspect,
            int flags) {
        int w, h;
        int bitmapWidth, bitmapHeight;
        int scale, maxscale;

        flagOn(flags, 2);
        flagOn(flags, 1);
        bitmapWidth = EmuEngine.getBitmapWidth(0);
        flagOn(flags, 1);
        bitmapHeight = EmuEngine.getBitmapHeight(0);
        // frameAspect 1 and 2 recompute only the width from the height. For height 224: 1 gives
        // 896/3 = 298 and 2 gives 3584/9 = 398. Value 3, or any other value, keeps the engine's
        // width.
        switch (frameAspect) {
        case 1:
            // 4:3
            bitmapWidth = (bitmapHeight<<2)/3;
            break;
        case 2:
            // 16:9
            bitmapWidth = (bitmapHeight<<4)/9;
            break;
        case 3:
            break;
        }
        w = screen_width;
        h = screen_height;
        if (frameScale==-1.0F) {
            // fit to the screen keeping the aspect ratio
            int fit_h = screen_width*bitmapHeight/bitmapWidth;
            // The width that fills the screen height at the bitmap's ratio, e.g. 256x224 on a 1080
            // px high screen gives 276480/224 = 1234.
            int fit_w = bitmapWidth*screen_height/bitmapHeight;
            // Portrait fills the width unless that overflows the height. Landscape fills the
            // height unless that overflows the width. For a 1920x1080 screen and a 256x224 bitmap,
            // 1234 <= 1920, so the result is 1234x1080.
            if (screen_width<screen_height ? fit_h<=screen_height : fit_w>screen_width)
                h = fit_h;
            else
                w = fit_w;
        }
        else if (frameScale!=-2.0F) {
            // -2 stretches the frame over the whole screen
            if (frameScale==-3.0F) {
                // largest integer scale
                maxscale = 1;
                // Scale 1 is kept even when the bitmap is wider than the screen, and the search
                // stops at 99.
                for (scale=1; scale<100; scale++) {
                    if (bitmapWidth*scale<=screen_width)
                        maxscale = scale;
                    else
                        break;
                }
                int wide_w = bitmapWidth*maxscale;
                int wide_h = bitmapHeight*maxscale;

                maxscale = 1;
                for (scale=1; scale<100; scale++) {
                    if (bitmapHeight*scale<=screen_height)
                        maxscale = scale;
                    else
                        break;
                }
                int tall_w = bitmapWidth*maxscale;
                int tall_h = bitmapHeight*maxscale;
                // Both candidates are whole-number scales. For 1920x1080 and 256x224, width alone
                // allows x7 (1792x1568) and height alone allows x4 (1024x896). The screen is
                // landscape and 1024 fits, so 1024x896 is used.
                if (screen_width<screen_height ? wide_h<=screen_height : tall_w>screen_width) {
                    w = wide_w;
                    h = wide_h;
                }
                else {
                    w = tall_w;
                    h = tall_h;
                }
            }
            else {
                // The result is truncated, e.g. 2.5 on 256x224 gives 640x560.
                w = (int) (bitmapWidth*frameScale);
                h = (int) (bitmapHeight*frameScale);
            }
        }
        return new Rect(0, 0, w, h);
    }

    /**
     * adjust for custom A-B-Y-B custom button location
     */
    public static void getCustomABYB(Rect Ard, Rect Brd, Rect result) {
        // Writes into result in place; if either input is empty, result is made empty. Otherwise
        // result is centred on the midpoint of the two centres and sized to the average width and
        // height. With integer halving, an odd size comes out one pixel smaller.
        if (Ard.isEmpty()||Brd.isEmpty()) {
            result.setEmpty();
            return;
        }
        int x, y, w, h;
        // Example: A (0,0,100,100) and B (0,132,100,232) have centres (50,50) and (50,182), so the
        // result is (0,66,100,166).
        x = (((Ard.left+Ard.right)/2)+((Brd.left+Brd.right)/2))/2;
        y = (((Ard.top+Ard.bottom)/2)+((Brd.top+Brd.bottom)/2))/2;
        w = (Ard.width()+Brd.width())/2;
        h = (Ard.height()+Brd.height())/2;
        result.left = x-(w/2);
        result.top = y-(h/2);
        result.right = x+(w/2);
        result.bottom = y+(h/2);
        // Reorders the edges so left <= right and top <= bottom.
        if (result.left>result.right) {
            int tmp = result.left;
            result.left = result.right;
            result.right = tmp;
        }
        if (result.top>result.bottom) {
            int tmp = result.top;
            result.top = result.bottom;
            result.bottom = tmp;
        }
    }

    /**
     * Keeps left/top and rounds width and height down to multiples of trim. A side shorter than
     * trim becomes 0, leaving the rect empty.
     */
    public static void trimSize(Rect r, int trim) {
        if (r.isEmpty()) {
            return; // do nothing if area contains nothing
        }
        int w, h;
        w = r.width();
        h = r.height();
        // e.g. height 145 with trim 16 becomes 144.
        h -= h%trim;
        w -= w%trim;
        r.right = r.left+w;
        r.bottom = r.top+h;
    }

    /**
     * Moves left and top to the nearest multiple of trim without changing the size. An exact half
     * rounds up, e.g. 8 with trim 16 goes to 16 and 7 goes to 0.
     */
    public static void trimPos(Rect r, int trim) {
        if (r.isEmpty()) {
            return; // do nothing if area contains nothing
        }
        int x, y, w, h;
        w = r.width();
        h = r.height();
        x = r.left;
        y = r.top;
        // Java's % keeps the sign, so for a negative coordinate m is negative, the first branch is
        // taken and the edge moves to the multiple toward zero (e.g. -5 becomes 0).
        int m = x%trim;
        if (m<(trim-m)) {
            x = r.left-m;
        }
        else {
            x = r.left+(trim-m);
        }
        m = y%trim;
        if (m<(trim-m)) {
            y = r.top-m;
        }
        else {
            y = r.top+(trim-m);
        }
        r.left = x;
        r.top = y;
        r.right = r.left+w;
        r.bottom = r.top+h;
    }

    public static void trimRect(Rect r, int trim) {
        trimSize(r, trim);
        trimPos(r, trim);
    }

    /**
     * i is the slot index. Menu and picture rects are left as they are. L, R, select and start
     * snap only their position, so their 3:1 size stays. Every other slot snaps size first and
     * then position.
     */
    public static void trim(Rect r, int trim, int i) {
        switch (i) {
        case MENU_BUTTON:
        case GAME_FRAME:
            break;
        case BUTTON_L:
        case BUTTON_R:
        case SELECT_BUTTON:
        case START_BUTTON:
            DefaultLayout.trimPos(r, trim);
            break;
        default:
            DefaultLayout.trimRect(r, trim);
            break;
        }
    }

    /**
     * Shifts r to lie within 0..width and 0..height, keeping its size. A rect larger than the
     * screen on an axis is moved to start at 0 if it started inside, or else to end at the far
     * edge, so it covers the screen. For example, width 1080 and x 1000..1200 become 880..1080.
     */
    public static void reviseRect(int width, int height, Rect r) {
        if (r.isEmpty())
            return; // do nothing if area contains nothing
        if (r.width()<=width) {
            if (r.right>width) {
                int corr = r.right-width;
                r.left -= corr;
                r.right -= corr;
            }
            else if (r.left<0) {
                int corr = -r.left;
                r.left = 0;
                r.right += corr;
            }
        }
        else {
            if (r.left>0) {
                int corr = r.left;
                r.left = 0;
                r.right -= corr;
            }
            else if (r.right<width) {
                int corr = r.right-width;
                r.left -= corr;
                r.right -= corr;
            }
        }
        // The two checks are separate, but a rect that fits can need only one of them: after
        // moving up, its top cannot go below 0.
        if (r.height()<=height) {
            if (r.bottom>height) {
                int corr = r.bottom-height;
                r.top -= corr;
                r.bottom -= corr;
            }
            if (r.top<0) {
                int corr = -r.top;
                r.top = 0;
                r.bottom += corr;
            }
        }
        else {
            if (r.top>0) {
                int corr = r.top;
                r.top = 0;
                r.bottom -= corr;
            }
            else if (r.bottom<height) {
                int corr = r.bottom-height;
                r.top -= corr;
                r.bottom -= corr;
            }
        }
    }

    /**
     * Bounds are taken over the non-null, non-empty controls, leaving out the picture and menu.
     * The shift is then applied to every such rect except the menu, so the picture moves too. The
     * sum amp + corr works out to targetMax - screen_height, whatever the bounds are.
     */
    public static void reviseHeight(int screen_height, int targetMax, int maxf, Rect[] r) {
        int top, bottom;
        int amp, corr, corr_top;

        top = Integer.MAX_VALUE;
        bottom = 0;
        for (int i=0; i<r.length; i++) {
            if (i==GAME_FRAME)
                continue;
            if (i==MENU_BUTTON)
                continue;
            if (r[i]==null)
                continue;
            if (r[i].isEmpty())
                continue;
            if (r[i].top<top)
                top = r[i].top;
            if (r[i].bottom>bottom)
                bottom = r[i].bottom;
        }

        corr = targetMax-bottom;
        if (top<0)
            corr_top = 0-top;
        else
            corr_top = 0;

        amp = bottom-screen_height;

        for (int i=0; i<r.length; i++) {
            if (i==MENU_BUTTON) // leave out menu button
                continue;
            if (r[i]==null)
                continue;
            if (r[i].isEmpty())
                continue;
            // When the controls are taller than the screen, a rect moves up by targetMax -
            // screen_height only if its new top stays below the old overall top. When they fit, a
            // negative top moves everything down by that amount (top -40 gives +40). Otherwise,
            // overflow at the bottom moves everything up by targetMax - screen_height.
            if (bottom-top>screen_height) {
                if (r[i].top-amp-corr>top)
                    r[i].offsetTo(r[i].left, r[i].top-amp-corr);
            }
            else {
                if (top<0)
                    r[i].offsetTo(r[i].left, r[i].top+corr_top);
                else if (bottom>screen_height)
                    r[i].offsetTo(r[i].left, r[i].top-amp-corr);
            }
        }
    }

    /**
     * The horizontal counterpart of reviseHeight: the bounds leave out the picture and menu, and
     * every shift amounts to targetMax - screen_width when moving left, or -left when the leftmost
     * edge is negative.
     */
    public static void reviseWidth(int screen_width, int targetMax, int maxf, Rect[] r) {
        int left, right;
        int amp, corr, corr_left;

        left = Integer.MAX_VALUE;
        right = 0;
        for (int i=0; i<r.length; i++) {
            if (i==GAME_FRAME)
                continue;
            if (i==MENU_BUTTON)
                continue;
            if (r[i]==null)
                continue;
            if (r[i].isEmpty())
                continue;
            if (r[i].left<left)
                left = r[i].left;
            if (r[i].right>right)
                right = r[i].right;
        }

        corr = targetMax-right;
        if (left<0)
            corr_left = 0-left;
        else
            corr_left = 0;

        amp = right-screen_width;

        for (int i=0; i<r.length; i++) {
            if (i==MENU_BUTTON) // leave out menu button
                continue;
            if (r[i]==null)
                continue;
            if (r[i].isEmpty())
                continue;
            if (right-left>screen_width) {
                if (r[i].left-amp-corr>left)
                    r[i].offsetTo(r[i].left-amp-corr, r[i].top);
            }
            else {
                if (left<0)
                    r[i].offsetTo(r[i].left+corr_left, r[i].top);
                else if (right>screen_width)
                    r[i].offsetTo(r[i].left-amp-corr, r[i].top);
            }
        }
    }

    /**
     * Returns a Rect at the origin, sized from the dp preset times density. Select/start and L/R
     * are three times wider than high. Slots with no case, such as A+B, the picture and Y+B, stay
     * empty.
     */
    public static Rect getItemDefaultSize(int item_id, int button_size, float density, int flags) {
        Rect r;
        int lr_button_size_dp = 112;
        int std_size_dp = 72;
        int st_button_size_dp = 56;
        int menu_size_dp = 40;
        int func_size_dp = 48;
        int dpad_size_dp = 0;
        int xy_size_dp;

        r = new Rect();

        // decide the size of each item
        if (!flagOn(flags, 8)) {
            // The starting values above apply where a case doesn't set them. With -100 every size
            // is 0 except the menu, which stays 40 dp. Case 2 keeps L/R at 112 dp, and the default
            // keeps A/B at 72 dp.
            switch (button_size) {
            case -100:
                dpad_size_dp = 0;
                lr_button_size_dp = 0;
                std_size_dp = 0;
                st_button_size_dp = 0;
                func_size_dp = 0;
                break;
            case -2:
                dpad_size_dp = 112; // dp
                lr_button_size_dp = 56;
                std_size_dp = 48;
                st_button_size_dp = 48;
                menu_size_dp = 24;
                func_size_dp = 24;
                break;
            case -1:
                dpad_size_dp = 144; // dp
                lr_button_size_dp = 80;
                std_size_dp = 64;
                menu_size_dp = 32;
                func_size_dp = 32;
                break;
            case 1:
                dpad_size_dp = 176; // dp
                lr_button_size_dp = 96;
                std_size_dp = 80;
                st_button_size_dp = 72;
                menu_size_dp = 48;
                break;
            case 2:
                dpad_size_dp = 208; // dp
                std_size_dp = 96;
                st_button_size_dp = 80;
                menu_size_dp = 64;
                func_size_dp = 64;
                break;
            default:
                dpad_size_dp = 160; // dp
                lr_button_size_dp = 88;
                st_button_size_dp = 64;
                func_size_dp = 40;
                break;
            }
            switch (item_id) {
            case DPAD_BUTTON:
                r.right = r.bottom = (int) (dpad_size_dp*density);
                break;
            case BUTTON_A:
            case BUTTON_B:
                r.right = r.bottom = (int) (std_size_dp*density);
                break;
            case START_BUTTON:
            case SELECT_BUTTON:
                r.right = (int) (st_button_size_dp*density);
                r.bottom = r.right/3;
                break;
            case BUTTON_L:
            case BUTTON_R:
                r.right = (int) (lr_button_size_dp*density);
                r.bottom = r.right/3;
                break;
            case MENU_BUTTON:
                r.right = r.bottom = (int) (menu_size_dp*density);
                break;
            case QUICK_SAVE_BUTTON:
            case QUICK_LOAD_BUTTON:
            case FAST_FORWARD_BUTTON:
                r.right = r.bottom = (int) (func_size_dp*density);
                break;
            case BUTTON_X:
            case BUTTON_Y:
                // Without bit 8 there are no X/Y buttons, so their default size is 0.
                r.right = 0;
                r.bottom = 0;
                break;
            default:
                // not used
                break;
            }
        }
        else {
            // With bit 8, X and Y get their own preset size. In case -100 the dpad stays at its
            // starting 0 and the menu at 40 dp.
            switch (button_size) {
            case -100:
                xy_size_dp = 0;
                lr_button_size_dp = 0;
                std_size_dp = 0;
                st_button_size_dp = 0;
                func_size_dp = 0;
                break;
            case -2:
                xy_size_dp = 40;
                dpad_size_dp = 112; // dp
                lr_button_size_dp = 56;
                std_size_dp = 48;
                st_button_size_dp = 48;
                menu_size_dp = 24;
                func_size_dp = 24;
                break;
            case -1:
                dpad_size_dp = 128; // dp
                xy_size_dp = 48;
                lr_button_size_dp = 80;
                std_size_dp = 56;
                menu_size_dp = 32;
                func_size_dp = 32;
                break;
            case 1:
                xy_size_dp = 64;
                dpad_size_dp = 160; // dp
                lr_button_size_dp = 96;
                st_button_size_dp = 72;
                menu_size_dp = 48;
                break;
            case 2:
                dpad_size_dp = 192; // dp
                xy_size_dp = 72;
                std_size_dp = 80;
                st_button_size_dp = 80;
                menu_size_dp = 64;
                func_size_dp = 64;
                break;
            default:
                xy_size_dp = 56;
                dpad_size_dp = 144; // dp
                lr_button_size_dp = 88;
                std_size_dp = 64;
                st_button_size_dp = 64;
                func_size_dp = 40;
                break;
            }
            switch (item_id) {
            case DPAD_BUTTON:
                r.right = r.bottom = (int) (dpad_size_dp*density);
                break;
            case BUTTON_A:
            case BUTTON_B:
                r.right = r.bottom = (int) (std_size_dp*density);
                break;
            case START_BUTTON:
            case SELECT_BUTTON:
                r.right = (int) (st_button_size_dp*density);
                r.bottom = r.right/3;
                break;
            case BUTTON_L:
            case BUTTON_R:
                r.right = (int) (lr_button_size_dp*density);
                r.bottom = r.right/3;
                break;
            case MENU_BUTTON:
                r.right = r.bottom = (int) (menu_size_dp*density);
                break;
            case QUICK_SAVE_BUTTON:
            case QUICK_LOAD_BUTTON:
            case FAST_FORWARD_BUTTON:
                r.right = r.bottom = (int) (func_size_dp*density);
                break;
            case BUTTON_X:
            case BUTTON_Y:
                r.right = r.bottom = (int) (xy_size_dp*density);
                break;
            default:
                // not used
                break;
            }
        }

        return r;
    }

    /**
     * Slot indices into the layout array, in the same order as buttonNames.
     */
    static final int DPAD_BUTTON = 0;
    static final int BUTTON_A = 1;
    static final int BUTTON_B = 2;
    static final int START_BUTTON = 3;
    static final int SELECT_BUTTON = 4;
    static final int BUTTON_L = 5;
    static final int BUTTON_R = 6;
    static final int BUTTON_AB = 7;
    static final int MENU_BUTTON = 8;
    static final int GAME_FRAME = 9;
    static final int QUICK_SAVE_BUTTON = 10;
    static final int QUICK_LOAD_BUTTON = 11;
    static final int FAST_FORWARD_BUTTON = 12;
    static final int BUTTON_X = 13;
    static final int BUTTON_Y = 14;
    static final int BUTTON_YB = 15;

    /**
     * True when any bit of mask f is set in flags, e.g. flagOn(12, 8) is true.
     */
    public static boolean flagOn(int flags, int f) {
        return (flags&f)!=0;
    }
}
