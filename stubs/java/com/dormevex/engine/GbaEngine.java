/*
 * Stand-in for the native GBA emulator core: the core is not rebuilt here. It opens a ROM (a .gba
 * file or the ROM entry of a zip) whose cartridge header checks out, and each frame runs a small
 * game over it: the held keys move a box kept in work RAM, new presses are counted in save RAM,
 * cheat codes write RAM, and the picture (240x160 RGB565) and a tone (16-bit stereo PCM) are
 * computed from the ROM's bytes, the frame count, the keys and the RAM. States and save RAM are
 * real files.
 */
package com.dormevex.engine;

import android.content.Context;

import com.dormevex.common.SaveFileName;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GbaEngine extends EmuEngine {
    private static final int SAMPLE_RATE = 32768;
    private static final double FRAME_RATE = 16777216.0 / 280896.0;
    private static final int MAX_ROM_SIZE = 32 << 20;
    private static final int STATE_MAGIC = 0x47534631;

    /* Work RAM at 0x03000000 (box x, y at 0 and 2; picture tint at 4) and save RAM at 0x0E000000. */
    private static final byte[] iwram = new byte[0x8000];
    private static final byte[] sram = new byte[0x10000];
    private static boolean sramDirty = false;
    /* Each cheat is {address, value, byte count}. */
    private static final ArrayList<long[]> cheats = new ArrayList<long[]>();
    private static long pendingCheatAddress = -1;
    private static long romCrc = 0;
    private static long frameCount = 0;
    private static int keysHeld = 0;
    private static boolean soundEnabled = false;
    private static double soundPhase = 0;
    private static double sampleCarry = 0;

    /** The core is Java here: there is no native library to load. */
    public static void loadLib(Context context) {
    }

    public static boolean isROM(String path) {
        if (path == null) {
            return false;
        }
        String p = path.toLowerCase();
        return p.endsWith(".gba") || p.endsWith(".agb") || p.endsWith(".bin") || p.endsWith(".zip");
    }

    public static String getROMSaveBasePath(String romPath) {
        if (romPath == null) {
            return null;
        }
        int dot = romPath.lastIndexOf('.');
        return dot > romPath.lastIndexOf('/') ? romPath.substring(0, dot) : romPath;
    }

    public static long getROMSize(String path) {
        try {
            if (!path.toLowerCase().endsWith(".zip")) {
                File file = new File(path);
                return file.isFile() ? file.length() : -1;
            }
            ZipFile zip = new ZipFile(path);
            try {
                ZipEntry entry = romEntry(zip);
                return entry == null ? -1 : entry.getSize();
            } finally {
                zip.close();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    private static ZipEntry romEntry(ZipFile zip) {
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory() && isROM(entry.getName())
                    && !entry.getName().toLowerCase().endsWith(".zip")) {
                return entry;
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in, long size) throws IOException {
        if (size > MAX_ROM_SIZE) {
            throw new IOException("too large");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(size > 0 ? (int) size : 1 << 16);
        byte[] buf = new byte[1 << 16];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            if (out.size() > MAX_ROM_SIZE) {
                throw new IOException("too large");
            }
        }
        return out.toByteArray();
    }

    private static byte[] readROM(String path) {
        try {
            if (path.toLowerCase().endsWith(".zip")) {
                ZipFile zip = new ZipFile(path);
                try {
                    ZipEntry entry = romEntry(zip);
                    return entry == null ? null : readAll(zip.getInputStream(entry), entry.getSize());
                } finally {
                    zip.close();
                }
            }
            File file = new File(path);
            InputStream in = new FileInputStream(file);
            try {
                return readAll(in, file.length());
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The cartridge header: fixed byte 0x96 at 0xB2 and the complement check of 0xA0..0xBC at 0xBD. */
    private static boolean checkHeader(byte[] data) {
        if (data == null || data.length < 0xC0 || (data[0xB2] & 0xFF) != 0x96) {
            return false;
        }
        int check = 0;
        for (int i = 0xA0; i <= 0xBC; i++) {
            check -= data[i];
        }
        return ((check - 0x19) & 0xFF) == (data[0xBD] & 0xFF);
    }

    public static synchronized boolean openROM(String path) {
        byte[] data = isROM(path) ? readROM(path) : null;
        if (!checkHeader(data)) {
            return false;
        }
        closeROM();
        CRC32 crc = new CRC32();
        crc.update(data);
        romCrc = crc.getValue();
        rom = data;
        romPath = path;
        clearCheatCode();
        Arrays.fill(sram, (byte) 0);
        sramDirty = false;
        String save = SaveFileName.getSaveFilePath(path);
        if (save != null && new File(save).isFile()) {
            try {
                InputStream in = new FileInputStream(save);
                try {
                    byte[] saved = readAll(in, 0);
                    System.arraycopy(saved, 0, sram, 0, Math.min(saved.length, sram.length));
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                /* starts with empty save RAM */
            }
        }
        reset();
        return true;
    }

    public static synchronized void closeROM() {
        if (rom != null) {
            flushSaveRAM();
            clearCheatCode();
            rom = null;
            romPath = null;
            soundLastWrittenSize = 0;
        }
    }

    public static boolean isOpened() {
        return rom != null;
    }

    public static String getROMName() {
        if (romPath == null) {
            return null;
        }
        String base = getROMSaveBasePath(romPath);
        return base.substring(base.lastIndexOf('/') + 1);
    }

    /** The Java core runs on whichever thread calls it, so there is nothing to record. */
    public static void setEmulationThread() {
    }

    public static synchronized void reset() {
        frameCount = 0;
        keysHeld = 0;
        soundPhase = 0;
        sampleCarry = 0;
        Arrays.fill(iwram, (byte) 0);
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static int getSoundBufferLength() {
        return rom == null ? -1 : ((int) (SAMPLE_RATE / FRAME_RATE) + 2) * 4;
    }

    public static int getSoundChannels() {
        return 2;
    }

    public static int getSoundSampleRate() {
        return SAMPLE_RATE;
    }

    public static double getFrameRate() {
        return FRAME_RATE;
    }

    public static int doFrameDirect(int keys, ByteBuffer video, byte[] audio, int length) {
        return doFrameDirect2(keys, video,
                audio == null ? null : ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN), length);
    }

    /** Bit 0: a frame was drawn into video; bit 1: sound was written into audio; -1: no ROM. */
    public static synchronized int doFrameDirect2(int keys, ByteBuffer video, ByteBuffer audio, int length) {
        if (rom == null) {
            return -1;
        }
        runFrame(keys);
        int result = 0;
        if (video != null) {
            drawFrame(video);
            result |= 1;
        }
        soundLastWrittenSize = 0;
        if (soundEnabled && audio != null && length > 0) {
            soundLastWrittenSize = writeSound(audio, length);
            result |= 2;
        }
        return result;
    }

    private static int get16(byte[] mem, int at) {
        return (mem[at] & 0xFF) | (mem[at + 1] & 0xFF) << 8;
    }

    private static void put16(byte[] mem, int at, int value) {
        mem[at] = (byte) value;
        mem[at + 1] = (byte) (value >> 8);
    }

    private static void runFrame(int keys) {
        for (long[] cheat : cheats) {
            int region = (int) (cheat[0] >>> 24);
            for (int i = 0; i < cheat[2]; i++) {
                byte b = (byte) (cheat[1] >>> (8 * i));
                if (region == 0x03) {
                    iwram[(int) (cheat[0] + i) & 0x7FFF] = b;
                } else if (region == 0x0E) {
                    sram[(int) (cheat[0] + i) & 0xFFFF] = b;
                    sramDirty = true;
                }
            }
        }
        int dx = ((keys >> 4) & 1) - ((keys >> 5) & 1);
        int dy = ((keys >> 7) & 1) - ((keys >> 6) & 1);
        put16(iwram, 0, (get16(iwram, 0) % WIDTH + dx + WIDTH) % WIDTH);
        put16(iwram, 2, (get16(iwram, 2) % HEIGHT + dy + HEIGHT) % HEIGHT);
        int pressed = keys & ~keysHeld;
        if (pressed != 0) {
            int count = get16(sram, 0) + 1;
            put16(sram, 0, count);
            put16(sram, 2 + 2 * (count & 0xFF), pressed);
            sramDirty = true;
        }
        keysHeld = keys;
        frameCount++;
    }

    private static void drawFrame(ByteBuffer video) {
        int boxX = get16(iwram, 0);
        int boxY = get16(iwram, 2);
        int tint = (iwram[4] & 0xFF) * 0x0821;
        int seed = (int) (romCrc ^ (romCrc >>> 8));
        int scroll = (int) ((frameCount / 2) % 0x10000);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int color;
                if (y >= HEIGHT - 8) {
                    /* One cell per key, lit while the key is held. */
                    color = ((keysHeld >> (x / 24)) & 1) != 0 ? 0x07E0 : 0x2104;
                } else if ((x - boxX + WIDTH) % WIDTH < 16 && (y - boxY + HEIGHT) % HEIGHT < 16) {
                    color = 0xFFFF;
                } else {
                    int tx = (x >> 3) + scroll;
                    int ty = y >> 3;
                    int b = rom[(0xC0 + ((ty * 32 + tx) * 64 + (y & 7) * 8 + (x & 7))) % rom.length]
                            ^ (tx + ty + seed);
                    color = ((b & 0xE0) << 8 | (b & 0x1C) << 6 | (b & 0x03) << 3) ^ tint;
                }
                video.putShort((y * WIDTH + x) * 2, (short) color);
            }
        }
    }

    private static int writeSound(ByteBuffer audio, int length) {
        sampleCarry += SAMPLE_RATE / FRAME_RATE;
        int samples = Math.min((int) sampleCarry, length / 4);
        sampleCarry -= (int) sampleCarry;
        double freq = 220.0 * (1 + Integer.bitCount(keysHeld & 0x3FF)) + 27.5 * ((frameCount / 30) % 8);
        double amplitude = keysHeld == 0 ? 800 : 4000;
        for (int i = 0; i < samples; i++) {
            short s = (short) (amplitude * Math.sin(soundPhase));
            audio.putShort(i * 4, s);
            audio.putShort(i * 4 + 2, s);
            soundPhase = (soundPhase + 2 * Math.PI * freq / SAMPLE_RATE) % (2 * Math.PI);
        }
        return samples * 4;
    }

    private static String headerTitle() {
        return new String(rom, 0xA0, 0x10, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** The state file: magic, ROM identity (header title and code, CRC), frame count, keys, RAM. */
    public static synchronized boolean saveState(String path) {
        if (rom == null || path == null) {
            return false;
        }
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    new GZIPOutputStream(new FileOutputStream(file))));
            try {
                out.writeInt(STATE_MAGIC);
                out.writeUTF(headerTitle());
                out.writeLong(romCrc);
                out.writeLong(frameCount);
                out.writeInt(keysHeld);
                out.write(iwram);
                out.write(sram);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Fails for a missing file, another ROM's state or junk, leaving the running state as it was. */
    public static synchronized boolean loadState(String path) {
        if (rom == null || path == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new GZIPInputStream(new FileInputStream(path))));
            try {
                if (in.readInt() != STATE_MAGIC || !in.readUTF().equals(headerTitle())
                        || in.readLong() != romCrc) {
                    return false;
                }
                long frames = in.readLong();
                int keys = in.readInt();
                byte[] work = new byte[iwram.length];
                byte[] save = new byte[sram.length];
                in.readFully(work);
                in.readFully(save);
                if (in.read() != -1) {
                    return false;
                }
                frameCount = frames;
                keysHeld = keys;
                System.arraycopy(work, 0, iwram, 0, work.length);
                System.arraycopy(save, 0, sram, 0, save.length);
                sramDirty = true;
                return true;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes save RAM to the ROM's save file when the game changed it. */
    public static synchronized void flushSaveRAM() {
        String path = rom == null ? null : SaveFileName.getSaveFilePath(romPath);
        if (path == null || !sramDirty) {
            return;
        }
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(sram);
            } finally {
                out.close();
            }
            sramDirty = false;
        } catch (IOException e) {
            /* kept dirty: written on the next flush */
        }
    }

    /** Hex digits only: 4 or 8 of them (address and value on separate lines), or 12 or 16 joined. */
    public static boolean isValidCheatCode(String line) {
        int n = line == null ? 0 : line.length();
        return (n == 4 || n == 8 || n == 12 || n == 16) && line.matches("[0-9A-Fa-f]+");
    }

    /** 12 digits write 16 bits, 16 digits 32 bits; an 8-digit address line pairs with the next line. */
    public static synchronized void addCheatCode(String line) {
        if (!isValidCheatCode(line)) {
            return;
        }
        int n = line.length();
        long head = Long.parseLong(line.substring(0, Math.min(n, 8)), 16);
        if (n > 8) {
            cheats.add(new long[] {head, Long.parseLong(line.substring(8), 16), (n - 8) / 2});
        } else if (pendingCheatAddress >= 0) {
            cheats.add(new long[] {pendingCheatAddress, head, n / 2});
            pendingCheatAddress = -1;
        } else if (n == 8) {
            pendingCheatAddress = head;
        }
    }

    public static synchronized void clearCheatCode() {
        cheats.clear();
        pendingCheatAddress = -1;
    }
}
