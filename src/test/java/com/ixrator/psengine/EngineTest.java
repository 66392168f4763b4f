package com.ixrator.psengine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import com.ixrator.libpsengine.LibPSEngine;
import com.ixrator.polda1cze.Polda1Activity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the game as Android would, with the engine stand-in in place of libPSEngine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTest {
  ActivityController<Polda1Activity> controller;
  PSEngine activity;
  NativeHelper helper;

  @Before
  public void newProcess() {
    // The engine's state is static, so it is cleared before each test.
    LibPSEngine.reset();
  }

  // Launches Polda1Activity with storage mounted and writable, and waits until its engine is started.
  void launch() throws InterruptedException {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowEnvironment.addExternalDir("sdcard");
    // Mounted storage and a granted permission let the launch skip the storage dialog.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    controller = Robolectric.buildActivity(Polda1Activity.class).setup();
    activity = controller.get();
    ((Thread) ReflectionHelpers.getField(activity, "launcher")).join(5000);
    idle();
    // Read only now, after the engine has started and been handed its helper.
    helper = LibPSEngine.helper;
  }

  // One frame in which the engine makes the given calls back, and what the UI thread makes of them.
  void frame(Runnable engineCalls) {
    LibPSEngine.duringNextFrame = engineCalls;
    // Draws on the test thread; messages the engine's calls post are handled by the idle that
    // follows.
    activity.glSurface.renderer.onDrawFrame(null);
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Waits for another thread, moving Robolectric's clock on with the real one.
  static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 500 checks 10 ms apart, so about 5 s before the assertion fails.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) pass(10);
    assertTrue(condition.getAsBoolean());
  }

  static void pass(int ms) throws InterruptedException {
    Thread.sleep(ms);
    // Robolectric's clock does not move on its own; without this, delays based on SystemClock
    // would never pass.
    ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
  }
}
