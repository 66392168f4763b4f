/*
 * Touch listener for the video: any touch event ends the movie as user-skipped and is consumed.
 */
package com.ixrator.psengine;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch on the video skips it.
 */
class VideoTouchListener implements View.OnTouchListener {
  private PSEngine engine;

  VideoTouchListener(PSEngine engine) {
    this.engine = engine;
  }

  public boolean onTouch(View v, MotionEvent event) {
    engine.onVideoFinishedByUser(true);
    return true;
  }
}
