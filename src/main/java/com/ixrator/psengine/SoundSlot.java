/*
 * Streams one decoded Ogg sound to an AudioTrack, one small step per play call from the sound
 * thread. The first call after the delay opens the decoder and track. Each later call applies any
 * new volume, writes at most one 4096-byte PCM chunk and publishes the head position. Once
 * decoding runs dry, the slot ends when the head has stopped between checks 100 ms apart. Atomic
 * fields carry requests and state between threads.
 */
package com.ixrator.psengine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One sound the engine assigned, and its track while it plays.
 */
class SoundSlot {
  static final int CHUNK_BYTES = 4096;
  static final int END_CHECK_MS = 100;

  NativeHelper helper;
  AtomicBoolean inUse = new AtomicBoolean();
  AtomicBoolean playing = new AtomicBoolean();
  AtomicBoolean stopRequested = new AtomicBoolean();
  AtomicLong volume = new AtomicLong();
  AtomicLong position = new AtomicLong();
  int delay;
  int soundId;
  long appliedVolume;
  long lastPosition;

  private AudioTrack track;
  /**
   * The decoder fills it with the sample rate at byte 0 and the channel count at byte 4.
   */
  private ByteBuffer info = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder());
  private ByteBuffer pcm = ByteBuffer.allocateDirect(CHUNK_BYTES).order(ByteOrder.nativeOrder());
  private int channels;
  private int frames;
  private boolean decoded;
  private long startTime;
  private long checkTime;

  SoundSlot(NativeHelper helper) {
    this.helper = helper;
  }

  // One step of playing: start after the delay, then decode and write one chunk; ends when the head stops.
  void play(int slot) {
    long now = SystemClock.uptimeMillis();
    if (track == null) {
      // A startTime of 0 means not yet scheduled; end resets it, so a replay waits out its delay
      // again.
      if (startTime == 0) startTime = now + delay;
      if (now < startTime) return;
      if (!start(slot)) {
        end();
        return;
      }
    }

    long v = volume.get();
    if (v != appliedVolume) {
      track.setVolume((float) v / NativeHelper.VOLUME_SCALE);
      appliedVolume = v;
    }

    if (!decoded) {
      pcm.clear();
      int n = NativeHelper.OggRead(slot, frames, 0, pcm);
      if (n > 0) {
        track.write(pcm, n, AudioTrack.WRITE_BLOCKING);
        // Samples are 16-bit, so 4096 bytes of stereo count as 4096 / (2 × 2) = 1024 frames,
        // passed to the next OggRead.
        frames += n / (2 * channels);
      } else {
        decoded = true;
      }
    }

    // The head is an unsigned 32-bit frame count held in an int; the mask keeps it non-negative
    // past 2^31.
    long head = track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
    position.set(head);
    if (decoded && now >= checkTime) {
      // After decoding has ended, a head that has not moved since the last check means the track
      // has drained.
      if (head == lastPosition) end();
      lastPosition = head;
      checkTime = now + END_CHECK_MS;
    }
  }

  private boolean start(int slot) {
    if (NativeHelper.OggInitDecoder(slot, info) == 0) return false;
    int rate = info.getInt(0);
    channels = info.getInt(4);
    int config = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
    // The buffer is at least one chunk, so a full 4096-byte write fits in it.
    int size = Math.max(AudioTrack.getMinBufferSize(rate, config, AudioFormat.ENCODING_PCM_16BIT), CHUNK_BYTES);
    track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, config, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
    track.play();
    frames = 0;
    decoded = false;
    return true;
  }

  void pause() {
    if (track != null) track.pause();
  }

  void resume() {
    if (track != null) track.play();
  }

  // Releases the track; the slot stays assigned.
  void end() {
    if (track != null) track.release();
    track = null;
    startTime = 0;
    playing.set(false);
  }

  // Stops, closes and frees the slot.
  void free(int slot) {
    end();
    NativeHelper.OggExitSlot(slot);
    stopRequested.set(false);
    inUse.set(false);
  }
}
