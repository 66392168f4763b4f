package com.ixrator.psengine;

import com.ixrator.polda1cze.R;

/**
 * Finds the game's data and the device id off the UI thread, then starts the engine.
 */
class LaunchTask extends Thread {
  PSEngine activity;

  public void run() {
    activity.dataPath = activity.getObbDir().getAbsolutePath();
    activity.deviceId = activity.computeDeviceId(activity.getPackageName());
    // The same language string is passed as both of the engine's language arguments.
    final String lang = activity.getString(R.string.language);

    activity.runOnUiThread(new Runnable() {
      public void run() {
        // Skipped if the activity stopped running while this thread looked up the path and id.
        if (activity.running) activity.startEngine(activity.dataPath, activity.deviceId, lang, lang);
      }
    });
  }
}
