/*
 * Dialog click handler that ignores which button was pressed and asks the engine to exit the app.
 */
package com.ixrator.psengine;

import android.content.DialogInterface;

class DenyPermissionListener implements DialogInterface.OnClickListener {
  private PSEngine engine;

  DenyPermissionListener(PSEngine engine) {
    this.engine = engine;
  }

  public void onClick(DialogInterface dialog, int which) {
    engine.exitApp();
  }
}
