/*
 * Keeps an in-memory list of cheat codes for one save file, stores it as XML in a file derived
 * from the save path, and passes it to the GBA engine. loadCheatFile parses each item element
 * through addCheat, so invalid codes and anything past 256 entries are dropped, and can then apply
 * the list. saveCheats writes the list back, or deletes the file when the list is empty. A cheat
 * may span several lines: getStringLine splits them, and each non-empty line is validated and sent
 * to the engine on its own.
 */
package com.dormevex.common;

import android.util.Xml;

import com.dormevex.engine.GbaEngine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class EmuCheat {

  public class CheatCode {
    public String name = null;
    public String code = null;
    public boolean enabled = true;

    @Override
    public String toString() {
      // A cheat without a code prints as empty; a named one shows the name above the code.
      if (code == null) {
        return "";
      } else if (name == null) {
        return code;
      } else {
        return (name + "\n" + code);
      }
    }
  }


  private List<CheatCode> cheats = new ArrayList<CheatCode>();
  private File cheatFile = null;


  /**
   * Parsed entries are appended to the current list; only clearCheats empties it.
   */
  public final void loadCheatFile(String saveFilePath, boolean applyToEngine) {
    cheatFile = new File(SaveFileName.getCheatFilePath(saveFilePath));
    readCheatFile();
    if (applyToEngine) {
      applyCheats();
    }
  }


  public final void clearCheats(boolean applyToEngine) {
    cheats.clear();
    if (applyToEngine) {
      applyCheats();
    }
    // Clearing the file reference makes saveCheats return without writing until a file is loaded
    // again.
    cheatFile = null;
  }


  /**
   * Rejects null or invalid codes and any addition once 256 are stored; the code is stored
   * upper-cased, and a null name stays null.
   */
  public final boolean addCheat(String name, String code, boolean enabled) {
    if (code == null || !isValidCheatCode(code)) {
      return false;
    }
    if (cheats.size() >= 256) {
      return false;
    }
    CheatCode cheat = new CheatCode();
    if (name != null) {
      cheat.name = name;
    }
    cheat.code = code.toUpperCase();
    cheat.enabled = enabled;
    cheats.add(cheat);
    return true;
  }


  public final int getCheatCount() {
    return cheats.size();
  }


  /**
   * An index at or past the end gives null; a negative index is passed to the list unchecked.
   */
  public final CheatCode getCheat(int idx) {
    if (idx >= cheats.size()) {
      return null;
    }
    return cheats.get(idx);
  }


  public final void removeCheat(int idx) {
    if (idx < cheats.size()) {
      cheats.remove(idx);
    }
  }


  public final void saveCheats() {
    if (cheatFile == null) return;
    try {
      // An empty list deletes the file instead of writing an empty document.
      if (cheats.isEmpty()) {
        cheatFile.delete();
      } else {
        BufferedOutputStream out = null;
        // Written beside the file first, so a failed write leaves the old cheats in place.
        File written = new File(cheatFile.getPath() + ".tmp");
        try {
          out = new BufferedOutputStream(new FileOutputStream(written));
          XmlSerializer xml = Xml.newSerializer();
          xml.setOutput(out, "UTF-8");
          xml.startDocument(null, null);
          xml.startTag(null, "cheats");
          for (int i=0; i<cheats.size(); i++) {
            CheatCode cheat = cheats.get(i);
            xml.startTag(null, "item");
            // The disabled attribute is written only for disabled cheats, and the name only when
            // it is non-empty, so a missing name reads back as null.
            if (!cheat.enabled) xml.attribute(null, "disabled", "true");
            xml.attribute(null, "code", cheat.code);
            if (cheat.name != null && cheat.name.length() != 0) {
              xml.attribute(null, "name", cheat.name);
            }
            xml.endTag(null, "item");
          }
          xml.endTag(null, "cheats");
          xml.endDocument();
          out.close();
          written.renameTo(cheatFile);
        } catch (Exception e) {
          written.delete();
        } finally {
          try { out.close(); } catch (Exception ie) {}
        }
      }
    } catch (Exception e) {}
  }


  private void readCheatFile() {
    if (cheatFile == null) return;
    try {
      if (cheatFile.exists()) {
        BufferedInputStream in = null;
        try {
          in = new BufferedInputStream(new FileInputStream(cheatFile));
          XmlPullParser xml = Xml.newPullParser();
          xml.setInput(in, "UTF-8");
          int event = xml.getEventType();
          while (event != XmlPullParser.END_DOCUMENT) {
            // Only item start tags are used and all other markup is skipped; a parse error ends
            // reading but keeps the cheats already added.
            if (event == XmlPullParser.START_TAG && xml.getName().equals("item")) {
              String code = xml.getAttributeValue(null, "code");
              String name = xml.getAttributeValue(null, "name");
              boolean enabled = true;
              String strEnable = xml.getAttributeValue(null, "disabled");
              // Only the exact value "true" disables a cheat.
              if (strEnable != null && strEnable.equals("true")) {
                enabled = false;
              }
              addCheat(name, code, enabled);
            }
            event = xml.next();
          }
        } catch (Exception e) {
        } finally {
          try { in.close(); } catch (Exception ie) {}
        }
      }
    } catch (Exception e) {}
  }


  /**
   * Clears the engine's list, then sends each non-empty line of every enabled cheat, in list
   * order.
   */
  private void applyCheats() {
    GbaEngine.clearCheatCode();
    for (int i=0; i<cheats.size(); i++) {
      CheatCode cheat = cheats.get(i);
      if (!cheat.enabled) continue;
      int num = 0;
      while (true) {
        String line = getStringLine(cheat.code, num);
        if (line == null) break;
        if (line.length() != 0) {
          GbaEngine.addCheatCode(line);
        }
        num++;
      }
    }
  }


  /**
   * Empty lines are skipped, so a string made only of newlines, or a null string, counts as valid.
   */
  public static boolean isValidCheatCode(String str) {
    int num = 0;
    while (true) {
      String line = getStringLine(str, num);
      if (line == null) {
        break;
      }
      if (line.length() != 0 && !GbaEngine.isValidCheatCode(line)) {
        return false;
      }
      num++;
    }
    return true;
  }

  public static String getStringLine(String src, int line) {
    int cnt = 0;
    while (src != null) {
      int idx = src.indexOf("\n");
      if (cnt == line) {
        String dst = (idx != -1) ? src.substring(0, idx) : src;
        return dst.replace("\r", "");
      }
      if (idx == -1) {
        return null;
      }
      src = src.substring(idx + 1);
      cnt++;
    }
    return null;
  }
}
