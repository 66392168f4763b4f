package com.ixrator.psengine;

/**
 * A movie the engine asked for: length bytes of the file at path, from offset.
 */
public class MovieInfo {
  NativeHelper helper;
  public String path;
  public long offset;
  /**
   * Example: offset 10 and length 50 play bytes 10 to 59 of the file.
   */
  public int length;

  public MovieInfo(NativeHelper helper) {
    this.helper = helper;
  }
}
