/*
 * Forwards renderer callbacks to native code. Surface creation gathers display metrics, a memory
 * budget and language strings for nativeInit, and size changes go to nativeResize. Each frame
 * renders only while helper.idle is set. A low-memory request runs immediately through
 * onClearCache, or waits in lowMemoryPending until the next frame that renders. After a frame that
 * clears idle, a pending openGLState is posted to the activity's handler.
 */
package com.ixrator.psengine;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ixrator.polda1cze.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import lib.opengl.view.Renderer;

/**
 * OpenGL renderer.
 */
class PSEngineRenderer implements Renderer {
   /**
    * Initialize the native code.
    */
   private static native void nativeInit(String dataDirectory, String saveDirectory, String lang, String movieLang, String language, int width, int height, int ydpi, int memoryByteBudget, int insideEmulator);
  
   /** The size of the render window has changed, inform native code */
   private static native void nativeResize(int w, int h);

   /** Native code should render a frame */
   private static native void nativeRender();

   
   /** Native code should clear memory caches */
   private static native void nativeLowMemory();
   
   private String basePath;
   private String saveDir;
   private PSEngine engine;
   private NativeHelper helper;   
   /**
    * Public flag set by other code; it is cleared only after nativeLowMemory runs inside a
    * rendered frame.
    */
   public boolean lowMemoryPending;
   
   private String lang;
   private String movieLang;
   
   public PSEngineRenderer(PSEngine context, NativeHelper helper, String basePath, String saveDir, String lang, String movieLang) {
      engine = context;
      this.basePath = basePath;
      this.saveDir = saveDir;
      this.helper = helper;
      lowMemoryPending = false;
      this.lang = lang;
      this.movieLang = movieLang;
   }
   
   @Override
   public void onClearCache() {
     Log.w("PSEngine", "onClearCache called!");
     nativeLowMemory();
   }
   
   @Override
   public void onDrawFrame(GL10 gl)
   {
      // While idle is false, nothing is drawn and a pending low-memory request waits.
      if (helper.idle.get()) {
         if (lowMemoryPending) {
            Log.w("PSEngine", "Native low memory called!");
            nativeLowMemory();
            lowMemoryPending = false;
         }
         nativeRender();
         // idle is read again after rendering, and the state is posted only if it has become
         // false. The message carries openGLState as what, openGLValue as arg1 and movie as obj.
         if (!helper.idle.get() && helper.openGLState >= 0) {
            Message msg = Message.obtain(engine.messageHandler, helper.openGLState, helper.openGLValue, 0, helper.movie);
            engine.messageHandler.sendMessage(msg);
            // Resetting to -1 stops the same state from being posted again.
            helper.openGLState = -1;
         }
      }
   }
   
   @Override
   public void onSurfaceChanged(GL10 gl, int width, int height)
   {
      nativeResize(width, height);
   }
   
   @Override
   public void onSurfaceCreated(GL10 gl, EGLConfig config)
   {
      DisplayMetrics metrics = new DisplayMetrics();
      engine.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      ((ActivityManager) engine.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
      // The budget is three quarters of the memory above the low-memory threshold, kept between
      // 15,000,000 and 70,000,000 bytes. For example, 200,000,000 available with an 80,000,000
      // threshold gives 90,000,000, which is capped to 70,000,000; memory below the threshold goes
      // negative and becomes 15,000,000.
      long memBytes = (mi.availMem - mi.threshold) * 3 / 4;
      if (memBytes > 70000000)
         memBytes = 70000000;
      if (memBytes < 15000000)
         memBytes = 15000000;
      
      int dpi = (int) metrics.ydpi;
      
      // Views may only be changed on the UI thread, so the hide is posted with runOnUiThread.
      final TextView subtitleText = engine.findViewById(R.id.offLine_subtitleText);
      if (subtitleText != null)
         engine.runOnUiThread(new Runnable() {
            public void run() {
               subtitleText.setVisibility(View.INVISIBLE);
            }});
      
      String localeString = engine.getString(R.string.language);
      // The language comes from the app's string resource, separate from lang and movieLang. The
      // emulator flag is passed as 1 or 0.
      nativeInit(basePath, saveDir, lang, movieLang, localeString, metrics.widthPixels, metrics.heightPixels, dpi, (int) memBytes, 
             engine.config.insideEmulator ? 1 : 0);
   }
}
