/*
 * Holds the screen rectangles of the on-screen controls and the game frame for the current view
 * size, and keeps them in step with preferences and saved layouts. updateLayout() records the view
 * and engine bitmap sizes, rereads preferences, builds rects through layoutControls() and then
 * hands them to the saved layout for the current orientation in load(). checkSizeChanged() tells
 * the caller when that must run again. Editing goes through resetItem(), the two adjust methods
 * and setBasePadSize(), and save() writes the rects and pad size back. The A+B and hidden-B rects
 * are derived from the A, B and Y rects by getCustomABYB().
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;

import com.fire.gba.red.poke.monster.gameboy.emulator.R;
import com.dormevex.engine.EmuEngine;

public class EmuLayout extends DefaultLayout
{
  /**
   * Flag word passed on to the DefaultLayout helpers; the constructor also splits three booleans
   * out of it.
   */
  private int flags = 0;
  /**
   * One slot per control index, 16 in all; slots start out null, and load() skips any that still
   * are.
   */
  private Rect[] rects;
  /**
   * Display density factor; the trim and default item sizes scale with it.
   */
  private float scale;
  /**
   * View size from the last updateLayout(); zero before it and after setDensity(), so
   * isLandscape() reports portrait until a layout runs.
   */
  private int width;
  private int height;
  private boolean menuAnchoredToEdge;
  /**
   * Engine bitmap size at the last layout, compared in checkSizeChanged().
   */
  private int bitmapWidth;
  private int bitmapHeight;
  /**
   * Trim margin in pixels, 8 times scale; 8 until setDensity() runs.
   */
  private int trimAmount;
  private boolean abEnabled;
  private int landscapePadSize;
  private int portraitPadSize;
  private boolean vpadEnabled;
  private boolean ybEnabled;
  private boolean quickSaveEnabled;
  private boolean quickLoadEnabled;
  private boolean fastForwardEnabled;
  /**
   * Frame size preference; -1 is the default written by setDefaultPreferences().
   */
  private float screenScale;
  private int screenAspectRatio;
  private boolean hasLR;
  private boolean hasXY;
  private boolean unusedFlag;

  public EmuLayout(Context context, int flags) {
    this.scale = 1.0f;
    this.width = 0;
    this.height = 0;
    this.menuAnchoredToEdge = false;
    this.bitmapWidth = 0;
    this.bitmapHeight = 0;
    this.trimAmount = 8;
    this.abEnabled = true;
    this.landscapePadSize = 0;
    this.portraitPadSize = 0;
    this.vpadEnabled = true;
    this.ybEnabled = true;
    this.quickSaveEnabled = true;
    this.quickLoadEnabled = true;
    this.fastForwardEnabled = true;
    this.screenScale = -1.0f;
    this.screenAspectRatio = 0;
    this.hasLR = false;
    this.hasXY = false;
    this.unusedFlag = false;
    // Preferences are read here and again on every updateLayout(), so a changed setting takes
    // effect on the next layout.
    this.readPreferences(context);
    this.rects = new Rect[16];
    // Bits 2, 4 and 8 of the flag word are split out below.
    this.flags = flags;
    this.hasLR = flagOn(this.flags, 4);
    this.menuAnchoredToEdge = flagOn(this.flags, 2);
    this.hasXY = flagOn(this.flags, 8);
  }

  public final float getScale() {
    return this.scale;
  }

  public final int getWidth() {
    return this.width;
  }

  public final int getHeight() {
    return this.height;
  }

  public final boolean hasLRButtons() {
    return this.hasLR;
  }

  public final boolean hasXYButtons() {
    return this.hasXY;
  }

  public final boolean isComboABVisible() {
    return this.abEnabled;
  }

  public final int getTrim() {
    return this.trimAmount;
  }

  public final int getBasePadSize() {
    if (this.isLandscape()) {
      return this.landscapePadSize;
    }
    return this.portraitPadSize;
  }

  public final boolean anchorsMenuToEdge() {
    return this.menuAnchoredToEdge;
  }

  /**
   * A square view counts as portrait.
   */
  public final boolean isLandscape() {
    return this.width > this.height;
  }

  public final boolean isPadVisible() {
    return this.vpadEnabled;
  }

  public final boolean isQuickSaveVisible() {
    return this.quickSaveEnabled;
  }

  public final boolean isQuickLoadVisible() {
    return this.quickLoadEnabled;
  }

  public final boolean isFastForwardVisible() {
    return this.fastForwardEnabled;
  }

  public final void setVpadEnabled(final boolean vpadEnabled) {
    this.vpadEnabled = vpadEnabled;
  }

  public final void setQuickSaveEnabled(final boolean quickSaveEnabled) {
    this.quickSaveEnabled = quickSaveEnabled;
  }

  public final void setQuickLoadEnabled(final boolean quickLoadEnabled) {
    this.quickLoadEnabled = quickLoadEnabled;
  }

  public final void setFastForwardEnabled(final boolean fastForwardEnabled) {
    this.fastForwardEnabled = fastForwardEnabled;
  }

  /**
   * Unlike isControlEnabled(BUTTON_YB), this ignores vpadEnabled.
   */
  public final boolean isHiddenBVisible() {
    return this.ybEnabled && this.hasXY;
  }

  public final Rect getRect(final int index) {
    // Indexes past the end give null; a negative index throws ArrayIndexOutOfBoundsException.
    if (index >= this.rects.length) {
      return null;
    }
    return this.rects[index];
  }

  /**
   * The menu button and the game frame are always shown. The A+B button also needs A/B enabled, and
   * the hidden B button also needs the X/Y layout and Y/B enabled.
   */
  public final boolean isControlEnabled(final int item) {
    switch (item) {
      case DPAD_BUTTON:
      case BUTTON_A:
      case BUTTON_B:
      case START_BUTTON:
      case SELECT_BUTTON:
      case BUTTON_L:
      case BUTTON_R:
      case BUTTON_X:
      case BUTTON_Y: {
        return this.vpadEnabled;
      }
      case BUTTON_AB: {
        return this.vpadEnabled && this.abEnabled;
      }
      case MENU_BUTTON:
      case GAME_FRAME: {
        return true;
      }
      // Quick save, quick load and fast forward follow their own switches and do not depend on
      // vpadEnabled.
      case QUICK_SAVE_BUTTON: {
        return this.quickSaveEnabled;
      }
      case QUICK_LOAD_BUTTON: {
        return this.quickLoadEnabled;
      }
      case FAST_FORWARD_BUTTON: {
        return this.fastForwardEnabled;
      }
      case BUTTON_YB: {
        return this.vpadEnabled && this.hasXY && this.ybEnabled;
      }
      default: {
        return false;
      }
    }
  }

  public final void setDensity(final float scale) {
    this.scale = scale;
    // Example: a scale of 1.5 gives a trim of 12 pixels; the cast truncates, so 1.3 gives 10.
    this.trimAmount = (int)(8.0f * this.scale);
    // Zeroing the size makes checkSizeChanged true on the next check, so updateLayout() runs again.
    this.height = 0;
    this.width = 0;
    this.bitmapWidth = EmuEngine.getBitmapWidth(0);
    this.bitmapHeight = EmuEngine.getBitmapHeight(0);
  }

  /**
   * Writes each default only when its key is absent, so user choices survive; the int and float
   * values are stored as strings by EmuPreferences.
   */
  public static void setDefaultPreferences(final Context context) {
    EmuPreferences.setDefBoolean(context, R.string.pref_key_input_vpad_enable_ab, true);
    EmuPreferences.setDefInt(context, R.string.pref_key_input_vpad_size_landscape, 0);
    EmuPreferences.setDefInt(context, R.string.pref_key_input_vpad_size_portrait, 0);
    EmuPreferences.setDefFloat(context, R.string.pref_key_graphics_frame_size, -1.0f);
    EmuPreferences.setDefInt(context, R.string.pref_key_graphics_aspect_ratio, 0);
    EmuPreferences.setDefBoolean(context, R.string.pref_key_input_vpad_enable_yb, true);
  }

  private void readPreferences(final Context context) {
    this.abEnabled = EmuPreferences.getBoolean(context, R.string.pref_key_input_vpad_enable_ab, true);
    this.landscapePadSize = EmuPreferences.getInt(context, R.string.pref_key_input_vpad_size_landscape, 0);
    this.portraitPadSize = EmuPreferences.getInt(context, R.string.pref_key_input_vpad_size_portrait, 0);
    this.screenScale = EmuPreferences.getFloat(context, R.string.pref_key_graphics_frame_size, -1.0f);
    this.screenAspectRatio = EmuPreferences.getInt(context, R.string.pref_key_graphics_aspect_ratio, 0);
    this.ybEnabled = EmuPreferences.getBoolean(context, R.string.pref_key_input_vpad_enable_yb, true);
  }

  /**
   * True when the engine bitmap or the view differs in size from the recorded one; the caller then
   * lays out again.
   */
  public final boolean checkSizeChanged(final View view) {
    return this.bitmapWidth != EmuEngine.getBitmapWidth(0) || this.bitmapHeight != EmuEngine.getBitmapHeight(0) || view.getWidth() != this.width || view.getHeight() != this.height;
  }

  private void layoutRects(final Rect[] rects) {
    // Pad size follows the orientation implied by the current width and height.
    layoutControls(rects, this.width, this.height, this.scale, this.screenScale, this.screenAspectRatio, (this.isLandscape() ? this.landscapePadSize : this.portraitPadSize), this.flags);
  }

  /**
   * Width and height are stored first because isLandscape(), and with it the pad size and the
   * saved layout chosen, depends on them; load() comes after layoutRects() so it works on freshly
   * built rects.
   */
  public final void updateLayout(final Context context, final int width, final int height) {
    this.width = width;
    this.height = height;
    this.bitmapWidth = EmuEngine.getBitmapWidth(0);
    this.bitmapHeight = EmuEngine.getBitmapHeight(0);
    this.readPreferences(context);
    this.layoutRects(this.rects);
    this.load(context);
  }

  public static void uninit() {
  }

  /**
   * Changes the pad size of the current orientation only, turns the pad and the three extra
   * buttons back on, and rebuilds the rects through layoutControls().
   */
  public final void setBasePadSize(final Context context, final int padSize) {
    if (this.isLandscape()) {
      this.landscapePadSize = padSize;
    }
    else {
      this.portraitPadSize = padSize;
    }
    this.quickSaveEnabled = (this.vpadEnabled = true);
    this.fastForwardEnabled = (this.quickLoadEnabled = true);
    this.layoutRects(this.rects);
  }

  public final void adjustAbGroup() {
    // The A+B rect is derived from the A and B rects, so it must be rebuilt whenever either one moves.
    getCustomABYB(this.rects[BUTTON_A], this.rects[BUTTON_B], this.rects[BUTTON_AB]);
    trim(this.rects[BUTTON_AB], this.trimAmount, BUTTON_AB);
  }

  public final void adjustYbGroup() {
    // The hidden B rect is derived from the Y and B rects.
    getCustomABYB(this.rects[BUTTON_Y], this.rects[BUTTON_B], this.rects[BUTTON_YB]);
    trim(this.rects[BUTTON_YB], this.trimAmount, BUTTON_YB);
  }

  public final void resetItem(final int item, final int baseSize) {
    final Rect itemDefaultSize = getItemDefaultSize(item, baseSize, this.scale, this.flags);
    if (item == MENU_BUTTON) {
      // The menu button is pinned to the top-right corner with its default size.
      this.rects[item].left = this.width - itemDefaultSize.width();
      this.rects[item].top = 0;
      this.rects[item].right = this.width;
      this.rects[item].bottom = itemDefaultSize.height();
    }
    else {
      // Keeps the item's top-left corner, applies the default size and then trims it.
      final Rect rect = this.rects[item];
      rect.right = rect.left + itemDefaultSize.width();
      rect.bottom = rect.top + itemDefaultSize.height();
      trim(this.rects[item], this.trimAmount, item);
    }
    // B feeds both groups, so resetting it rebuilds A+B and the hidden B.
    if (item == BUTTON_A || item == BUTTON_B) {
      this.adjustAbGroup();
    }
    if (item == BUTTON_Y || item == BUTTON_B) {
      this.adjustYbGroup();
    }
  }

  public final void save(final Context context) {
    final LayoutPreferences.LayoutSettings layoutSettings = new LayoutPreferences.LayoutSettings();
    // The current width and height go with the rects so load() can rescale them through
    // reviseWidth() and reviseHeight() when the view size later differs.
    layoutSettings.width = this.width;
    layoutSettings.height = this.height;
    layoutSettings.basePadSize = this.getBasePadSize();
    layoutSettings.screenScale = this.screenScale;
    layoutSettings.screenAspectRatio = this.screenAspectRatio;
    layoutSettings.vpadEnabled = this.vpadEnabled;
    layoutSettings.quickSaveEnabled = this.quickSaveEnabled;
    layoutSettings.quickLoadEnabled = this.quickLoadEnabled;
    layoutSettings.fastForwardEnabled = this.fastForwardEnabled;
    layoutSettings.regions = this.rects;
    LayoutPreferences.save(context, this.isLandscape(), layoutSettings);
    final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // The pad size is also written as a string under the orientation's pad-size key, the form
    // EmuPreferences.getInt() parses in readPreferences(), so the next updateLayout() reads it
    // back.
    if (this.isLandscape()) {
      defaultSharedPreferences.edit().putString(context.getString(R.string.pref_key_input_vpad_size_landscape), "" + this.landscapePadSize).commit();
    }
    else {
      defaultSharedPreferences.edit().putString(context.getString(R.string.pref_key_input_vpad_size_portrait), "" + this.portraitPadSize).commit();
    }
  }

  private void load(final Context context) {
    final LayoutPreferences.LayoutSettings layoutSettings = new LayoutPreferences.LayoutSettings();
    // LayoutPreferences.load() receives this.rects itself, so it works directly on the live rects.
    layoutSettings.regions = this.rects;
    LayoutPreferences.load(context, this.isLandscape(), layoutSettings);
    // The visibility switches come from the saved layout and replace the values set earlier.
    this.vpadEnabled = layoutSettings.vpadEnabled;
    this.quickSaveEnabled = layoutSettings.quickSaveEnabled;
    this.quickLoadEnabled = layoutSettings.quickLoadEnabled;
    this.fastForwardEnabled = layoutSettings.fastForwardEnabled;
    final Rect gameFrameSize = getGameFrameSize(this.width, this.height, this.screenScale, this.screenAspectRatio, this.flags);
    // The game frame keeps its saved center but takes the size of the current one; integer halving
    // can shrink an odd width by 1 pixel.
    final int centerX = (this.rects[GAME_FRAME].left + this.rects[GAME_FRAME].right) / 2;
    this.rects[GAME_FRAME].left = centerX - gameFrameSize.width() / 2;
    this.rects[GAME_FRAME].right = centerX + gameFrameSize.width() / 2;
    final int centerY = (this.rects[GAME_FRAME].top + this.rects[GAME_FRAME].bottom) / 2;
    this.rects[GAME_FRAME].top = centerY - gameFrameSize.height() / 2;
    this.rects[GAME_FRAME].bottom = centerY + gameFrameSize.height() / 2;
    // A+B and hidden B are rebuilt from the loaded A, B and Y rects.
    getCustomABYB(this.rects[BUTTON_A], this.rects[BUTTON_B], this.rects[BUTTON_AB]);
    getCustomABYB(this.rects[BUTTON_Y], this.rects[BUTTON_B], this.rects[BUTTON_YB]);
    final Rect rect = this.rects[MENU_BUTTON];
    final int width = rect.width();
    final int height = rect.height();
    // Re-pins the menu button to the top-right corner of the current width.
    rect.left = this.width - width;
    rect.right = rect.left + width;
    rect.top = 0;
    rect.bottom = rect.top + height;
    // Comparing the saved width and height with the current ones lets these helpers rescale rects
    // that were saved for a different view size.
    reviseWidth(this.width, layoutSettings.width, this.trimAmount, this.rects);
    reviseHeight(this.height, layoutSettings.height, this.trimAmount, this.rects);
    // Each existing rect is trimmed and then passed to reviseRect() against the current view size.
    for (int i = 0; i < this.rects.length; ++i) {
      if (this.rects[i] != null) {
        trim(this.rects[i], this.trimAmount, i);
        reviseRect(this.width, this.height, this.rects[i]);
      }
    }
  }
}
