/*
 * Android activity that runs the native engine: it loads the native library, fills a list of game
 * entries through the abstract startGame, runs the startup and storage-permission flow, and then
 * starts the engine on a GL surface. The NativeHelper is static and created once per process;
 * later engine starts only restart its sound thread. A movie swaps the content view to a
 * SurfaceView layout driven by a MediaPlayer, and onCompletion brings back a new GL surface.
 * Unlock flags live in private SharedPreferences under device-bound hashed keys. Accelerometer
 * readings go to the GL surface as float events.
 */
package com.ixrator.psengine;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixrator.polda1cze.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

public abstract class PSEngine extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, SensorEventListener {
  private static NativeHelper nativeHelper;
  public PSEngineGLSurface glSurface;
  public String dataPath;
  public String deviceId;
  public FileInputStream videoStream;
  public Handler messageHandler;
  public MovieInfo videoInfo;
  public int videoRotation;
  public boolean videoPending;
  public int displayWidth;
  public int displayHeight;
  public boolean paused;
  public int pendingState;
  public boolean running;
  public boolean permissionRequested;
  public StartupManager startup;
  public EngineConfig config;
  private boolean prepared;
  private boolean videoSizeKnown;
  private boolean sensorEnabled;
  private SensorManager sensorManager;
  public Sensor accelerometer;
  Handler handler;
  MediaPlayer mediaPlayer;
  private LaunchTask launcher;
  TextView subtitleView;
  private SurfaceHolder surfaceHolder;
  static {
    System.loadLibrary("PSEngine");
  }

  private static native void setNativeHelper(NativeHelper nativeHelper);
  private static native void nativePause();
  static native String nativeVideoGetText();
  static native int nativeVideoGetAction(int time);

  /**
   * Fields declared at the end of the class are set up here, before onCreate runs.
   */
  public PSEngine() {
    videoSizeKnown = false;
    prepared = false;
    entries = new LinkedList();
    messageHandler = new MessageDispatcher(this);
    touchListener = new VideoTouchListener(this);
    progressTask = new ProgressTask(this);
  }

  // Hashes the given key together with the device identifiers so stored flags are bound to this device.
  public String computeDeviceId(String prefName) {
    String s = null;

    try {
      s = Settings.System.getString(getContentResolver(), "android_id");
    } catch (Exception e) {
    }

    String sn = null;

    // Below API 9 the serial comes from the hidden SystemProperties class; from API 9 on it comes
    // from Build.SERIAL through reflection. Any failure leaves it null.
    if (Build.VERSION.SDK_INT < 9) {
      try {
        Class<?> c = Class.forName("android.os.SystemProperties");
        Method get = c.getMethod("get", String.class);
        sn = (String) (get.invoke(c, "ro.serialno"));
      } catch (Exception e) {
      }
    }
    else {
      try {
        Class<?> c = Class.forName("android.os.Build");
        Field field = c.getField("SERIAL");
        sn = field.get(field).toString();
      } catch (Exception e) {
      }

      if (sn != null) {
        if (sn.equals("unknown")) {
          sn = null;
        }
      }
    }

    if (sn != null)
      Log.d("Serial", sn);

    // A null android id or serial is left out of the digest, so the key changes when either
    // becomes readable or unreadable.
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update("7ab4kjfdgkhcw@x7bnsdfh0934857gh5".getBytes());

      if (s != null) md.update(s.getBytes());
      if (sn != null) md.update(sn.getBytes());
      md.update(prefName.getBytes());
      md.update("sldaifq80a9734df5htr8956hj".getBytes());

      byte[] mdbytes = md.digest();
      StringBuilder sb = new StringBuilder();
      // Each MD5 byte becomes two lowercase hex digits, high nibble first, giving 32 characters.
      // For example, byte -1 gives (-1 >> 4) & 0xF = 15, then 15, so it becomes "ff".
      for (byte mdbyte : mdbytes) {
        sb.append(Integer.toHexString((mdbyte >> 4) & 0xF));
        sb.append(Integer.toHexString(mdbyte & 0xF));
      }

      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      // Without MD5 the plain key is used, so flags are no longer tied to the device.
      return prefName;
    }
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (startup != null && startup.activityResultHandler != null && startup.activityResultHandler.handleActivityResult(requestCode, resultCode, data))
      return;

    super.onActivityResult(requestCode, resultCode, data);
  }

  public void onLowMemory() {
    Log.w("PSEngine", "Low memory warning!");
    if (glSurface != null) glSurface.renderer.lowMemoryPending = true;
  }

  /**
   * Returns null for an index out of range. Each call hashes the id and rereads the preference to
   * refresh unlocked.
   */
  public GameEntry getGameEntry(int pos) {
    if (pos < 0 || pos >= entries.size())
      return null;

    GameEntry e = (GameEntry)entries.get(pos);
    e.unlocked.set(loadPreference(e.id));

    return e;
  }

  public void startLauncher() {
    permissionRequested = false;

    // On API 23 and later, a shown permission dialog defers the launch. The flow then resumes from
    // the dialog listeners or onRequestPermissionsResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && showPermissionDialog()) return;

    launcher = new LaunchTask();
    launcher.activity = this;
    launcher.start();
  }

  public void startEngine(String dpath, String deviceId, String lang, String movieLang) {
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
      WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


    // The helper is static and handed to native code only once. A later start, for example after
    // the activity is recreated, reuses it and just restarts its sound thread.
    if (nativeHelper == null) {
      nativeHelper = new NativeHelper(this, dpath, deviceId);
      Log.d("PSEngine", "NativeHelper before not null");
      setNativeHelper(nativeHelper);
      Log.d("PSEngine", "NativeHelper after");
    } else {
      nativeHelper.restart();
    }

    glSurface = new PSEngineGLSurface(this, nativeHelper, dpath, deviceId, lang, movieLang);

    setContentView(glSurface);

    glSurface.bringToFront();
    glSurface.requestFocus();

    accelerometer = null;

    sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

    if (sensorManager != null)
      accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    // The accelerometer starts unregistered; setSensorListening turns it on.
    sensorEnabled = false;
  }

  public void addGameEntry(String id, String displayName, String data, String preview, String background, String resources, String serialNumbers) {
    entries.add(new GameEntry(id, displayName, data, preview, background, resources, serialNumbers));
  }

  public abstract void startGame();

  /**
   * Clearing removes the key, so loadPreference falls back to its false default.
   */
  public void savePreference(String id, boolean set) {
    String prefName = computeDeviceId(id);
    SharedPreferences p = getPreferences(MODE_PRIVATE);
    SharedPreferences.Editor e = p.edit();

    if (set) {
      e.putBoolean(prefName, true);
    } else {
      e.remove(prefName);
    }

    e.commit();
  }

  /**
   * videoPending makes sure only the first finish call, from this method or onVideoFinished,
   * returns to the GL view and sends its event. Here it sends 6 when aborted by the user and 7
   * otherwise.
   */
  public void onVideoFinishedByUser(boolean userAborted) {
    if (!videoPending) return;

    videoPending = false;
    onCompletion(null);
    glSurface.sendIntEvent(userAborted ? 6 : 7, 0, 0);
  }

  public void onVideoFinished(boolean abort) {
    if (!videoPending) return;

    videoPending = false;
    onCompletion(null);

    // Sends 11 on abort and 12 otherwise.
    glSurface.sendIntEvent(abort ? 11 : 12, 0, 0);
  }

  public boolean loadPreference(String id) {
    String prefName = computeDeviceId(id);
    SharedPreferences p = getPreferences(MODE_PRIVATE);
    return p.getBoolean(prefName, false);
  }

  public void requestStoragePermission() {
    permissionRequested = false;

    boolean requestStorage;
    // Storage permission is asked only when hasExternalStorageAccess returns true and
    // WRITE_EXTERNAL_STORAGE is not granted; otherwise perms is an empty array.
    if (!hasExternalStorageAccess()) requestStorage = false;
    else requestStorage = PermissionUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

    startup.preparePermissions();

    String perms[] = new String[requestStorage ? 1 : 0];
    if (requestStorage)
      perms[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    // Set just before the request so that onRequestPermissionsResult accepts the answer.
    permissionRequested = true;
    requestPermissions(perms, 0);
  }

  public void setSensorListening(boolean b) {
    if (sensorManager == null || accelerometer == null) return;
    // Duplicate calls do nothing, so the listener is never registered twice.
    if (b && sensorEnabled) return;
    if (!b && !sensorEnabled) return;

    sensorEnabled = b;

    if (b) sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    else sensorManager.unregisterListener(this);
  }

  /**
   * Below API 23 this is always true, and it is false when storage is not mounted. It is also true
   * when the files dir is missing or not writable, when there are no OBB dirs, or when an OBB dir
   * cannot be listed or written. It is false when a non-null OBB dir is listable and writable and
   * no earlier dir returned true. When every OBB entry is null, write stays true.
   */
  public boolean hasExternalStorageAccess() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) return false;

    File dir = getExternalFilesDir(null);
    if (dir == null) return true;
    if (!dir.canWrite()) return true;

    File[] dirs = getObbDirs();
    if (dirs == null || dirs.length == 0) return true;

    boolean write = true;
    for (File f : dirs) {
      if (f == null) continue;

      if (f.listFiles() == null) return true;
      if (!f.canWrite()) return true;
      write = false;
    }

    return write;
  }

  public void exitApp() {
    finish();
  }

  public boolean showPermissionDialog() {
    String body = getString(R.string.sd_perm1) + "\n\n";

    boolean requestStorage;
    if (!hasExternalStorageAccess()) requestStorage = false;
    else requestStorage = PermissionUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

    if (requestStorage) {
      body = body + getString(R.string.sd_perm) + "\n\n";
    }

    // Runs whether or not a dialog follows.
    startup.preparePermissions();

    if (requestStorage) {
      body = body + getString(R.string.sd_perm2);
    }
    else {
      // When storage permission is not needed, no dialog is shown and false tells callers to go
      // on.
      return false;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.sd_title));
    builder.setMessage(body);
    builder.setPositiveButton(getString(R.string.grant_perm), new GrantPermissionListener(this));
    builder.setNegativeButton(getString(R.string.cancel), new DenyPermissionListener(this));
    AlertDialog alert = builder.create();
    alert.show();

    return true;
  }

  public void startVideo() {
    try {
      subtitleView = findViewById(R.id.offLine_subtitleText);

      if (subtitleView != null) {
        subtitleView.setTextColor(Color.BLACK);
        subtitleView.setText("Video starting");
      }

      videoStream = new FileInputStream(videoInfo.path);


      mediaPlayer = new MediaPlayer();
      // Plays only the byte range of the file given by the movie offset and length.
      mediaPlayer.setDataSource(videoStream.getFD(), videoInfo.offset, videoInfo.length);
      mediaPlayer.setDisplay(surfaceHolder);
      mediaPlayer.prepare();
      mediaPlayer.setOnCompletionListener(this);
      mediaPlayer.setOnPreparedListener(this);
      mediaPlayer.setOnVideoSizeChangedListener(this);
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }
    catch (Exception e) {
      Log.e("PSEngine", "error: " + e.getMessage(), e);
      // Any setup failure is reported to messageHandler as message 5.
      Message m = Message.obtain(messageHandler, 5, 0, 0);
      messageHandler.sendMessage(m);
    }
  }

  /**
   * Drops any earlier player first. Playback begins only after the new surface exists, through
   * surfaceCreated and then startVideo.
   */
  public void initVideoView() {
    releaseVideo();

    setContentView(R.layout.lib_main);

    SurfaceView surfaceView = findViewById(R.id.svMain);
    surfaceView.setOnTouchListener(touchListener);

    surfaceHolder = surfaceView.getHolder();
    surfaceHolder.addCallback(this);
    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

  }

  public void onAccuracyChanged(Sensor sensor, int a) {
  }

  /**
   * Also called directly with null after a finished or invalid video. A new GL surface with empty
   * path, id and language strings replaces the video layout, and idle goes back to true.
   */
  public void onCompletion(MediaPlayer mp) {
    nativeHelper.idle.set(true);

    glSurface = new PSEngineGLSurface(this, nativeHelper,
      "", "", "", "");
    setContentView(glSurface);
    releaseVideo();
    glSurface.setFocusable(true);
    glSurface.setFocusableInTouchMode(true);
    glSurface.bringToFront();
    glSurface.requestFocus();
  }

  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    running = true;
    config = new EngineConfig();
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    videoPending = false;
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    sensorEnabled = false;


    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

    entries.clear();
    startGame();
    startup = new StartupManager(this);
    startLauncher();
  }

  protected void onDestroy() {
    running = false;
    super.onDestroy();

    releaseVideo();

    if (startup != null) startup.dispose();

    // glSurface is set only once the engine has started, so the sound thread is stopped only if it
    // was ever created.
    if (glSurface != null && nativeHelper != null)
      nativeHelper.release();


  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is swallowed by returning true without passing it to super, so it never closes the
    // activity.
    return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);

  }

  protected void onPause() {
    super.onPause();

    // sensorEnabled stays as is, so onResume can register the listener again.
    if (sensorManager != null && sensorEnabled)
      sensorManager.unregisterListener(this);

    // A non-null glSurface means startEngine has run, so nativeHelper exists here.
    if (glSurface != null) {
      nativePause();
      glSurface.pauseRendering();
      nativeHelper.pause();
      nativeHelper.idle.set(true);
    }

    releaseVideo();
  }

  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    // Playback starts only once prepared and the video size are both known. Whichever of this and
    // onVideoSizeChanged comes second calls startVideoPlayback.
    if (videoSizeKnown) startVideoPlayback();

    subtitleView = findViewById(R.id.offLine_subtitleText);

    if (subtitleView != null) {
      subtitleView.setVisibility(TextView.INVISIBLE);
      handler = new Handler();
      handler.post(progressTask);
    }
  }

  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    if (permissions.length == 0 || !permissionRequested) return;
    permissionRequested = false;

    if (requestCode == 0) {
      // When no dialog is needed any more, the process is killed if hasExternalStorageAccess
      // returns true. Otherwise the launcher starts.
      if (!showPermissionDialog()) {
        if (hasExternalStorageAccess()) {
          android.os.Process.killProcess(android.os.Process.myPid());
        }
        else {
          launcher = new LaunchTask();
          launcher.activity = this;
          launcher.start();
        }
      }
    }
    else if (requestCode == 1) {
      startup.onPermissionResult();
    }
  }

  protected void onResume() {
    super.onResume();

    if (sensorManager != null && accelerometer != null && sensorEnabled)
      sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    if (glSurface != null) {
      glSurface.resumeRendering();
      nativeHelper.resume();
    }
  }

  public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

    float x = event.values[0];
    float y = event.values[1];
    float z = event.values[2];

    // Readings are scaled into units of g and negated. A device lying flat reads about 9.81 on z,
    // which is sent as about -1.0.
    x = -x / SensorManager.GRAVITY_EARTH;
    y = -y / SensorManager.GRAVITY_EARTH;
    z = -z / SensorManager.GRAVITY_EARTH;

    glSurface.sendFloatEvent(0, x, y, z);
  }

  public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    if (width == 0 || height == 0) {
      Log.e("PSEngine", "invalid video width(" + width + ") or height(" + height + ")");
      onCompletion(null);
      return;
    }

    videoSizeKnown = true;
    if (prepared) startVideoPlayback();
  }

  private void releaseVideo() {
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }

    try {
      if (videoStream != null) videoStream.close();
    } catch (IOException e) {
    }
    videoStream = null;

    if (handler != null) handler.removeCallbacks(progressTask);

    handler = null;
    // Both readiness flags are cleared, so the next video again waits for preparation and size.
    prepared = false;
    videoSizeKnown = false;
  }

  private void startVideoPlayback() {
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    // The video surface is sized to the full display in pixels, without regard to the video's
    // aspect ratio.
    surfaceHolder.setFixedSize(dm.widthPixels, dm.heightPixels);
    mediaPlayer.start();
  }

  public void surfaceChanged(SurfaceHolder sh, int f, int w, int h) {
  }

  public void surfaceCreated(SurfaceHolder sh) {
    startVideo();
  }

  public void surfaceDestroyed(SurfaceHolder sh) {
  }

  public LinkedList entries;

  private View.OnTouchListener touchListener;

  private Runnable progressTask;
}
