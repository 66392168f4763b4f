/*
 * Drives the helper's sound calls against a real Ogg stream stored at byte 1000 of an archive,
 * followed by 500 spare bytes. Each AudioTrack write is captured per track: its format, the frames
 * written and the time of the first write. The tests cover playback, slot limits, volume and
 * delay, stopping, and how pause, resume and destroy reach the sound thread.
 */
package com.ixrator.psengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.ixrator.libpsengine.LibPSEngine;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// The engine's sound calls on a 0.4 s stereo 22050 Hz Ogg Vorbis stream stored inside a larger archive.
public class SoundTest extends EngineTest {
  static final int OFFSET = 1000;
  /**
   * 0.4 s × 22050 Hz = 8820 frames per play.
   */
  static final int FRAMES = 8820;
  String archive;
  int length;
  List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
  Map<AudioTrack, Integer> framesWritten = new ConcurrentHashMap<>();
  Map<AudioTrack, AudioFormat> formats = new ConcurrentHashMap<>();
  volatile long firstWrite;
  int highest;

  @Before
  public void storeTheSoundAndListen() throws Exception {
    launch();
    byte[] ogg = Files.readAllBytes(new File(getClass().getResource("/tone.ogg").toURI()).toPath());
    length = ogg.length;
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    data.write(new byte[OFFSET]);
    data.write(ogg);
    data.write(new byte[500]);
    File file = new File(activity.getCacheDir(), "sounds.dat");
    Files.write(file.toPath(), data.toByteArray());
    archive = file.getPath();
    ShadowAudioTrack.addAudioDataListener((track, audio, format) -> {
      if (firstWrite == 0) firstWrite = SystemClock.uptimeMillis();
      if (!tracks.contains(track)) tracks.add(track);
      formats.put(track, format);
      // Stereo 16-bit PCM is 4 bytes per frame, so a write of n bytes adds n / 4 frames.
      framesWritten.merge(track, audio.length / 4, Integer::sum);
    });
  }

  /**
   * Assigns the stored tone by its offset and length, returning a slot id or -1.
   */
  int assign() {
    return helper.SoundAssign(0, OFFSET, length, archive);
  }

  @Test
  public void assignedSoundsPlayTheirDecodedPcmSideBySide() throws Exception {
    int first = assign();
    int second = assign();
    helper.SoundPlay(first, 0, 1f);
    helper.SoundPlay(second, 0, 1f);
    assertEquals(1, helper.SoundPlaying(first));
    await(() -> {
      // The highest position is kept while waiting, because the check only needs it to have risen
      // above 0 at some point.
      highest = Math.max(highest, helper.SoundGetPos(first));
      return helper.SoundPlaying(first) == 0 && helper.SoundPlaying(second) == 0;
    });

    assertTrue(highest > 0);
    assertEquals(2, tracks.size());
    for (AudioTrack track : tracks) {
      assertEquals(22050, formats.get(track).getSampleRate());
      assertEquals(2, formats.get(track).getChannelCount());
      // Each track must get 8820 frames give or take 10%, that is, within 882.
      assertTrue(Math.abs(framesWritten.get(track) - FRAMES) < FRAMES / 10);
    }
  }

  @Test
  public void missingOrForeignStreamsFullSlotsAndUnknownIdsGiveNothing() {
    // A missing file gives -1, and so does the range 0 to 1000, which holds zeros rather than an
    // Ogg stream.
    assertEquals(-1, helper.SoundAssign(0, OFFSET, length, archive + ".missing"));
    assertEquals(-1, helper.SoundAssign(0, 0, OFFSET, archive));
    // Slots are handed out in order from 0; one more assignment than MAX_SLOTS gives -1.
    for (int i = 0; i < NativeHelper.MAX_SLOTS; i++) assertEquals(i, assign());
    assertEquals(-1, assign());

    // Calls with the unknown id 99 are ignored: nothing plays and nothing is freed, so the table
    // stays full.
    helper.SoundPlay(99, 0, 1f);
    helper.SoundUnassign(99);
    assertEquals(0, helper.SoundPlaying(99));
    assertEquals(-1, assign());
    for (int i = 0; i < NativeHelper.MAX_SLOTS; i++) assertEquals(0, helper.SoundPlaying(i));
  }

  @Test
  public void volumeReachesTheTrackAndADelayedSoundStartsNoSooner() throws Exception {
    int id = assign();
    long played = SystemClock.uptimeMillis();
    // A later volume call overrides the one given to SoundPlay, and the 300 ms delay holds back
    // the first write.
    helper.SoundPlay(id, 300, 0.5f);
    helper.SoundSetVolume(id, 0.25f);
    await(() -> !tracks.isEmpty());

    assertTrue(firstWrite - played >= 300);
    assertEquals(0.25f, (float) ReflectionHelpers.getField(tracks.get(0), "mLeftVolume"), 0);
  }

  @Test
  public void stopAndUnassignFreeTheSlotAndCloseTheDecoder() throws Exception {
    int playing = assign();
    int idle = assign();
    helper.SoundPlay(playing, 0, 1f);
    // Stopping a playing slot and unassigning an idle one both close its decoder and free the
    // slot; its position then reads -1.
    helper.SoundStop(playing);
    helper.SoundUnassign(idle);

    await(() -> !LibPSEngine.isStreamOpen(0) && !LibPSEngine.isStreamOpen(1));
    assertEquals(-1, helper.findSlot(playing));
    assertEquals(-1, helper.findSlot(idle));
    assertEquals(-1, helper.SoundGetPos(playing));
  }

  @Test
  public void lifecyclePausesResumesRestartsAndReleasesThePlayer() throws Exception {
    int id = assign();
    helper.SoundPlay(id, 0, 1f);
    await(() -> !tracks.isEmpty());
    controller.pause();
    assertEquals(AudioTrack.PLAYSTATE_PAUSED, tracks.get(0).getPlayState());
    // While paused, two end-check periods (200 ms) pass without the sound ending, since paused
    // slots are not stepped.
    pass(SoundSlot.END_CHECK_MS * 2);
    assertEquals(1, helper.SoundPlaying(id));
    controller.resume();
    assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(0).getPlayState());
    await(() -> helper.SoundPlaying(id) == 0);

    // After restart the slot plays on a new track; destroy releases that track and closes its
    // decoder stream.
    helper.restart();
    helper.SoundPlay(id, 0, 1f);
    await(() -> tracks.size() == 2);
    controller.pause().stop().destroy();
    assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(1).getState());
    assertEquals(0, helper.SoundPlaying(id));
    assertFalse(LibPSEngine.isStreamOpen(1));
  }
}
