package com.ixrator.psengine;

/**
 * Plays the engine's sounds: one track per playing slot, each fed a small chunk in turn.
 */
class SoundThread implements Runnable {
  NativeHelper helper;
  private SoundSlot[] slots;
  private int count;
  private boolean running;
  private boolean paused;

  SoundThread(NativeHelper helper, SoundSlot[] slots, int count) {
    this.helper = helper;
    this.slots = slots;
    this.count = count;
    running = true;
  }

  public void run() {
    while (true) {
      // The lock is held for a whole pass, so stop, pause and resume never run during a slot's
      // step.
      synchronized (this) {
        if (!running) return;

        for (int i = 0; i < count; i++) {
          // A stop request wins over playing, even while paused; free also clears the request.
          if (slots[i].stopRequested.get()) slots[i].free(i);
          else if (!paused && slots[i].playing.get()) slots[i].play(i);
        }
      }

      try {
        // Sleeps outside the lock, so control calls can get in between passes.
        Thread.sleep(2);
      } catch (InterruptedException e) {
        // An interrupt ends the thread and leaves its tracks as they are.
        return;
      }
    }
  }

  // Ends the thread and releases its tracks; the slots stay assigned.
  public synchronized void stop() {
    running = false;
    // Runs under the lock, so no slot is in the middle of a step when its track is released.
    for (int i = 0; i < count; i++) slots[i].end();
  }

  public synchronized void pause() {
    paused = true;
    for (int i = 0; i < count; i++) slots[i].pause();
  }

  public synchronized void resume() {
    paused = false;
    for (int i = 0; i < count; i++) slots[i].resume();
  }
}
