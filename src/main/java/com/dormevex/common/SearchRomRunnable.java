/*
 * Scans a folder tree on a worker thread for files the engine accepts as ROMs and appends their
 * canonical paths to a list the caller supplies. Progress goes back through the Handler as empty
 * messages: 2 when a folder is entered, with its name left in currentDirName, 3 for each ROM found
 * and 1 when the scan ends. The caller stops it by setting cancelled, which both the file filter
 * and the loop check. Depth, system folders, a storage root, links, hidden folders and paths
 * already in the list are skipped.
 */
package com.dormevex.common;

import android.os.Handler;

import com.dormevex.engine.GbaEngine;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

class SearchRomRunnable implements Runnable {
    private Handler handler = null;
    /**
     * Owned by the caller and filled from this thread; the filter rejects paths already in it.
     */
    private ArrayList<String> results = null;
    private String rootPath = null;
    public String currentDirName = "";

    public SearchRomRunnable(String rootPath, Handler handler, ArrayList<String> results) {
        this.rootPath = rootPath;
        this.handler = handler;
        this.results = results;
    }

    public volatile boolean cancelled = false;

    @Override
    public void run() {
        try {
            // The root is resolved so later ancestor checks compare resolved paths.
            File f = new File(rootPath).getCanonicalFile();
            if (f.exists() && f.isDirectory()) {
                scanDir(f, 1);
                // Message 1 is sent whether or not the root is a directory, so a normal return
                // always gives the caller an end signal.
                handler.sendEmptyMessage(1);
            } else
                handler.sendEmptyMessage(1);
        } catch (Exception e) {
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /// readlink相当
    private static boolean isSymbolicLink(File f) {
        try {
            String absolute = f.getAbsolutePath();
            String canonical = f.getCanonicalPath();
            // A path that changes when resolved counts as a link; an error also counts as one, so
            // the folder is skipped.
            return !absolute.equals(canonical);
        } catch (Exception e) {
            return true;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /// Androidのシステムディレクトリかどうかを確認する
    private static boolean isSystemDir(File f) {
        final String[] blacklist = {
                "/system", "/data", "/root", "/proc", "/dev", "/sys",
                "/cache", "/config", "/sbin", "/acct", "/d", "/etc",
                "/proc", "/mnt", "/preload", "/vendor"
        };
        try {
            String d = f.getAbsolutePath();
            for (int i = 0; i < blacklist.length; ++i)
                if (d.equals(blacklist[i]))
                    return true;
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /// サーチ対象外のストレージのルートディレクトリかどうかを確認する
    private static boolean isStorageRoot(File f) {
        final String[] blacklist = {
                "/storage/emulated",
        };
        try {
            String d = f.getAbsolutePath();
            for (int i = 0; i < blacklist.length; ++i)
                if (d.equals(blacklist[i]))
                    return true;
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /// SD内を再帰的にスキャンしてROM一覧を挙げる
    private void scanDir(File dir, int dirNestLevel) {
        final int maxDirNestLevel = 16;
        // The root is level 1, so at most 16 levels are scanned.
        if (dirNestLevel > maxDirNestLevel)
            return;
        else if (isSystemDir(dir))
            return;
        else if (isStorageRoot(dir))
            return;
        else if (isSymbolicLink(dir))
            return;
        else if (dir.getName().startsWith("."))
            return;
        try {
            currentDirName = dir.getName();
            handler.sendEmptyMessage(2);
            final SearchRomRunnable self = this;
            File romFiles[] = EmuEnvironment.listFiles(dir, new FileFilter() {
                @Override
                public boolean accept(File f) {
                    // Once cancelled, nothing more is listed, so the loop below has nothing left
                    // to visit.
                    if (self.cancelled)
                        return false;
                    else if (f.isDirectory())
                        return true;
                    String path = f.getPath();
                    // indexOf searches all results linearly, so each file check costs more as more
                    // ROMs are found.
                    return GbaEngine.isROM(path) && self.results.indexOf(path) == -1;
                }
            });
            if (romFiles != null)
                for (int i = 0; i < romFiles.length; ++i) {
                    if (cancelled)
                        break;
                    File file = romFiles[i].getCanonicalFile();
                    // A folder that resolves to this one or one above it (a link back up) is not
                    // scanned again.
                    if (file.isDirectory()) {
                        // Example: for dir /sd/a/b and a child resolving to /sd/a, "/sd/a/b/"
                        // starts with "/sd/a/", so the child is skipped.
                        if (!(dir.getCanonicalPath() + File.separator).startsWith(file.getPath() + File.separator))
                            scanDir(file, dirNestLevel + 1);
                    } else {
                        results.add(file.getPath());
                        // Message 3 follows each addition, so the handler sees the list grow one
                        // ROM at a time.
                        handler.sendEmptyMessage(3);
                    }
                }
        } catch (Exception e) {
        }
    }
}
