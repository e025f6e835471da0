/*
 * Checks three parts of the ROM list using files written under the app's cache folder. It tests
 * how RomInfo loads paths, drops duplicates and sorts. It tests how SaveFileName builds save,
 * state, cheat and auto-save paths, either beside the ROM or under a redirect folder. It tests
 * which files and folders SearchRomRunnable skips. SaveFileName's redirect setting is shared
 * static state: the first two tests switch it off first, and tearDown switches it back on after
 * each test.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the ROM list rests on: RomInfo's order and duplicates, save file paths, the search's skips. */
@RunWith(RobolectricTestRunner.class)
public class RomListRulesTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every fixture lives under this folder, so the search test can scan all of them as one tree.
     */
    final File root = new File(app.getCacheDir(), "rules");

    @After
    public void tearDown() {
        // Redirect on is restored after every test, so a test that turned it off does not leave
        // save paths beside the ROMs for the next test.
        SaveFileName.setRedirectDir(app, true);
    }

    /**
     * Writes a zero-filled file of the given size, creating its folders, and returns the canonical
     * path so it can be compared with the paths the list and the search report.
     */
    String file(String name, int size) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f.getCanonicalPath();
    }

    /**
     * Turns each item into "folder:baseName" in list order; the regex keeps the last folder of a
     * directory ending in a slash, so ".../rules/a/" with "Kilo" gives "a:Kilo".
     */
    static ArrayList<String> order(RomInfo info) {
        ArrayList<String> out = new ArrayList<String>();
        for (int i = 0; i < info.getSize(); i++) out.add(info.getItem(i).directory.replaceAll(".*/(\\w+)/$", "$1") + ":" + info.getItem(i).baseName);
        return out;
    }

    @Test
    public void romInfoSortsAndDropsDuplicates() throws Exception {
        // With redirect off, save files sit beside the ROM, so the empty a/Kilo.jga created below
        // makes a/Kilo.gba the one ROM with an auto-save; the played sort relies on this.
        SaveFileName.setRedirectDir(app, false);
        // Two 30-byte Kilo.gba files in different folders, a 20-byte Kilo.zip and a 10-byte
        // echo.gba.
        ArrayList<String> paths = new ArrayList<String>(Arrays.asList(
                file("b/Kilo.gba", 30), file("a/Kilo.gba", 30), file("c/Kilo.zip", 20), file("a/echo.gba", 10)));
        new File(root, "a/Kilo.jga").createNewFile();
        RomInfo info = new RomInfo();
        info.loadItems(paths, false);
        // Without duplicate removal, all four paths stay.
        assertEquals(4, info.getSize());
        info = new RomInfo();
        // Same name and size: one is dropped; another size stays.
        info.loadItems(paths, true);
        info.sortItems(RomInfo.IDX_NAME, false);
        // Of the two 30-byte Kilo files, b (first in the list) is kept; the name sort ignores
        // case, because a case-sensitive order would put "Kilo" before "echo".
        assertEquals(Arrays.asList("a:echo", "b:Kilo", "c:Kilo"), order(info));
        info.sortItems(RomInfo.IDX_NAME, true);
        // The true flag reverses the order, so the smallest name comes last.
        assertEquals("a:echo", order(info).get(2));
        info.sortItems(RomInfo.IDX_DIR, false);
        assertEquals(Arrays.asList("a:echo", "b:Kilo", "c:Kilo"), order(info));
        info.sortItems(RomInfo.IDX_SIZE, true);
        // With true, sizes run 30, 20, 10, so echo moves to the end.
        assertEquals(Arrays.asList("b:Kilo", "c:Kilo", "a:echo"), order(info));
        // A new list without duplicate removal, so the played a/Kilo.gba is back.
        info = new RomInfo();
        info.loadItems(paths, false);
        // Last played first; never played after.
        info.sortItems(RomInfo.IDX_PLAYED, false);
        assertEquals("a:Kilo", order(info).get(0));
        // The true flag moves the played ROM from first to last.
        info.sortItems(RomInfo.IDX_PLAYED, true);
        assertEquals("a:Kilo", order(info).get(3));
    }

    @Test
    public void saveFilePathsWithAndWithoutRedirect() {
        SaveFileName.setRedirectDir(app, false);
        // With redirect off, each path keeps the ROM's folder and base name and only swaps the
        // extension, a .zip as well as a .gba; state files carry the slot number.
        assertEquals("/x/Game.sav", SaveFileName.getSaveFilePath("/x/Game.gba"));
        assertEquals("/x/Game.rtc", SaveFileName.getRtcFilePath("/x/Game.zip"));
        assertEquals("/x/Game.jg3", SaveFileName.getSaveStatePath("/x/Game.gba", 3));
        assertEquals("/x/Game.js3", SaveFileName.getSaveStateBitmapPath("/x/Game.gba", 3));
        assertEquals("/x/Game.cht", SaveFileName.getCheatFilePath("/x/Game.gba"));
        assertEquals(null, SaveFileName.getCurrentSaveDir());
        SaveFileName.setRedirectDir(app, true);
        // Removing "save/" from the save folder gives the shared base, under which each kind of
        // file has its own subfolder.
        String base = SaveFileName.getDir(SaveFileName.DIR_SAVE).replace("save/", "");
        assertTrue(base.endsWith("/GBA/"));
        assertEquals(base + "save/Game.sav", SaveFileName.getSaveFilePath("/x/Game.gba"));
        assertEquals(base + "state/Game.jg0", SaveFileName.getSaveStatePath("/x/Game.gba", 0));
        assertEquals(base + "cheat/Game.cht", SaveFileName.getCheatFilePath("/x/Game.gba"));
        assertEquals(base + "autostate/Game.jga", SaveFileName.getAutoSaveStatePath("/x/Game.gba"));
        assertEquals(base + "autostate/Game.jsa", SaveFileName.getAutoSaveBitmapPath("/x/Game.gba"));
        assertEquals(25, SaveFileName.createSaveFileList("/x/Game.gba").size());
        // A stored choice is kept by the default.
        SaveFileName.setDefRedirectDir(app, false);
        assertTrue(SaveFileName.isRedirectDir());
    }

    ArrayList<String> search(String dir) {
        // The runnable is run directly on the test thread; the handler only collects what it
        // posts.
        Handler handler = new Handler(Looper.getMainLooper());
        ArrayList<String> found = new ArrayList<String>();
        new SearchRomRunnable(dir, handler, found).run();
        // A message with what 1 is queued even when nothing is found, as the /proc and
        // missing-folder calls below show.
        assertTrue(handler.hasMessages(1));
        return found;
    }

    @Test
    public void searchSkipsDotFoldersLinksSystemAndDeepFolders() throws Exception {
        // Found: a .gba at the root; the .txt file and the .gba inside the dot folder are skipped.
        String rom = file("Game.gba", 1);
        file("Game.txt", 1);
        file(".hidden/Hidden.gba", 1);
        // The root is level 1; level 16 is the deepest searched.
        String deep = "d/d/d/d/d/d/d/d/d/d/d/d/d/d/d/";
        String atLimit = file(deep + "Last.agb", 1);
        file(deep + "d/TooDeep.gba", 1);
        // The link leads back into the d tree; found staying at 2 shows it is not followed, or
        // Last.agb would appear again.
        Files.createSymbolicLink(new File(root, "link").toPath(), new File(root, "d").toPath());
        ArrayList<String> found = search(root.getPath());
        assertEquals(2, found.size());
        assertTrue(found.containsAll(Arrays.asList(rom, atLimit)));
        // A system folder and a folder that does not exist both give an empty result.
        assertEquals(0, search("/proc").size());
        assertEquals(0, search(root + "/missing").size());
    }
}
