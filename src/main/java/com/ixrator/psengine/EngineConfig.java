package com.ixrator.psengine;

import android.os.Build;

/**
 * What the engine is told about the device it runs on.
 */
public class EngineConfig {
  public boolean insideEmulator;

  public EngineConfig() {
    // Matches the fingerprint and hardware names that the stock Android emulators report.
    insideEmulator = Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu");
  }
}
