/*
 * Holds one launcher entry's seven texts exactly as passed in, plus an unlock flag. The store's
 * paid answer decides when that flag is set.
 */
package com.ixrator.psengine;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A game the launcher offers, unlocked once the store says it is paid.
 */
public class GameEntry {
  public String id;
  public String displayName;
  public String data;
  public String preview;
  public String background;
  public String resources;
  public String serialNumbers;
  /**
   * Starts false; being atomic, it can be read and set from different threads without a lock.
   */
  public AtomicBoolean unlocked;

  public GameEntry(String id, String displayName, String data, String preview, String background, String resources, String serialNumbers) {
    this.id = id;
    this.displayName = displayName;
    this.data = data;
    this.preview = preview;
    this.background = background;
    this.resources = resources;
    this.serialNumbers = serialNumbers;
    unlocked = new AtomicBoolean();
  }
}
