/*
 * Checks the bridge between the Android shell and the engine: renderer setup and frames, input
 * forwarding, accelerometer readings and lifecycle. Each test launches the game first, then drives
 * the renderer, surface or controller directly. It reads back what LibPSEngine recorded and uses
 * await wherever the work lands on another thread.
 */
package com.ixrator.psengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrator.libpsengine.LibPSEngine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

public class BridgeTest extends EngineTest {
  @Test
  public void rendererInitsResizesRendersWhileIdleAndPostsARequestOnce() throws Exception {
    launch();
    PSEngineRenderer renderer = activity.glSurface.renderer;
    renderer.onSurfaceCreated(null, null);
    List<Object> init = LibPSEngine.init;
    // Init arguments by index: 5 is the screen width in pixels, 7 the vertical dpi, 8 a memory
    // budget and 9 zero.
    assertEquals(activity.getResources().getDisplayMetrics().widthPixels, init.get(5));
    assertEquals((int) activity.getResources().getDisplayMetrics().ydpi, init.get(7));
    int budget = (Integer) init.get(8);
    assertTrue(budget >= 15000000 && budget <= 70000000);
    assertEquals(0, init.get(9));
    renderer.onSurfaceChanged(null, 320, 200);
    assertEquals(320, LibPSEngine.width);
    assertEquals(200, LibPSEngine.height);

    // The low-memory notice must reach the engine once, with the next frame, and not again on
    // later frames.
    activity.onLowMemory();
    // During the frame the engine sets state 7, which is expected to leave message 1 waiting on
    // the UI handler.
    LibPSEngine.duringNextFrame = () -> helper.SetOpenGLState(7);
    renderer.onDrawFrame(null);
    // The second draw adds no engine frame while that request is pending; once the UI thread has
    // run it, the helper is idle and a frame runs again.
    renderer.onDrawFrame(null);
    assertEquals(1, LibPSEngine.frames.get());
    assertEquals(1, LibPSEngine.lowMemoryCalls.get());
    assertTrue(activity.messageHandler.hasMessages(1));
    idle();
    assertFalse(activity.messageHandler.hasMessages(1));
    assertTrue(helper.idle.get());
    frame(null);
    assertEquals(2, LibPSEngine.frames.get());
    assertEquals(1, LibPSEngine.lowMemoryCalls.get());
  }

  @Test
  public void touchPinchTrackballAndKeysReachTheEngineOnTheGlThread() throws Exception {
    launch();
    PSEngineGLSurface surface = activity.glSurface;
    surface.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
    surface.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21));
    surface.onTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
    pinch(surface, 50);
    pinch(surface, 140);
    surface.onTrackballEvent(touch(MotionEvent.ACTION_MOVE, 1.5f, -2));
    surface.onKeyDown(KeyEvent.KEYCODE_MENU, null);
    surface.onKeyUp(KeyEvent.KEYCODE_A, null);
    // Among the expected events, each pinch gives three: first finger down, second finger down,
    // and the move. Its pointer-up and final up give none.
    surface.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));

    await(() -> LibPSEngine.events.size() == 12);
    // Moving the first finger to 50 widens the 100-pixel gap to 150 and is expected as code 9.
    // Moving it to 140 narrows the gap to 60 and gives code 10. The trackball's 1.5 and -2 arrive
    // scaled by ten as 15 and -20.
    assertEquals(List.of("0 10 20", "2 11 21", "1 12 22", "0 100 100", "8 100 100", "9 50 100", "0 100 100", "8 100 100",
        "10 140 100", "3 15 -20", "4 0 0", "5 10 0"), LibPSEngine.events);
    // Input must be delivered on the renderer's thread, not the UI thread.
    assertTrue(LibPSEngine.eventThread.startsWith("GLThread"));
  }

  // Two fingers 100 apart, then the first moved to x; both lifted.
  private static void pinch(PSEngineGLSurface surface, float x) {
    surface.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
    // Pointer index 1 is packed into the action's index bits, so the second finger is the one
    // going down.
    surface.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100));
    surface.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x, 100, 200, 100));
    surface.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, 100, 200, 100));
    surface.onTouchEvent(touch(MotionEvent.ACTION_UP, x, 100));
  }

  /**
   * Builds an event with one pointer per x,y pair, pointer ids counting from 0. Precision is 1 and
   * all other fields are 0.
   */
  private static MotionEvent touch(int action, float... xy) {
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test
  public void accelerometerReadingsReachTheEngineWhileListening() throws Exception {
    SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    ShadowSensorManager shadowSensors = shadowOf(sensors);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowSensors.addSensor(accelerometer);
    launch();

    activity.setSensorListening(true);
    // Readings are divided by standard gravity and negated, so (9.80665, -4.903325, 0) becomes
    // -1.0, 0.5 and -0.0.
    shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.80665f, -4.903325f, 0}).build());
    await(() -> LibPSEngine.events.size() == 1);
    assertEquals("0 -1.0 0.5 -0.0", LibPSEngine.events.get(0));

    activity.setSensorListening(false);
    // Turning listening off unregisters the activity from the sensor manager.
    assertFalse(shadowSensors.hasListener(activity));
  }

  @Test
  public void lifecycleReachesEngineRenderingSoundAndStoreAndQuitMovesTheTaskBack() throws Exception {
    launch();
    helper.idle.set(false);
    // Pausing tells the engine once and marks the helper idle; a low-memory call follows on
    // another thread.
    controller.pause();
    assertEquals(1, LibPSEngine.pauses.get());
    assertTrue(helper.idle.get());
    await(() -> LibPSEngine.lowMemoryCalls.get() == 1);
    controller.resume();

    // Back is consumed, and QuitGame sends the task to the back rather than finishing the
    // activity.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    helper.QuitGame();
    assertTrue(shadowOf(activity).isTaskMovedToBack());

    activity.startup.activityResultHandler.setPaid("polda1", true);
    // Destroying the activity drops the sound thread and disposes the store, which then reports
    // nothing paid.
    controller.pause().stop().destroy();
    assertNull(helper.soundThread);
    assertFalse(activity.startup.activityResultHandler.isPaid("polda1"));
  }
}
