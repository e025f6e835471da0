/*
 * Stand-in for the native emulator core (its common part): the core is not rebuilt here. It holds
 * the state of the open ROM that GbaEngine runs: ROM bytes, RAM, frame count and sound output.
 */
package com.dormevex.engine;

public class EmuEngine {
    protected static final int WIDTH = 240;
    protected static final int HEIGHT = 160;

    protected static String romPath = null;
    protected static byte[] rom = null;
    protected static int soundLastWrittenSize = 0;

    public static int getBitmapWidth(int screen) {
        return WIDTH;
    }

    public static int getBitmapHeight(int screen) {
        return HEIGHT;
    }

    public static String getROMFullPath() {
        return romPath;
    }

    public static int getSoundLastWrittenSize() {
        return soundLastWrittenSize;
    }
}
