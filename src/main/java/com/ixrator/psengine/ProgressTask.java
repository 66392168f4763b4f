/*
 * Polls the engine with the player's current position. A nonzero action shows the engine's text,
 * and zero hides the view. It reposts itself every 100 ms until the handler or the player is null.
 */
package com.ixrator.psengine;

import android.view.View;

/**
 * Shows the engine's subtitles for the playing movie, about every 100 ms.
 */
class ProgressTask implements Runnable {
  private PSEngine engine;

  ProgressTask(PSEngine engine) {
    this.engine = engine;
  }

  public void run() {
    if (engine.handler == null || engine.mediaPlayer == null) return;

    int action = PSEngine.nativeVideoGetAction(engine.mediaPlayer.getCurrentPosition());
    if (action != 0) {
      engine.subtitleView.setText(PSEngine.nativeVideoGetText());
      engine.subtitleView.setVisibility(View.VISIBLE);
    } else {
      engine.subtitleView.setVisibility(View.INVISIBLE);
    }

    engine.handler.postDelayed(this, 100);
  }
}
