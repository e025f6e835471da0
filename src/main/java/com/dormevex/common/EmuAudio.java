/*
 * Plays the emulator's sound through one of two outputs, chosen from preferences: a native path
 * through AudioEngine that uses a ring of direct ByteBuffers when low latency is on, or an Android
 * AudioTrack fed from one byte array otherwise. loadPreferences reads the enable, volume and
 * latency settings and switches engine sound on or off. When the engine reports a sound buffer
 * length other than -1, it also builds and starts the output and opens the time-stretcher. The
 * caller fills the array from getBuffer or getNativeBuffer and then calls writeBuffer. When speed
 * is below 1, the samples are stretched before the output sends them on. Both inner outputs read
 * and write this object's fields (bufferSize, writeNanos, speed) directly.
 */
package com.dormevex.common;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fire.gba.red.poke.monster.gameboy.emulator.R;
import com.dormevex.audioengine.AudioEngine;
import com.dormevex.engine.EmuEngine;
import com.dormevex.engine.GbaEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EmuAudio {

  interface EmuAudioInterface {
    void start();
    void release();
    void flush();
    void pause();
    void resume();
    boolean isActive();
    ByteBuffer getNativeBuffer();
    byte[] getBuffer();
    void write();
    int getBufferedCount();
    void syncPosition();
    void updateSpeed();
  }

  /**
   * These four defaults hold only until loadPreferences overwrites them from stored settings.
   */
  private boolean audioEnabled = true;
  private int volume = 100;
  private int bufferCount = 8;
  private boolean lowLatency = false;

  /**
   * Sums the nanoseconds spent inside the output's write calls; takeWriteNanos reads it and resets
   * it to zero.
   */
  private long writeNanos = 0;

  /**
   * Total buffer bytes, set by the output's start: bufferCount times soundBufferLength for the
   * native path, and bufferCount times frameBytes, or the platform minimum, for AudioTrack.
   */
  private int bufferSize = 0;
  private int soundBufferLength = 0;
  private int frameBytes = 0;
  private int channels = GbaEngine.getSoundChannels();
  private int sampleRate = GbaEngine.getSoundSampleRate();

  private float speed = 1;
  /**
   * Stays null until loadPreferences creates an output, and becomes null again on release; every
   * wrapper below checks for null first.
   */
  private EmuAudioInterface output = null;


  /**
   * Is true only when both the low-latency and the enable preferences are on; it does not check
   * whether an output actually started.
   */
  public final boolean isRunning() {
    return lowLatency && audioEnabled;
  }


  /**
   * Each call reports only the write time accumulated since the previous call.
   */
  public final long takeWriteNanos() {
    long nanos = writeNanos;
    writeNanos = 0;
    return nanos;
  }


  public final void loadPreferences(Context context) {
    synchronized(this) {
      synchronized(this) {
        writeNanos = 0;

        audioEnabled = EmuPreferences.getBoolean(context, R.string.pref_key_audio_enable, true);
        volume = EmuPreferences.getInt(context, R.string.pref_key_audio_volume, 100);
        lowLatency = EmuPreferences.getBoolean(context, R.string.pref_key_audio_low_latency, false);
        // Low-latency mode queues six buffers instead of eight.
        bufferCount = lowLatency ? 6 : 8;

        // init audio
        if (audioEnabled) {
          GbaEngine.setSoundEnabled(true);

          soundBufferLength = GbaEngine.getSoundBufferLength();
          // Bytes of 16-bit PCM per emulated frame: for example, 44100 Hz stereo at 60 fps gives
          // (44100*2)<<1 = 176400, and 176400 / 60 = 2940.
          frameBytes = (int)(((sampleRate * channels) << 1) / GbaEngine.getFrameRate());

          // A length of -1 means no output or stretcher is created here.
          if (soundBufferLength != -1) {
            output = lowLatency ? (new EmuAudioNative()) : (new EmuAudioTrack());
            output.start();
            AudioEngine.audioStretchOpen(channels, sampleRate);
            // Speeds below 1 stretch by 1/speed, so 0.5 gives 2; a speed of 1 or more uses 1,
            // which means no stretching.
            AudioEngine.audioStretchSetStretch((speed < 1) ? (1 / speed) : 1);
          }
        } else {
          GbaEngine.setSoundEnabled(false);
        }
      }
    }
  }

  /**
   * Closes the stretcher and turns engine sound off before the output is released, then clears the
   * byte count and the write time.
   */
  public final synchronized void release() {
    AudioEngine.audioStretchClose();
    GbaEngine.setSoundEnabled(false);

    if (output != null) {
      output.release();
    }
    output = null;

    writeNanos = 0;
    bufferSize = 0;
  }

  /**
   * Drops the queued audio and then resets the written position to the playback head; syncPosition
   * is empty for the native output.
   */
  public final synchronized void flushAndWrite() {
    if (output != null) output.flush();
    syncPosition();
  }

  public final synchronized void pause() {
    if (output != null) output.pause();
  }

  public final synchronized void resume() {
    if (output != null) output.resume();
  }

  public final boolean isOutputActive() {
    return output != null && audioEnabled && output.isActive();
  }

  public final byte[] getBuffer() {
    if (output == null) return null;
    return output.getBuffer();
  }

  public final ByteBuffer getNativeBuffer() {
    if (output == null) return null;
    return output.getNativeBuffer();
  }

  public final int getSoundBufferLength() {
    return soundBufferLength;
  }

  public final synchronized void writeBuffer() {
    if (output != null) output.write();
  }

  public final int getBufferedCount() {
    if (output == null) return 0;
    return output.getBufferedCount();
  }

  public final void syncPosition() {
    if (output != null) output.syncPosition();
  }

  /**
   * The cast truncates, so 44100 Hz at 60 fps gives 735.
   */
  public final long getSamplesPerFrame() {
    return (long)(sampleRate / GbaEngine.getFrameRate());
  }

  /**
   * Stores the new speed first, because updateSpeed reads it to set the stretch factor and then
   * drops the queued audio.
   */
  public final void setSpeed(float speed) {
    this.speed = speed;
    if (output != null) output.updateSpeed();
  }

  /**
   * These defaults match the fallbacks that loadPreferences uses.
   */
  public static void setDefaultPreferences(Context context) {
    EmuPreferences.setDefBoolean(context, R.string.pref_key_audio_enable, true);
    EmuPreferences.setDefInt(context, R.string.pref_key_audio_volume, 100);
    EmuPreferences.setDefBoolean(context, R.string.pref_key_audio_low_latency, false);
  }


  /**
   * The caller fills the buffer at bufferIndex through getNativeBuffer; write sends that buffer
   * and advances to the next one, so each frame's samples go into a fresh slot.
   */
  class EmuAudioNative implements EmuAudioInterface {
    private EmuAudio audio = EmuAudio.this;
    private boolean started = false;
    private ByteBuffer[] buffers = null;
    private int bufferIndex = 0;
    private boolean playing = false;

    @Override
    public final void start() {
      audio.writeNanos = 0;
      bufferIndex = 0;

      audio.bufferSize = audio.bufferCount * audio.soundBufferLength;
      buffers = new ByteBuffer[audio.bufferCount];
      for (int i=0; i<audio.bufferCount; i++) {
        // Each direct buffer holds four times the engine's sound buffer length, in native byte
        // order so native code reads the samples as they are.
        buffers[i] = ByteBuffer.allocateDirect(audio.soundBufferLength << 2);
        buffers[i].order(ByteOrder.nativeOrder());
      }

      // If opening fails, release clears the buffers and started stays false, so isActive reports
      // false and the other calls return without acting.
      if (AudioEngine.openOutput(audio.sampleRate, audio.channels, audio.bufferCount)) {
        AudioEngine.setVolume(audio.volume);
        AudioEngine.play();
        playing = true;
        started = true;
      } else {
        release();
      }
    }

    @Override
    public final void release() {
      if (started) {
        AudioEngine.stop();
        AudioEngine.closeOutput();
      }
      buffers = null;
      started = false;
      bufferIndex = 0;
    }

    @Override
    public final void flush() {
      if (started) AudioEngine.flush();
    }

    @Override
    public final void pause() {
      if (started) {
        AudioEngine.pause();
        playing = false;
      }
    }

    @Override
    public final void resume() {
      if (started) {
        AudioEngine.play();
        playing = true;
      }
    }

    @Override
    public final boolean isActive() {
      return started;
    }

    @Override
    public final ByteBuffer getNativeBuffer() {
      return buffers[bufferIndex];
    }

    @Override
    public final byte[] getBuffer() {
      return null;
    }

    @Override
    public final void write() {
      if (!started) return;

      // The byte count the engine last produced; stretching rewrites the same buffer in place and
      // returns the new count.
      int size = EmuEngine.getSoundLastWrittenSize();
      if (audio.speed < 1) {
        size = AudioEngine.audioStretchProcessDirect(audio.channels, buffers[bufferIndex], size);
      }
      // A negative buffering count makes it flush the queue, then call play again only if it was
      // playing before.
      if (getBufferedCount() < 0) {
        boolean wasPlaying = playing;
        flush();
        if (wasPlaying) resume();
      }

      long start = System.nanoTime();
      AudioEngine.write(buffers[bufferIndex], size);
      audio.writeNanos += System.nanoTime() - start;

      // The index wraps around, so with six buffers index 5 goes back to 0.
      bufferIndex = (bufferIndex+1) % audio.bufferCount;
    }

    /**
     * Left empty because AudioEngine keeps track of its own position.
     */
    @Override
    public final void syncPosition() {}

    @Override
    public final int getBufferedCount() {
      if (!started) return 0;

      // The buffering count times frameBytes gives bytes; dividing by 4 (stereo) or 2 (mono) turns
      // them into sample frames, so 3 × 2940 = 8820 bytes of stereo gives 2205.
      int frames = AudioEngine.getBufferingCount() * audio.frameBytes;
      return (audio.channels == 2) ? (frames / 4) : (frames / 2);
    }

    @Override
    public final void updateSpeed() {
      if (started) {
        AudioEngine.audioStretchSetStretch((audio.speed < 1) ? (1 / audio.speed) : 1);
        AudioEngine.flush();
      }
    }

  }


  /**
   * Reuses one byte array for every frame and counts the frames it has written, so
   * getBufferedCount can compare that count with the track's playback head.
   */
  class EmuAudioTrack implements EmuAudioInterface {
    private EmuAudio audio = EmuAudio.this;
    private int framesWritten = 0;
    private byte[] buffer = null;
    private AudioTrack track = null;

    @Override
    public final void start() {
      framesWritten = 0;
      try {
        buffer = new byte[audio.soundBufferLength << 2];
        // First tries a track sized at bufferCount frames, for example 8 × 2940 = 23520 bytes; a
        // failure is swallowed and leaves track null for the fallback below.
        audio.bufferSize = audio.bufferCount * audio.frameBytes;
        track = new AudioTrack(
            AudioManager.STREAM_MUSIC,
            audio.sampleRate,
            (audio.channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            audio.bufferSize,
            AudioTrack.MODE_STREAM);
      } catch (Exception e) {}
      try {
        if (track == null) {
          // Fallback: retries with the platform's minimum buffer size for this rate and channel
          // layout.
          audio.bufferSize = AudioTrack.getMinBufferSize(
              audio.sampleRate,
              (audio.channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
              AudioFormat.ENCODING_PCM_16BIT);
          track = new AudioTrack(
              AudioManager.STREAM_MUSIC,
              audio.sampleRate,
              (audio.channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
              AudioFormat.ENCODING_PCM_16BIT,
              audio.bufferSize,
              AudioTrack.MODE_STREAM);
        }

        // Maps the 0–100 preference linearly onto the platform's volume range, so 50 over a range
        // of 0 to 1 gives 0.5.
        float vol = AudioTrack.getMaxVolume() - AudioTrack.getMinVolume();
        vol = ((float)audio.volume / 100) * vol + AudioTrack.getMinVolume();
        track.setStereoVolume(vol, vol);

        framesWritten = 0;
        track.play();
      } catch (Exception e) {
        // Any failure releases the track, leaving it null, so isActive returns false and every
        // other method returns without acting.
        release();
      }
    }

    @Override
    public final void release() {
      if (track != null) {
        try {
          track.stop();
          track.release();
        } catch (Exception e) {}
        track = null;
      }
      buffer = null;
      framesWritten = 0;
    }

    @Override
    public final void flush() {
      if (track != null) {
        // The track is paused first, as a playing track ignores flush; the flushed data is
        // discarded, and resume() must call play() again.
        track.pause();
        track.flush();
      }
    }

    @Override
    public final void pause() {
      if (track != null) track.pause();
    }

    @Override
    public final void resume() {
      if (track != null) track.play();
    }

    @Override
    public final boolean isActive() {
      return (track != null);
    }

    @Override
    public final ByteBuffer getNativeBuffer() {
      return null;
    }

    @Override
    public final byte[] getBuffer() {
      return buffer;
    }

    @Override
    public final void write() {
      if (track == null || buffer == null) return;
      int size = EmuEngine.getSoundLastWrittenSize();
      if (audio.speed < 1) {
        size = AudioEngine.audioStretchProcess(audio.channels, buffer, size);
      }

      long start = System.nanoTime();
      // The frame counter uses the count that track.write returns rather than the requested size.
      size = track.write(buffer, 0, size);
      audio.writeNanos += System.nanoTime() - start;

      // Converts bytes to frames at 4 bytes per stereo frame or 2 per mono frame, so 2940 stereo
      // bytes count as 735 frames.
      framesWritten += (audio.channels == 2) ? (size / 4) : (size / 2);
    }

    @Override
    public final void syncPosition() {
      // Setting the counter to the playback head makes getBufferedCount return 0 right afterwards.
      if (track != null) framesWritten = track.getPlaybackHeadPosition();
    }

    @Override
    public final int getBufferedCount() {
      if (track == null) return 0;
      // The number of frames written but not yet played.
      return framesWritten - track.getPlaybackHeadPosition();
    }

    @Override
    public final void updateSpeed() {
      if (track != null) {
        AudioEngine.audioStretchSetStretch((audio.speed < 1) ? (1 / audio.speed) : 1);
        // The queued data is discarded and the counter is re-synced, so the buffered count starts
        // again from zero at the new speed.
        track.flush();
        syncPosition();
      }
    }
  }

}
