/*
 * Bridges engine requests to game entries, movie requests and a pool of 20 Ogg sound slots that it
 * shares with a SoundThread running on its own thread. Sounds are addressed by an increasing id
 * that findSlot maps to a slot index. Cross-thread slot flags are atomics, so both threads see
 * each other's changes. Methods that start a movie, set a state or queue a state each clear idle
 * and record a request code in openGLState with its value in openGLValue. PSEngine sets idle back
 * to true when video ends or on pause.
 */
package com.ixrator.psengine;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class NativeHelper {
  PSEngine engine;
  SoundSlot[] slots;
  /**
   * Starts at -1; the request methods set 0 for a movie, 1 for a set-state request and 2 for a
   * queue request.
   */
  public int openGLState;
  public int openGLValue;
  SoundThread soundThread;
  public MovieInfo movie;
  public AtomicBoolean idle;
  public int nextSoundId;

  static int MAX_SAMPLE_POSITION = 100000;
  static int MAX_MOVIE_LENGTH = 10000;
  static int MAX_SLOTS = 20;
  /**
   * Float volumes are stored as fixed-point longs, so 0.5f becomes 500000.
   */
  static long VOLUME_SCALE = 1000000;

  private static native int OggInitSlot(int slot, String file, long offset, int length);

  static native int OggInitDecoder(int slot, ByteBuffer buffer);

  static native int OggRead(int slot, int pos, int start, ByteBuffer buffer);

  static native int OggExitSlot(int slot);

  public NativeHelper(PSEngine nativeActivity, String dataPath, String deviceId) {
    slots = new SoundSlot[MAX_SLOTS];
    for (int i = 0; i < MAX_SLOTS; i++) {
      slots[i] = new SoundSlot(this);
    }

    engine = nativeActivity;
    idle = new AtomicBoolean();
    idle.set(true);
    openGLState = -1;

    // The sound thread gets the same slots array, so changes made here through the slot flags are
    // what it reads.
    soundThread = new SoundThread(this, slots, MAX_SLOTS);
    Thread soundPlayerThread = new Thread(soundThread);
    soundPlayerThread.start();

    nextSoundId = 0;
  }

  /**
   * Returns 1 when the entry at idx is unlocked and 0 otherwise, including for an index out of
   * range. getGameEntry reloads the unlock flag from preferences first.
   */
  public int GetOpenGLState(int idx) {
    GameEntry e = engine.getGameEntry(idx);
    if (e == null) return 0;
    return e.unlocked.get() ? 1 : 0;
  }

  public String GetOpenGLStateNormal(int idx, int textIndex) {
    GameEntry e = engine.getGameEntry(idx);
    if (e == null) return "";
    // Any textIndex other than 0 selects the entry's data string.
    return textIndex == 0 ? e.displayName : e.data;
  }

  public void GetOpenGLStateQueue() {
    idle.set(false);
    openGLState = 2;
    openGLValue = 0;
  }

  public void PlayMovie(long d, int len, String f) {
    idle.set(false);
    openGLState = 0;
    openGLValue = 0;
    movie = new MovieInfo(this);
    movie.path = f;
    movie.offset = d;
    movie.length = len;
  }

  public void QuitGame() {
    engine.moveTaskToBack(true);
  }

  public void SetOpenGLState(int state) {
    idle.set(false);
    openGLState = 1;
    openGLValue = state;
  }

  public void SetSleeping(int state) {
  }

  /**
   * Takes the first slot whose inUse flag is clear and returns the new sound id, or -1 when all 20
   * are busy or native init returns 0. Fields are reset before inUse is set last, so the slot only
   * counts as taken once it is fully reset. Ids come from nextSoundId++ and wrap to negative after
   * Integer.MAX_VALUE.
   */
  public int SoundAssign(int pos, long off, int len, String fn) {
    int i;
    for (i = 0; i < MAX_SLOTS; i++) {
      if (!slots[i].inUse.get()) break;
    }
    if (i == MAX_SLOTS) return -1;

    if (OggInitSlot(i, fn, off, len) == 0) return -1;
    slots[i].delay = 0;
    slots[i].soundId = nextSoundId++;
    slots[i].appliedVolume = -1;
    slots[i].volume.set(0);
    slots[i].lastPosition = -1;
    slots[i].position.set(0);
    slots[i].stopRequested.set(false);
    slots[i].playing.set(false);
    slots[i].inUse.set(true);
    return slots[i].soundId;
  }

  public int SoundGetPos(int id) {
    int i = findSlot(id);
    if (i < 0) return -1;
    if (!slots[i].inUse.get()) return -1;
    // The position is reported only while playing with no stop pending; an assigned sound that has
    // not been played yields -1.
    if (slots[i].playing.get() && !slots[i].stopRequested.get()) return (int) slots[i].position.get();

    return -1;
  }

  /**
   * Slots with a pending stop are skipped, so once a sound is stopped or unassigned its id no
   * longer resolves and later calls on it do nothing.
   */
  public int findSlot(int id) {
    int i;
    for (i = 0; i < MAX_SLOTS; i++) {
      if (slots[i].inUse.get() && !slots[i].stopRequested.get() && slots[i].soundId == id) return i;
    }
    return -1;
  }

  /**
   * A sound that is already playing is left as is, so a repeat call does not restart it. Position
   * restarts at 0 and volume is rescaled, for example 0.25f becomes 250000.
   */
  public void SoundPlay(int id, int delay, float volume) {
    int i = findSlot(id);
    if (i < 0) return;
    if (!slots[i].inUse.get()) return;
    if (slots[i].playing.get()) return;
    if (slots[i].stopRequested.get()) return;

    slots[i].delay = delay;
    slots[i].position.set(0);
    slots[i].lastPosition = -1;
    slots[i].appliedVolume = -1;
    slots[i].volume.set((long)(volume * VOLUME_SCALE));
    slots[i].playing.set(true);
  }

  public int SoundPlaying(int id) {
    int i = findSlot(id);
    if (i < 0) return 0;
    if (!slots[i].inUse.get()) return 0;
    if (slots[i].playing.get() && !slots[i].stopRequested.get()) return 1;

    return 0;
  }

  public void SoundSetVolume(int id, float volume) {
    int i = findSlot(id);
    if (i < 0) return;
    if (!slots[i].inUse.get()) return;

    slots[i].volume.set((long)(volume * VOLUME_SCALE));
  }

  public void SoundStop(int id) {
    int i = findSlot(id);
    if (i < 0) return;
    if (!slots[i].inUse.get()) return;
    if (!slots[i].playing.get()) return;
    if (slots[i].stopRequested.get()) return;

    // Only flags the stop. After this, findSlot no longer matches the id, so SoundPlaying returns
    // 0 at once.
    slots[i].stopRequested.set(true);
  }

  public void SoundUnassign(int id) {
    int i = findSlot(id);
    if (i < 0) return;

    // Unassigning only requests a stop; inUse stays set here, so the slot is not free for
    // SoundAssign until inUse is cleared elsewhere.
    if (slots[i].inUse.get() && !slots[i].stopRequested.get()) {
      slots[i].stopRequested.set(true);
      return;
    }
  }

  public void release() {
    soundThread.stop();
    soundThread = null;
  }

  public void pause() {
    soundThread.pause();
  }

  /**
   * Stops any current sound thread and starts a fresh one over the same slots, so slot state
   * survives the restart.
   */
  public void restart() {
    if (soundThread != null) soundThread.stop();
    soundThread = new SoundThread(this, slots, MAX_SLOTS);
    Thread soundPlayerThread = new Thread(soundThread);
    soundPlayerThread.start();
  }

  public void resume() {
    soundThread.resume();
  }
}
