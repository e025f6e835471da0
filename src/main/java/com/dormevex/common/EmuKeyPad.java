/*
 * Turns key events from configured gamepads and MOGA controllers into one button bitmask that the
 * emulator polls through getKeyState(). Each event goes to findInfo(), which matches the sending
 * device against the enabled GamePadDevice entries from loadPreferences() and keeps a record per
 * device ID in one of two static lists. handleButton() then either posts a command message to the
 * Handler or sets and clears bits in pressedMask and turboMask. getKeyState() merges those masks
 * and blinks held turbo bits by flipping turboPhase on each call. No key is handled until
 * loadPreferences() has set devices, because findInfo() returns null while it is null.
 */
package com.dormevex.common;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;

import java.util.ArrayList;

/**
 * Maps key events from configured gamepads and from MOGA callbacks onto one button bitmask that
 * the emulator reads with getKeyState().
 */
public class EmuKeyPad implements MogaHelper.Callback {
  /**
   * Per-device record: device stays null until findInfo() links a configuration, and mode picks
   * which mask handleButton() uses; findInfo() sets mode 1 whenever it links a device.
   */
  static class GamePadInfo {
    int deviceId;
    int mode;
    GamePadDevice device;

    private GamePadInfo() {
      this.deviceId = -1;
      this.mode = 0;
      this.device = null;
    }
  }

  /**
   * Static, so per-device bindings outlive any single EmuKeyPad; the constructor and loadPreferences()
   * clear them.
   */
  private static ArrayList<GamePadInfo> infos;
  /**
   * Kept apart from infos so a MOGA callback and a regular key event with the same device ID get
   * separate records.
   */
  private static ArrayList<GamePadInfo> mogaInfos;

  static {
    infos = new ArrayList<GamePadInfo>();
    mogaInfos = new ArrayList<GamePadInfo>();
  }

  private GamePadDevice[] devices;
  private Handler handler;
  private boolean menuSent;
  private int pressedMask;
  private MogaHelper mogaHelper;
  /**
   * Flipped on every getKeyState() call, so a held turbo bit is on for one poll and off for the
   * next.
   */
  private boolean turboPhase;
  private int turboMask;
  /**
   * Set from outside through setExternalMask(); its bits make matching held bits blink but never
   * press a button on their own.
   */
  private int externalMask;

  // A held turbo bit is alternately set and cleared on each poll.
  private final int applyMask(final int turboMask, int mask, final int bit) {
    if (((turboMask & bit) != 0x0) && (mask & bit) != 0x0) {
      if (this.turboPhase) {
        mask |= bit;
      }
      else {
        mask &= ~bit;
      }
    }
    return mask;
  }

  public EmuKeyPad(final Context context, final Handler handler) {
    this.devices = null;
    this.handler = null;
    this.menuSent = false;
    this.pressedMask = 0;
    this.mogaHelper = new MogaHelper();
    this.turboPhase = false;
    this.turboMask = 0;
    this.externalMask = 0;
    this.handler = handler;
    EmuKeyPad.infos.clear();
    EmuKeyPad.mogaInfos.clear();
    this.mogaHelper.start(context, this);
  }

  public final int getKeyState() {
    int mask = this.pressedMask;
    final int turboMask = this.turboMask | this.externalMask;
    // The first press after construction or loadPreferences() sends message 0xc8 once; menuSent stops
    // repeats until loadPreferences().
    if (!this.menuSent && this.pressedMask != 0) {
      this.handler.sendEmptyMessage(0xc8);
      this.menuSent = true;
    }
    // Only bits 1 and 2 go through the turbo step; the calls with bit 0 return mask unchanged, so
    // other held turbo bits stay on. Example: pressedMask 3 and turboMask 1 give 2 on a poll where
    // turboPhase is false and 3 on the next.
    mask = this.applyMask(turboMask, this.applyMask(turboMask, this.applyMask(turboMask, this.applyMask(turboMask, mask, 1), 2), 0), 0);
    this.turboPhase = !this.turboPhase;
    return mask;
  }

  public final void loadPreferences(final Context context) {
    final GamePadDevice[] oldDevices = this.devices;
    this.devices = GamePadDevice.loadPreferences(context);
    // Drops every device link, so the next event from a known device ID relinks it in findInfo()
    // against the new configuration.
    int i = 0;
    while (i < EmuKeyPad.infos.size()) {
      EmuKeyPad.infos.get(i).device = null;
      ++i;
    }
    int j = 0;
    while (j < EmuKeyPad.mogaInfos.size()) {
      EmuKeyPad.mogaInfos.get(j).device = null;
      ++j;
    }
    // Records are kept only when both arrays exist, have the same length and match pairwise by
    // isSameAs(); any other case, including the first load, clears both lists.
    boolean changed = true;
    if (this.devices != null && oldDevices != null && oldDevices.length == this.devices.length) {
      changed = false;
      for (int k = 0; k < oldDevices.length; ++k) {
        if (!oldDevices[k].isSameAs(this.devices[k])) {
          changed = true;
          break;
        }
      }
    }
    if (changed) {
      EmuKeyPad.infos.clear();
      EmuKeyPad.mogaInfos.clear();
    }
    // Clears held and turbo state so no button stays stuck across a configuration change, and
    // rearms the one-time message in getKeyState().
    this.pressedMask = 0;
    this.turboMask = 0;
    this.externalMask = 0;
    this.turboPhase = false;
    this.menuSent = false;
  }

  /**
   * Same clearing as loadPreferences(), but devices, records and menuSent stay, so the one-time
   * message is not sent again.
   */
  public final void reset() {
    this.pressedMask = 0;
    this.turboMask = 0;
    this.externalMask = 0;
    this.turboPhase = false;
  }

  public static void uninit() {
  }

  public final void setScreenMode(final int mode) {
  }

  public final void onResume() {
    this.mogaHelper.resume();
  }

  public final void onPause() {
    this.mogaHelper.pause();
  }

  public final void release() {
    this.mogaHelper.stop();
  }

  public final boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
    final int deviceId = keyEvent.getDeviceId();
    final GamePadInfo info = this.findInfo(deviceId, GamePadDevice.getInputDeviceName(deviceId), GamePadDevice.getInputDeviceDescriptor(deviceId), false);
    return info != null && this.handleButton(info, keyCode, false);
  }

  public final boolean onKeyUp(final int keyCode, final KeyEvent keyEvent) {
    final int deviceId = keyEvent.getDeviceId();
    final GamePadInfo info = this.findInfo(deviceId, GamePadDevice.getInputDeviceName(deviceId), GamePadDevice.getInputDeviceDescriptor(deviceId), false);
    return info != null && this.handleButton(info, keyCode, true);
  }

  public final void setExternalMask(final int externalMask) {
    this.externalMask = externalMask;
  }

  /**
   * Uses the first button whose code equals keyCode. A button named after one of the five commands
   * posts its message on key down only, and its key up is still consumed; any other button uses
   * defaultCode when mode is 2, else mask.
   */
  private boolean handleButton(final GamePadInfo info, final int keyCode, final boolean isUp) {
    if (info.device == null) {
      return false;
    }
    for (int i = 0; i < info.device.getButtons().size(); ++i) {
      final GamePadDevice.Button button = info.device.getButtons().get(i);
      if (button.code == keyCode) {
        final String[] commandNames = {
            "Menu", "ScreenShot", "QuickSave", "QuickLoad", "FastForward"
        };
        final int[] commandMessages = {
            104, 100, 101, 102, 103
        };
        for (int j = 0; j < 5; ++j) {
          if (button.name.equals(commandNames[j])) {
            if (!isUp) {
              this.handler.sendEmptyMessage(commandMessages[j]);
            }
            return true;
          }
        }
        final int mask = (info.mode == 2) ? button.defaultCode : button.mask;
        if (isUp) {
          // Release clears the bits even if another held button shares them, and turbo bits are
          // cleared only by a button that is itself turbo.
          this.pressedMask &= ~mask;
          if (button.turbo) {
            this.turboMask &= ~mask;
          }
        }
        else {
          this.pressedMask |= mask;
          if (button.turbo) {
            this.turboMask |= mask;
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Looks for an enabled device of the same kind, first by descriptor, then by name against
   * getDevice(); an empty descriptor or name skips that step. Returns null when nothing matches,
   * otherwise the record for deviceId, created on first sight.
   */
  private GamePadInfo findInfo(final int deviceId, final String name, final String descriptor, final boolean isMoga) {
    if (this.devices == null) {
      return null;
    }
    final ArrayList<GamePadInfo> list = isMoga ? EmuKeyPad.mogaInfos : EmuKeyPad.infos;
    GamePadDevice device = null;
    if (!descriptor.isEmpty()) {
      int i = 0;
      while (i < this.devices.length) {
        if (this.devices[i].isEnabled() && this.devices[i].isMoga() == isMoga && descriptor.equals(this.devices[i].getDescriptor())) {
          device = this.devices[i];
          break;
        }
        ++i;
      }
    }
    if (device == null && !name.isEmpty()) {
      for (int j = 0; j < this.devices.length; ++j) {
        if (this.devices[j].isEnabled() && this.devices[j].isMoga() == isMoga && name.equals(this.devices[j].getDevice())) {
          device = this.devices[j];
          break;
        }
      }
    }
    if (device == null) {
      return null;
    }
    for (int k = 0; k < list.size(); ++k) {
      final GamePadInfo info = list.get(k);
      if (info.deviceId == deviceId) {
        // Fills in a device link that loadPreferences() cleared while keeping the entry; a link that is
        // already set is not replaced.
        if (info.device == null) {
          info.device = device;
          info.mode = 1;
        }
        return info;
      }
    }
    final GamePadInfo element = new GamePadInfo();
    element.deviceId = deviceId;
    element.device = device;
    element.mode = 1;
    list.add(element);
    return element;
  }

  @Override
  public final void onMogaKeyDown(final int deviceId, final String name, final int keyCode) {
    // MOGA callbacks carry no descriptor, so these devices match by name only.
    final GamePadInfo info = this.findInfo(deviceId, name, "", true);
    if (info != null) {
      this.handleButton(info, keyCode, false);
    }
  }

  @Override
  public final void onMogaKeyUp(final int deviceId, final String name, final int keyCode) {
    final GamePadInfo info = this.findInfo(deviceId, name, "", true);
    if (info != null) {
      this.handleButton(info, keyCode, true);
    }
  }
}
