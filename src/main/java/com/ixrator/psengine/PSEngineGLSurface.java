/*
 * Turns Android key, touch and trackball input into integer event codes for native code, and sets
 * up the surface with its renderer. Touch handling keeps state across calls: two pointer slots
 * with ids and positions, a pinching flag, and the squared distance between the slots when the
 * pinch started. One finger yields code 0 on down, 2 on move and 1 on up. A second finger starts a
 * pinch (8), and on final release the end distance against the start distance gives 9 or 10. Each
 * event leaves through sendIntEvent, which queues the native call instead of making it directly.
 */
package com.ixrator.psengine;

import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import lib.opengl.view.ConfigChooser;
import lib.opengl.view.GLSurfaceViewBase;

/**
 * OpenGL game surface, sending input events to native code.
 */

class PSEngineGLSurface extends GLSurfaceViewBase implements ConfigChooser {
  /**
   * Called only from runnables queued by sendIntEvent, with a type code and two integer
   * parameters.
   */
  static native void nativeEvent(int type, int par1, int par2);
  static native void nativeFloatEvent(int type, float par1, float par2, float par3);
  
  
  PSEngineRenderer renderer;
  /**
   * True from a second finger going down until the final up or cancel; while true, moves send
   * nothing.
   */
  boolean pinching;
  float firstX, firstY, secondX, secondY;
  /**
   * Squared distance between the two slots, set when a pinch starts or a slot is refilled, and
   * compared with the distance at release.
   */
  float pinchDistSq;
  
  /**
   * A value of -1 marks a slot whose pointer lifted, so the next pointer-down during the pinch can
   * refill it.
   */
  int firstPointerId, secondPointerId;

  public PSEngineGLSurface(PSEngine context, NativeHelper helper, String basePath, String saveDir, String lang, String movieLang) {
    super(context);
    renderer = new PSEngineRenderer(context, helper, basePath, saveDir, lang, movieLang);
    setEGLConfigChooser(5, 6, 5, 0, 16, 4);
    setRenderer(renderer);
    setFocusable(true);
    setFocusableInTouchMode(true);
    
    pinching = false;
    
  }

  @Override
  public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
   {
      EglConfigChooser configChooser = new EglConfigChooser(8, 8, 8, 0, 16, 4, 0);

      return configChooser.chooseConfig(egl, display);
   }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Key down is type 4 and key up is type 5; handleKey chooses the parameters.
      return handleKey(4, keyCode, event);
   }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
      return handleKey(5, keyCode, event);
  }

  public boolean handleKey(int type, int keyCode, KeyEvent event) {
     switch(keyCode) {
     case KeyEvent.KEYCODE_VOLUME_DOWN:
     case KeyEvent.KEYCODE_VOLUME_UP:
        // Volume keys go to the base view's key-down handling for both press and release, so they
        // send nothing to native code.
        return super.onKeyDown(keyCode, event);
     case KeyEvent.KEYCODE_MENU:
        return sendIntEvent(type, 0, 0);
     default:
        // The key code itself is not forwarded: native code sees only 0 for menu and 10 for any
        // other key.
        return sendIntEvent(type, 10, 0);
     }
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {     
      int action = event.getAction();
      
      int eventType = -1;
      switch (action & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
          // The first finger down takes slot id 0.
          firstPointerId = 0;
          firstX = event.getX();
          firstY = event.getY();
          eventType = 0;
          break;
      case MotionEvent.ACTION_CANCEL: 
      case MotionEvent.ACTION_UP:
          // On final release during a pinch, the positions of slots still tracked are refreshed
          // before the comparison.
          if (pinching) {
              if (firstPointerId >= 0) {
                  int firstPointerIndex = event.findPointerIndex(firstPointerId);
                  if (firstPointerIndex >= 0) {
                      firstX = event.getX(firstPointerIndex);
                      firstY = event.getY(firstPointerIndex);
                  }
              }
              if (secondPointerId >= 0) {
                  int secondPointerIndex = event.findPointerIndex(secondPointerId);
                  if (secondPointerIndex >= 0) {
                      secondX = event.getX(secondPointerIndex);
                      secondY = event.getY(secondPointerIndex);
                  }         
              }
              float distSq = (firstX - secondX) * (firstX - secondX) + (firstY - secondY) * (firstY - secondY);
              // Only a larger end distance gives 9, and equal gives 10. For example, start points
              // (0,0) and (30,40) give 2500; ending at (0,0) and (60,80) gives 10000, so 9.
              if (distSq > pinchDistSq)
                  eventType = 9;
              else 
                  eventType = 10;
              pinching = false;
          } else {
              eventType = 1;
          }
          break;
      case MotionEvent.ACTION_POINTER_DOWN:
          if (!pinching) {
              // The pointer number comes from the pointer bits of the action value.
              secondPointerId = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
              pinching = true;
              int secondPointerIndex = event.findPointerIndex(secondPointerId);
              if (secondPointerIndex >= 0) {
                  secondX = event.getX(secondPointerIndex);
                  secondY = event.getY(secondPointerIndex);
                  // If the pointer cannot be found, pinchDistSq keeps its old value, but the pinch
                  // still starts and code 8 is sent.
                  pinchDistSq = (firstX - secondX) * (firstX - secondX) + (firstY - secondY) * (firstY - secondY);
              }
              eventType = 8;
              break;
          } else if (firstPointerId == -1) {
              firstPointerId = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
              int firstPointerIndex = event.findPointerIndex(firstPointerId);
              // The slot id stays set, but the positions and the start distance are left
              // unchanged.
              if (firstPointerIndex < 0)
                  break;
              firstX = event.getX(firstPointerIndex);
              firstY = event.getY(firstPointerIndex);
          } else if (secondPointerId == -1) {
              secondPointerId = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
              int secondPointerIndex = event.findPointerIndex(secondPointerId);
              if (secondPointerIndex < 0)
                  break;
              secondX = event.getX(secondPointerIndex);
              secondY = event.getY(secondPointerIndex);
          } else {
              // both pointers are already tracked
              break;
          }
          pinchDistSq = (firstX - secondX) * (firstX - secondX) + (firstY - secondY) * (firstY - secondY);
          break;
      case MotionEvent.ACTION_POINTER_UP:
          // Lifting a pointer that is not the last one only frees its slot; pinching stays true,
          // so no code is sent.
          int upPointerId = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
          if (firstPointerId == upPointerId) {
              firstPointerId = -1;
          } else if (secondPointerId == upPointerId) {
              secondPointerId = -1;
          }
          break;
      case MotionEvent.ACTION_MOVE:
          if (!pinching) {
              firstX = event.getX();
              firstY = event.getY();
              eventType = 2;
              break;
          } else {
              // while pinching only the positions are tracked, no event is sent
              if (firstPointerId >= 0) {
                  int firstPointerIndex = event.findPointerIndex(firstPointerId);
                  if (firstPointerIndex >= 0) {
                      firstX = event.getX(firstPointerIndex);
                      firstY = event.getY(firstPointerIndex);
                  }
              }
              if (secondPointerId >= 0) {
                  int secondPointerIndex = event.findPointerIndex(secondPointerId);
                  if (secondPointerIndex >= 0) {
                      secondX = event.getX(secondPointerIndex);
                      secondY = event.getY(secondPointerIndex);
                  }         
              }
              break;
          } 
      }
      if (eventType != -1) {
          // The parameters use the primary pointer's coordinates from the event, truncated to int,
          // not the tracked slot positions.
          return sendIntEvent(eventType, (int) event.getX(), (int) event.getY());
      }
      return false;
 }
  
  @Override
  public boolean onTrackballEvent(MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_MOVE) {
          // Trackball motion is scaled by 10 before truncation, so 0.25 becomes 2; other trackball
          // actions are reported handled without any event.
          return sendIntEvent(3, (int) (event.getX() * 10), (int) (event.getY() * 10));
      }
      return true;
  }

  public boolean sendIntEvent(final int type, final int par1, final int par2) {
     // The native call runs later from the base view's queue, and the method returns true whatever
     // happens.
     queueEvent(new Runnable() {
        public void run() {
           nativeEvent(type, par1, par2);
        }});
     return true;
  }
  
  public boolean sendFloatEvent(final int type, final float par1, final float par2, final float par3) {
      queueEvent(new Runnable() {
         public void run() {
            nativeFloatEvent(type, par1, par2, par3);
         }});     
     return true;
  }
}
