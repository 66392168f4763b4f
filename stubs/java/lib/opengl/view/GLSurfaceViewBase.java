package lib.opengl.view;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Replacement of the GL view library, which can't be had: a small layer handing on to android.opengl.GLSurfaceView.
 */
public class GLSurfaceViewBase extends GLSurfaceView {
  private lib.opengl.view.Renderer renderer;

  public GLSurfaceViewBase(Context context) {
    super(context);
  }

  public void setRenderer(lib.opengl.view.Renderer renderer) {
    this.renderer = renderer;
    super.setRenderer(renderer);
  }

  // The GL context and its caches are given up while paused: the renderer hears of it on the GL thread.
  public void pauseRendering() {
    queueEvent(new Runnable() {
      public void run() {
        renderer.onClearCache();
      }
    });
    onPause();
  }

  public void resumeRendering() {
    onResume();
  }

  public static class EglConfigChooser implements ConfigChooser {
    private int[] attributes;

    public EglConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil, int samples) {
      attributes = new int[] {EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue,
        EGL10.EGL_ALPHA_SIZE, alpha, EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil,
        EGL10.EGL_SAMPLES, samples, EGL10.EGL_NONE};
    }

    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
      EGLConfig[] configs = new EGLConfig[1];
      int[] count = new int[1];
      if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] == 0) return null;
      return configs[0];
    }
  }
}
