/*
 * Checks launch. The engine gets the OBB directory, a device id derived from the package name and
 * the language "cs", and the game view becomes the content. Without the storage permission a
 * dialog appears. Its positive button requests WRITE_EXTERNAL_STORAGE with code 0, and its
 * negative button finishes the activity.
 */
package com.ixrator.psengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.ixrator.libpsengine.LibPSEngine;
import com.ixrator.polda1cze.Polda1Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

public class LaunchTest extends EngineTest {
  @Test
  public void launchStartsTheEngineWithDataPathDeviceIdAndLanguage() throws Exception {
    launch();

    assertSame(activity.glSurface, shadowOf(activity).getContentView());
    assertSame(LibPSEngine.helper, helper);
    activity.glSurface.renderer.onSurfaceCreated(null, null);
    List<Object> init = LibPSEngine.init;
    // Init index 0 is the data path, 1 the device id and 4 the language string from resources.
    assertEquals(activity.getObbDir().getAbsolutePath(), init.get(0));
    assertEquals(activity.computeDeviceId(activity.getPackageName()), init.get(1));
    assertEquals("cs", init.get(4));
  }

  @Test
  public void storageDialogGrantAsksForThePermissionAndCancelLeaves() {
    // Storage is mounted but the permission is not granted, so setup shows the dialog instead of
    // starting the engine.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

    Polda1Activity granting = Robolectric.buildActivity(Polda1Activity.class).setup().get();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    ShadowActivity.PermissionsRequest request = shadowOf(granting).getLastRequestedPermission();
    assertEquals(0, request.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

    // A new activity shows the dialog again; declining it must finish the activity.
    Polda1Activity leaving = Robolectric.buildActivity(Polda1Activity.class).setup().get();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertTrue(leaving.isFinishing());
  }
}
