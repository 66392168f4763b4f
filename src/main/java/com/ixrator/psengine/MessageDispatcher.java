/*
 * Runs engine requests on the main looper, chosen by message code. 0 shows the MovieInfo movie, 1
 * buys the entry at arg1, 2 restores purchases, and 5 calls onVideoFinishedByUser with false.
 * Codes 0 to 2 set videoPending first; any other code is ignored.
 */
package com.ixrator.psengine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Carries out the engine's requests on the UI thread.
 */
class MessageDispatcher extends Handler {
  private PSEngine engine;

  MessageDispatcher(PSEngine engine) {
    super(Looper.getMainLooper());
    this.engine = engine;
  }

  public void handleMessage(Message msg) {
    switch (msg.what) {
    case 0:
      engine.videoInfo = (MovieInfo) msg.obj;
      engine.videoPending = true;
      engine.initVideoView();
      break;
    case 1:
      engine.videoPending = true;
      engine.startup.purchase(msg.arg1);
      break;
    case 2:
      engine.videoPending = true;
      engine.startup.restorePurchases();
      break;
    case 5:
      engine.onVideoFinishedByUser(false);
      break;
    }
  }
}
