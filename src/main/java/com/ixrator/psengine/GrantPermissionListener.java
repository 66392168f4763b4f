/*
 * Dialog click handler that, for any button index, has the engine request the storage permission.
 */
package com.ixrator.psengine;

import android.content.DialogInterface;

class GrantPermissionListener implements DialogInterface.OnClickListener {
  private PSEngine engine;

  GrantPermissionListener(PSEngine engine) {
    this.engine = engine;
  }

  public void onClick(DialogInterface dialog, int which) {
    engine.requestStoragePermission();
  }
}
