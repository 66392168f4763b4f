package lib.opengl.view;

import android.opengl.GLSurfaceView;

/**
 * Replacement of the GL view library's renderer: GLSurfaceView's, told when the GL caches are given up.
 */
public interface Renderer extends GLSurfaceView.Renderer {
  void onClearCache();
}
