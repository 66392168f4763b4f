/*
 * Checks how game entries reach the engine: their texts by index and field, per-device unlock
 * flags, and purchase and restore requests made during a frame. Flags are read through
 * GetOpenGLState and texts through GetOpenGLStateNormal.
 */
package com.ixrator.psengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.ixrator.libpsengine.LibPSEngine;

import org.junit.Test;

import java.util.List;

public class EntriesTest extends EngineTest {
  @Test
  public void entriesGiveTheirTextsAndNothingOutOfRange() throws Exception {
    launch();
    activity.addGameEntry("polda2", "Polda 2", "polda2.dat", "", "", "", "");

    // Field 0 is the display name and field 1 the data; an index out of range gives "" for texts
    // and 0 for flags.
    assertEquals("Polda", helper.GetOpenGLStateNormal(0, 0));
    assertEquals("polda1", helper.GetOpenGLStateNormal(0, 1));
    assertEquals("Polda 2", helper.GetOpenGLStateNormal(1, 0));
    assertEquals("polda2.dat", helper.GetOpenGLStateNormal(1, 1));
    assertEquals("", helper.GetOpenGLStateNormal(2, 0));
    assertEquals("", helper.GetOpenGLStateNormal(-1, 1));
    assertEquals(0, helper.GetOpenGLState(2));
  }

  @Test
  public void flagsAreStoredUnderTheDeviceBoundKey() throws Exception {
    launch();
    activity.addGameEntry("polda2", "Polda 2", "polda2.dat", "", "", "", "");

    // The flag is saved under computeDeviceId of the entry id, never under the raw id.
    activity.savePreference("polda2", true);
    assertEquals(0, helper.GetOpenGLState(0));
    assertEquals(1, helper.GetOpenGLState(1));
    SharedPreferences stored = activity.getPreferences(PSEngine.MODE_PRIVATE);
    assertTrue(stored.getBoolean(activity.computeDeviceId("polda2"), false));
    assertFalse(stored.contains("polda2"));

    activity.savePreference("polda2", false);
    assertEquals(0, helper.GetOpenGLState(1));
  }

  @Test
  public void purchaseUnlocksOnlyWhatTheStoreWasPaidFor() throws Exception {
    launch();
    // Unpaid, the purchase leaves the flag at 0 and ends as event 11. Once the store reports
    // polda1 paid, it unlocks and ends as 12. The third request, with 1, ends as 11 again.
    frame(() -> helper.SetOpenGLState(0));
    assertEquals(0, helper.GetOpenGLState(0));
    await(() -> LibPSEngine.events.size() == 1);

    activity.startup.activityResultHandler.setPaid("polda1", true);
    frame(() -> helper.SetOpenGLState(0));
    assertEquals(1, helper.GetOpenGLState(0));
    await(() -> LibPSEngine.events.size() == 2);

    frame(() -> helper.SetOpenGLState(1));
    await(() -> LibPSEngine.events.size() == 3);
    assertEquals(List.of("11 0 0", "12 0 0", "11 0 0"), LibPSEngine.events);
  }

  @Test
  public void restoreStoresEachEntrysPaidState() throws Exception {
    launch();
    activity.addGameEntry("polda2", "Polda 2", "polda2.dat", "", "", "", "");
    activity.savePreference("polda1", true);
    activity.startup.activityResultHandler.setPaid("polda2", true);

    // Restore takes each entry's state from the store, so polda1's saved true drops to 0 and
    // polda2 becomes 1, ending as event 12.
    frame(() -> helper.GetOpenGLStateQueue());
    assertEquals(0, helper.GetOpenGLState(0));
    assertEquals(1, helper.GetOpenGLState(1));
    await(() -> LibPSEngine.events.contains("12 0 0"));
  }
}
