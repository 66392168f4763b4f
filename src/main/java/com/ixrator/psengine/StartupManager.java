package com.ixrator.psengine;

import lib.billing.BillingStore;

/**
 * Purchases of the game entries through the store, and the permissions it needs.
 */
public class StartupManager {
  private PSEngine engine;
  public BillingStore activityResultHandler;

  public StartupManager(PSEngine engine) {
    this.engine = engine;
    activityResultHandler = new BillingStore();
  }

  public void purchase(int index) {
    GameEntry e = engine.getGameEntry(index);
    // An index with no entry counts as unpaid.
    boolean paid = e != null && activityResultHandler.purchase(e.id);
    // Only a successful purchase is stored; a failed one leaves any earlier flag as it was.
    if (paid) engine.savePreference(e.id, true);
    // Always reports back, passing true when nothing was paid.
    engine.onVideoFinished(!paid);
  }

  public void restorePurchases() {
    // Every flag is overwritten with the store's answer, so entries the store does not list as
    // paid become locked again.
    for (int i = 0; i < engine.entries.size(); i++) {
      GameEntry e = engine.getGameEntry(i);
      engine.savePreference(e.id, activityResultHandler.isPaid(e.id));
    }
    engine.onVideoFinished(false);
  }

  public void preparePermissions() {
    // The store needs no permission besides the storage one, which the shell asks for itself.
  }

  public void onPermissionResult() {
    engine.startLauncher();
  }

  public void dispose() {
    activityResultHandler.dispose();
  }
}
