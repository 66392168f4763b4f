/*
 * Checks movie playback requested by the engine. PlayMovie hands a byte range of a file to the
 * media player, and subtitles follow the engine's action every 100 ms. A touch or a failed open
 * returns to the game view. Each test ends by waiting for the engine's finishing event, 6 after a
 * skip and 7 after a failed open.
 */
package com.ixrator.psengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.ixrator.libpsengine.LibPSEngine;
import com.ixrator.polda1cze.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class MovieTest extends EngineTest {
  @Test
  public void movieFromTheEnginePlaysWithSubtitlesUntilATouchSkipsIt() throws Exception {
    launch();
    File file = new File(activity.getCacheDir(), "movies.dat");
    Files.write(file.toPath(), new byte[100]);
    // Every data source is reported as a 5000 ms movie.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));

    // Offset 10 and length 50 are forwarded as they are: the player reads 50 bytes of the opened
    // file starting at byte 10.
    frame(() -> helper.PlayMovie(10, 50, file.getPath()));
    SurfaceView video = activity.findViewById(R.id.svMain);
    activity.surfaceCreated(video.getHolder());
    MediaPlayer player = activity.mediaPlayer;
    assertEquals(DataSource.toDataSource(activity.videoStream.getFD(), 10, 50), shadowOf(player).getDataSource());
    activity.onPrepared(player);
    activity.onVideoSizeChanged(player, 640, 360);
    assertTrue(player.isPlaying());
    // The game renderer still runs engine frames while the movie plays.
    activity.glSurface.renderer.onDrawFrame(null);
    assertEquals(1, LibPSEngine.frames.get());

    TextView subtitle = activity.findViewById(R.id.offLine_subtitleText);
    LibPSEngine.videoText = "Ahoj";
    LibPSEngine.videoAction = 3;
    // Advancing the looper 100 ms runs one subtitle poll against the new action.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(View.VISIBLE, subtitle.getVisibility());
    assertEquals("Ahoj", subtitle.getText().toString());
    LibPSEngine.videoAction = 0;
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(View.INVISIBLE, subtitle.getVisibility());

    // A touch on the video returns the game view, marks the helper idle and ends as event 6.
    video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    assertSame(activity.glSurface, shadowOf(activity).getContentView());
    assertTrue(helper.idle.get());
    await(() -> LibPSEngine.events.contains("6 0 0"));
  }

  @Test
  public void movieThatCannotBeOpenedEndsThroughMessage5() throws Exception {
    launch();
    // A path that cannot be opened ends the movie through message 5; the game view returns and the
    // engine sees event 7.
    frame(() -> helper.PlayMovie(0, 10, "/no/such/movie"));
    activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.svMain)).getHolder());
    idle();

    assertSame(activity.glSurface, shadowOf(activity).getContentView());
    await(() -> LibPSEngine.events.contains("7 0 0"));
  }
}
