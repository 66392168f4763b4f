package lib.opengl.view;

import android.opengl.GLSurfaceView;

/**
 * Replacement of the GL view library's config chooser, usable as GLSurfaceView's.
 */
public interface ConfigChooser extends GLSurfaceView.EGLConfigChooser {
}
