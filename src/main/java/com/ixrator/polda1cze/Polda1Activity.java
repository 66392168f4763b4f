/*
 * Gives the engine shell its one game entry, polda1, from startGame.
 */
package com.ixrator.polda1cze;

import com.ixrator.psengine.PSEngine;

public class Polda1Activity extends PSEngine {
  public void startGame() {
    addGameEntry("polda1", "Polda", "polda1", "", "", "", "");
  }
}
