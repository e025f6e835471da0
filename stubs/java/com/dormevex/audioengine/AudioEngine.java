/*
 * Stand-in for the native low-latency audio output and its time-stretcher. The output stands in
 * for the device: it takes the buffers written to it and plays each one out in real time at the
 * sample rate (nothing is heard), so getBufferingCount tells how many written buffers have not
 * finished playing. The stretcher does the real work: it resamples 16-bit PCM in place, channel
 * by channel, by linear interpolation.
 */
package com.dormevex.audioengine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

public class AudioEngine {
    private static int sampleRate = 0;
    private static int outputChannels = 0;
    private static int bufferCount = 0;
    private static int volume = 100;
    private static boolean opened = false;
    private static boolean playing = false;
    /* Play-out time in nanoseconds of each queued buffer; the head one is playing since playClock. */
    private static final ArrayDeque<Long> queue = new ArrayDeque<Long>();
    private static long playClock = 0;

    private static boolean stretchOpened = false;
    private static float stretch = 1;
    private static double stretchCarry = 0;

    public static synchronized boolean openOutput(int rate, int channels, int buffers) {
        if (rate <= 0 || channels < 1 || channels > 2 || buffers < 1) {
            return false;
        }
        sampleRate = rate;
        outputChannels = channels;
        bufferCount = buffers;
        queue.clear();
        playing = false;
        opened = true;
        return true;
    }

    public static synchronized void setVolume(int value) {
        volume = value;
    }

    public static synchronized void play() {
        if (opened && !playing) {
            playing = true;
            playClock = System.nanoTime();
        }
    }

    public static synchronized void pause() {
        advance();
        playing = false;
        AudioEngine.class.notifyAll();
    }

    public static synchronized void stop() {
        pause();
        queue.clear();
    }

    public static synchronized void flush() {
        queue.clear();
        playClock = System.nanoTime();
        AudioEngine.class.notifyAll();
    }

    public static synchronized void closeOutput() {
        stop();
        opened = false;
    }

    /** Like the device, waits while all its buffers are queued; a write while paused and full is dropped. */
    public static synchronized void write(ByteBuffer buffer, int size) {
        if (!opened || buffer == null || size <= 0) {
            return;
        }
        while (playing && getBufferingCount() >= bufferCount) {
            long left = (playClock + queue.peek() - System.nanoTime()) / 1000000 + 1;
            try {
                AudioEngine.class.wait(Math.max(1, left));
            } catch (InterruptedException e) {
                return;
            }
        }
        advance();
        if (queue.size() < bufferCount) {
            queue.add(size / (2L * outputChannels) * 1000000000L / sampleRate);
        }
    }

    public static synchronized int getBufferingCount() {
        advance();
        return queue.size();
    }

    private static void advance() {
        long now = System.nanoTime();
        if (!playing) {
            return;
        }
        while (!queue.isEmpty() && playClock + queue.peek() <= now) {
            playClock += queue.poll();
        }
        if (queue.isEmpty()) {
            playClock = now;
        }
    }

    public static synchronized void audioStretchOpen(int channels, int rate) {
        stretchOpened = true;
        stretch = 1;
        stretchCarry = 0;
    }

    public static synchronized void audioStretchSetStretch(float factor) {
        stretch = factor > 0 ? factor : 1;
        stretchCarry = 0;
    }

    public static synchronized void audioStretchClose() {
        stretchOpened = false;
        stretch = 1;
    }

    public static int audioStretchProcess(int channels, byte[] buf, int size) {
        return stretchInPlace(channels, ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN), size);
    }

    public static int audioStretchProcessDirect(int channels, ByteBuffer buf, int size) {
        return stretchInPlace(channels, buf, size);
    }

    /** Returns the new size in bytes; the buffer keeps room for the output (callers give 4x). */
    private static synchronized int stretchInPlace(int channels, ByteBuffer buf, int size) {
        int frames = size / (2 * channels);
        if (!stretchOpened || stretch == 1 || frames == 0) {
            return size;
        }
        short[] in = new short[frames * channels];
        for (int i = 0; i < in.length; i++) {
            in[i] = buf.getShort(i * 2);
        }
        stretchCarry += frames * (double) stretch;
        int out = Math.min((int) stretchCarry, buf.capacity() / (2 * channels));
        stretchCarry -= (int) stretchCarry;
        for (int j = 0; j < out; j++) {
            double pos = j / (double) stretch;
            int i0 = Math.min((int) pos, frames - 1);
            int i1 = Math.min(i0 + 1, frames - 1);
            double frac = Math.min(pos - i0, 1.0);
            for (int c = 0; c < channels; c++) {
                double v = in[i0 * channels + c] * (1 - frac) + in[i1 * channels + c] * frac;
                buf.putShort((j * channels + c) * 2, (short) Math.round(v));
            }
        }
        return out * 2 * channels;
    }
}
