/*
 * Shadow methods share static state. OggInitSlot puts an OggStream into one of 20 slots.
 * OggInitDecoder restarts that stream and writes its rate at byte 0 and its channel count at byte
 * 4, in native order. OggRead decodes from that stream, and OggExitSlot or reset closes it.
 * nativeRender counts frames and runs the Runnable a test put in duringNextFrame once, then drops
 * it.
 */
package com.ixrator.libpsengine;

import com.ixrator.psengine.NativeHelper;
import com.ixrator.psengine.PSEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the native engine libPSEngine, which is not rebuilt: Robolectric shadows serving the
 * native methods of PSEngine, NativeHelper, PSEngineGLSurface and PSEngineRenderer (registered in
 * robolectric.properties). It records what the engine is given for tests to read. The movie text and
 * action it answers, and the calls the engine makes back during a frame, are set by a test's own call.
 */
public class LibPSEngine {
  public static volatile NativeHelper helper;
  public static volatile List<Object> init;
  public static volatile int width;
  public static volatile int height;
  public static final AtomicInteger frames = new AtomicInteger();
  public static final AtomicInteger pauses = new AtomicInteger();
  public static final AtomicInteger lowMemoryCalls = new AtomicInteger();
  public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
  public static volatile String eventThread;
  public static volatile String videoText;
  public static volatile int videoAction;
  public static volatile Runnable duringNextFrame;
  static final OggStream[] streams = new OggStream[20];

  // A new process for each test: forgets what the engine was given and stops the last helper's sound.
  public static void reset() {
    NativeHelper last = ReflectionHelpers.getStaticField(PSEngine.class, "nativeHelper");
    if (last != null && ReflectionHelpers.getField(last, "soundThread") != null) last.release();
    ReflectionHelpers.setStaticField(PSEngine.class, "nativeHelper", null);
    helper = null;
    init = null;
    width = height = 0;
    frames.set(0);
    pauses.set(0);
    lowMemoryCalls.set(0);
    events.clear();
    videoText = null;
    videoAction = 0;
    duringNextFrame = null;
    for (int i = 0; i < streams.length; i++) ShadowNativeHelper.OggExitSlot(i);
  }

  public static boolean isStreamOpen(int slot) {
    return streams[slot] != null;
  }

  @Implements(value = PSEngine.class, isInAndroidSdk = false)
  public static class ShadowPSEngine extends ShadowActivity {
    @Implementation
    protected static void setNativeHelper(NativeHelper nativeHelper) {
      helper = nativeHelper;
    }

    @Implementation
    protected static void nativePause() {
      pauses.incrementAndGet();
    }

    @Implementation
    protected static String nativeVideoGetText() {
      return videoText;
    }

    @Implementation
    protected static int nativeVideoGetAction(int time) {
      return videoAction;
    }
  }

  @Implements(className = "com.ixrator.psengine.PSEngineGLSurface", isInAndroidSdk = false)
  public static class ShadowPSEngineGLSurface extends ShadowGLSurfaceView {
    @Implementation
    protected static void nativeEvent(int type, int par1, int par2) {
      eventThread = Thread.currentThread().getName();
      events.add(type + " " + par1 + " " + par2);
    }

    @Implementation
    protected static void nativeFloatEvent(int type, float par1, float par2, float par3) {
      eventThread = Thread.currentThread().getName();
      events.add(type + " " + par1 + " " + par2 + " " + par3);
    }
  }

  @Implements(className = "com.ixrator.psengine.PSEngineRenderer", isInAndroidSdk = false)
  public static class ShadowPSEngineRenderer {
    @Implementation
    protected static void nativeInit(String dataDirectory, String saveDirectory, String lang, String movieLang, String language,
        int width, int height, int ydpi, int memoryByteBudget, int insideEmulator) {
      init = List.of(dataDirectory, saveDirectory, lang, movieLang, language, width, height, ydpi, memoryByteBudget, insideEmulator);
    }

    @Implementation
    protected static void nativeResize(int w, int h) {
      width = w;
      height = h;
    }

    @Implementation
    protected static void nativeRender() {
      frames.incrementAndGet();
      Runnable calls = duringNextFrame;
      duringNextFrame = null;
      if (calls != null) calls.run();
    }

    @Implementation
    protected static void nativeLowMemory() {
      lowMemoryCalls.incrementAndGet();
    }
  }

  @Implements(value = NativeHelper.class, isInAndroidSdk = false)
  public static class ShadowNativeHelper {
    @Implementation
    protected static int OggInitSlot(int slot, String file, long offset, int length) {
      OggStream stream = new OggStream(file, offset, length);
      if (!stream.open()) {
        stream.close();
        return 0;
      }
      streams[slot] = stream;
      return 1;
    }

    @Implementation
    protected static int OggInitDecoder(int slot, ByteBuffer info) {
      OggStream stream = streams[slot];
      if (stream == null || !stream.open()) return 0;
      info.duplicate().order(ByteOrder.nativeOrder()).putInt(0, stream.info.rate).putInt(4, stream.info.channels);
      return 1;
    }

    @Implementation
    protected static int OggRead(int slot, int pos, int start, ByteBuffer pcm) {
      OggStream stream = streams[slot];
      try {
        return stream == null ? 0 : stream.read(start, pcm);
      } catch (IOException e) {
        return 0;
      }
    }

    @Implementation
    protected static int OggExitSlot(int slot) {
      if (streams[slot] != null) streams[slot].close();
      streams[slot] = null;
      return 1;
    }
  }
}
