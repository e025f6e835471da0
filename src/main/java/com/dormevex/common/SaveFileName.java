/*
 * Works out where each save-related file for a ROM lives: battery save, clock, cheats, the auto
 * state and ten numbered save states with their images. Every path goes through buildPath, which
 * starts from the engine's save base path for the ROM and, when the redirect setting is on, moves
 * it into one of four folders under Dormevex/GBA on external storage. The setting is kept both in
 * the default shared preferences and in a static field; init loads it, and until then the default
 * true applies. Undo helpers derive extra names from the same paths.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dormevex.engine.GbaEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * セーブ関連ファイルのパスを解決するためのクラス
 */
public class SaveFileName {
    /**
     * All four folders end in a slash so buildPath can append a bare file name.
     */
    private static String saveDir = Environment.getExternalStorageDirectory() + "/Dormevex/GBA/save/";
    private static String stateDir = Environment.getExternalStorageDirectory() + "/Dormevex/GBA/state/";
    private static String cheatDir = Environment.getExternalStorageDirectory() + "/Dormevex/GBA/cheat/";
    private static String autoStateDir = Environment.getExternalStorageDirectory() + "/Dormevex/GBA/autostate/";
    /**
     * Stays true until init or a setter runs.
     */
    private static boolean redirectDir = true;

    /**
     * ディレクトリ名を取得する
     * @param dirType 種類
     * @return ディレクトリ名
     */
    public static String getDir(int dirType) {
        // Unknown types give null, which buildPath turns into a null path.
        switch (dirType) {
        case DIR_SAVE:
            return saveDir;
        case DIR_STATE:
            return stateDir;
        case DIR_CHEAT:
            return cheatDir;
        case DIR_AUTOSTATE:
            return autoStateDir;
        }
        return null;
    }

    /**
     * SDカード上のディレクトリを作成する
     */
    public static void makeDirs() {
        String path;
        File file;
        // John
        if ((path = Environment.getExternalStorageDirectory() + "/Dormevex/") != null) {
            file = new File(path);
            if (!file.exists())
                file.mkdirs();
            // .nomediaを作る
            try {
                file = new File(path + ".nomedia");
                // createNewFile leaves an existing file alone; an IOException, such as when the
                // folder could not be made, is ignored.
                file.createNewFile();
            } catch (IOException e) {
            }
        }
        // GBA/save/
        if (saveDir != null) {
            // Each folder is made with its parents; the result of mkdirs is not checked.
            file = new File(saveDir);
            if (!file.exists())
                file.mkdirs();
        }
        // GBA/state/
        if (stateDir != null) {
            file = new File(stateDir);
            if (!file.exists())
                file.mkdirs();
        }
        // GBA/cheat/
        if (cheatDir != null) {
            file = new File(cheatDir);
            if (!file.exists())
                file.mkdirs();
        }
        // GBA/autostate/
        if (autoStateDir != null) {
            file = new File(autoStateDir);
            if (!file.exists())
                file.mkdirs();
        }
    }

    /**
     * セーブデータ他がJohnemulators/GBA/save/以下にあるならtrue。ROMと同じならfalse。
     * @return 上記参照。
     */
    public static boolean isRedirectDir() {
        return redirectDir;
    }

    /**
     * 初期化する
     * @param ctx コンテキスト
     */
    public static void init(Context ctx) {
        // 現在の設定を読む
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A missing key means true, matching the static default.
        redirectDir = prefs.getBoolean("SaveFileName_RedirectDir", true);
        // Folders are made only when redirect is on, the only mode that uses them.
        if (redirectDir)
            makeDirs();
    }

    /**
     * オートセーブディレクトリの設定をする
     * @param redirectDir trueのときディレクトリを別にする
     * @param ctx コンテキスト
     */
    public static void setRedirectDir(Context ctx, boolean redirectDir) {
        // 設定する
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("SaveFileName_RedirectDir", redirectDir).commit();
        // commit writes the preference synchronously before the static field changes.
        SaveFileName.redirectDir = redirectDir;
    }

    /**
     * オートセーブディレクトリをデフォルトに設定する (未設定の場合のみ)
     * @param redirectDir trueのときディレクトリを別にする
     * @param ctx コンテキスト
     */
    public static void setDefRedirectDir(Context ctx, boolean redirectDir) {
        // 未設定かどうかを確認する
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // An existing choice is never overwritten; only when the key is absent is the default
        // stored and the KitKat notice tried, and that notice appears only if the stored value is
        // false on KitKat or later.
        if (!sp.contains("SaveFileName_RedirectDir")) {
            sp.edit().putBoolean("SaveFileName_RedirectDir", redirectDir).commit();
            SaveFileName.redirectDir = redirectDir;
            SaveDataManageActivity.showKitkatUpdateNoticeDlg(ctx);
        }
    }

    /**
     * オートセーブのパスを得る。
     * @param romPath ROMファイルのパス
     * @return オートセーブのパス (失敗時null)
     */
    public static String getAutoSaveStatePath(String romPath) {
        // Public getters pass the current static setting; the private helpers take it as a
        // parameter so createSaveFileList can build lists for either mode.
        return autoSaveStateFile(romPath, redirectDir);
    }

    /**
     * オートセーブの画像のパスを得る
     * @param romPath ROMファイルのパス
     * @return オートセーブの画像のパス (失敗時null)
     */
    public static String getAutoSaveBitmapPath(String romPath) {
        return autoSaveBitmapFile(romPath, redirectDir);
    }

    /**
     * セーブステートのパスを得る
     * @param romPath ROMファイルのパス
     * @param num セーブステートの位置 (0-9)
     * @return セーブステートのパス (失敗時null)
     */
    public static String getSaveStatePath(String romPath, int num) {
        return saveStateFile(romPath, num, redirectDir);
    }

    /**
     * セーブステートの画像のパスを得る
     * @param romPath ROMファイルのパス
     * @param num セーブステートの位置 (0-9)
     * @return 画像のパス (失敗時null)
     */
    public static String getSaveStateBitmapPath(String romPath, int num) {
        return saveStateBitmapFile(romPath, num, redirectDir);
    }

    /**
     * セーブファイルファイルのパスを得る
     * @param romPath ROMファイルのパス
     * @return セーブファイルのパス (失敗時null)
     */
    public static String getSaveFilePath(String romPath) {
        return saveFile(romPath, redirectDir);
    }

    /**
     * リアルタイムクロックファイルのパスを得る
     * @param romPath ROMファイルのパス
     * @return リアルタイムクロックファイルのパス (失敗時null)
     */
    public static String getRtcFilePath(String romPath) {
        return rtcFile(romPath, redirectDir);
    }

    /**
     * チートファイルのパスを得る
     * @param romPath ROMファイルのパス
     * @return チートファイルのパス (失敗時null)
     */
    public static String getCheatFilePath(String romPath) {
        return cheatFile(romPath, redirectDir);
    }

    /**
     * 現在のセーブディレクトリを取得する
     * @return セーブディレクトリ (リダイレクトしない場合null)
     */
    public static String getCurrentSaveDir(){
        // Gives null when redirect is off.
        return redirectDir ? saveDir : null;
    }

    public static void importSaveFile(String romPath) {
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    /**
     * セーブ関連ファイルのリストを作る
     * @param romPath ROMファイルのフルパス
     * @return パスのリスト
     */
    public static ArrayList<String> createSaveFileList(String romPath) {
        return createSaveFileList(romPath, redirectDir);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    private static String baseNameOf(String name) {
        // Text after the last '/', or the whole string without one: "/sdcard/roms/game" gives
        // "game".
        int lastPos = name.lastIndexOf('/');
        return lastPos == -1 ? name : name.substring(lastPos + 1, name.length());
    }

    // ロード先とセーブ先を系統的に解決する
    private static String buildPath(String romPath, int dirType, boolean redirectDir) {
        // ROMのセーブ用ベースパスを取得
        String basePath = GbaEngine.getROMSaveBasePath(romPath);
        // With redirect off, the engine's base path is returned unchanged, null included.
        if (!redirectDir)
            return basePath;
        else if (basePath == null)
            return null;
        // ディレクトリ部分を置き換える
        String dirName = getDir(dirType);
        if (dirName == null)
            return null;
        else
            return dirName + baseNameOf(basePath);
    }

    /**
     * Fixed order: auto state, its image, cheat, save, clock, then state 0 and its image through
     * state 9, 25 entries in all; an entry is null when its path cannot be built.
     */
    public static ArrayList<String> createSaveFileList(String romPath, boolean redirectDir) {
        if (romPath == null)
            return null;
        // 配列に順番に加えていく
        ArrayList<String> list = new ArrayList<String>();
        list.add(autoSaveStateFile(romPath, redirectDir));
        list.add(autoSaveBitmapFile(romPath, redirectDir));
        list.add(cheatFile(romPath, redirectDir));
        list.add(saveFile(romPath, redirectDir));
        list.add(rtcFile(romPath, redirectDir));
        for (int i = 0; i < 10; ++i) {
            list.add(saveStateFile(romPath, i, redirectDir));
            list.add(saveStateBitmapFile(romPath, i, redirectDir));
        }
        // The list always holds 25 entries at this point, so the list itself is returned.
        return list.size() != 0 ? list : null;
    }

    private static String autoSaveStateFile(String romPath, boolean redirectDir) {
        if (romPath == null)
            return null;
        String path = buildPath(romPath, DIR_AUTOSTATE, redirectDir);
        // The auto state uses .jga and its image .jsa, both in the autostate folder.
        return path != null ? path + ".jga" : null;
    }

    private static String autoSaveBitmapFile(String romPath, boolean redirectDir) {
        if (romPath == null)
            return null;
        String path = buildPath(romPath, DIR_AUTOSTATE, redirectDir);
        return path != null ? path + ".jsa" : null;
    }

    private static String saveStateFile(String romPath, int num, boolean redirectDir) {
        if (romPath == null)
            return null;
        String path = buildPath(romPath, DIR_STATE, redirectDir);
        // The slot number is appended after .jg and .js, so slot 3 gives .jg3 and .js3; any int is
        // accepted, and 12 gives .jg12.
        return path != null ? path + ".jg" + num : null;
    }

    private static String saveStateBitmapFile(String romPath, int num, boolean redirectDir) {
        if (romPath == null)
            return null;
        String path = buildPath(romPath, DIR_STATE, redirectDir);
        return path != null ? path + ".js" + num : null;
    }

    private static String saveFile(String romPath, boolean redirectDir) {
        if (romPath == null)
            return null;
        String path = buildPath(romPath, DIR_SAVE, redirectDir);
        // .sav and .rtc share the save folder.
        return path != null ? path + ".sav" : null;
    }

    private static String rtcFile(String romPath, boolean redirectDir) {
        if (romPath == null)
            return null;
        String path = buildPath(romPath, DIR_SAVE, redirectDir);
        return path != null ? path + ".rtc" : null;
    }

    private static String cheatFile(String romPath, boolean redirectDir) {
        if (romPath == null)
            return null;
        String path = buildPath(romPath, DIR_CHEAT, redirectDir);
        return path != null ? path + ".cht" : null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    /// Undo用
    public static ArrayList<String> getAutoSaveStateFileList(String romPath) {
        ArrayList<String> list = new ArrayList<String>();
        // Current auto state, its image, save and clock, in that order;
        // getPrevAutoSaveStateFileList lists the same files in the same order.
        list.add(SaveFileName.getAutoSaveStatePath(romPath));
        list.add(SaveFileName.getAutoSaveBitmapPath(romPath));
        list.add(SaveFileName.getSaveFilePath(romPath));
        list.add(SaveFileName.getRtcFilePath(romPath));
        return list;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    /// Undo用
    public static ArrayList<String> getPrevAutoSaveStateFileList(String romPath){
        ArrayList<String> list = new ArrayList<String>();
        // Each previous copy is the current path with "0" appended, such as game.jga0; entries 0
        // and 1 are read by the two getters below.
        list.add(SaveFileName.getAutoSaveStatePath(romPath)+"0");
        list.add(SaveFileName.getAutoSaveBitmapPath(romPath)+"0");
        list.add(SaveFileName.getSaveFilePath(romPath)+"0");
        list.add(SaveFileName.getRtcFilePath(romPath)+"0");
        return list;
    }

    public static String getPrevAutoSaveStatePath(String romPath){
        // Builds all four names and keeps only the first.
        return getPrevAutoSaveStateFileList(romPath).get(0);
    }

    public static String getPrevAutoSaveBitmapPath(String romPath){
        return getPrevAutoSaveStateFileList(romPath).get(1);
    }

    public static String getUndoSaveStatePath(Context ctx, String romPath){
        // Undo copies go to the app cache directory, named from the engine base path's last
        // segment plus .undo.jga, whatever the redirect setting.
        String pathName = ctx.getCacheDir()+"/"+baseNameOf(GbaEngine.getROMSaveBasePath(romPath))+".undo.jga";
        return pathName;
    }

    public static String getUndoSaveStateBitmapPath(Context ctx, String romPath){
        String pathName = ctx.getCacheDir()+"/"+baseNameOf(GbaEngine.getROMSaveBasePath(romPath))+".undo.jsa";
        return pathName;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    /// 定数
    public static final int DIR_SAVE = 0;
    public static final int DIR_STATE = 1;
    public static final int DIR_CHEAT = 2;
    public static final int DIR_AUTOSTATE = 3;
}
