/*
 * open seeks to offset, takes the first page and feeds three header packets to Info. When the
 * decoder runs dry, read asks nextPacket for another packet, and nextPacket asks nextPage for
 * pages. nextPage reads at most 4096 of the remaining length bytes at a time. Samples are scaled
 * by 32767 and clamped to 16 bits.
 */
package com.ixrator.libpsengine;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Part of the stand-in for the native engine libPSEngine: an Ogg Vorbis stream stored in a file at
 * offset, length bytes, decoded with JOrbis.
 */
class OggStream {
  private String file;
  private long offset;
  private int length;
  private RandomAccessFile in;
  private long remaining;
  private SyncState sync;
  private StreamState stream;
  private Page page;
  private Packet packet;
  private DspState dsp;
  private Block block;
  private float[][][] pcm = new float[1][][];
  private int[] index;
  Info info;

  OggStream(String file, long offset, int length) {
    this.file = file;
    this.offset = offset;
    this.length = length;
  }

  // (Re)starts decoding at the first sample; false when the stream is not Ogg Vorbis.
  boolean open() {
    close();
    try {
      in = new RandomAccessFile(file, "r");
      in.seek(offset);
      remaining = length;
      sync = new SyncState();
      sync.init();
      stream = new StreamState();
      page = new Page();
      packet = new Packet();
      info = new Info();
      info.init();
      Comment comment = new Comment();
      comment.init();
      if (!nextPage()) return false;
      stream.init(page.serialno());
      stream.pagein(page);
      for (int i = 0; i < 3; i++) {
        if (!nextPacket() || info.synthesis_headerin(comment, packet) < 0) return false;
      }
      dsp = new DspState();
      dsp.synthesis_init(info);
      block = new Block(dsp);
      index = new int[info.channels];
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  // Signed 16-bit interleaved PCM into out from byte start up to its limit, continuing where decoding
  // stopped; the bytes written, 0 at the end.
  int read(int start, ByteBuffer out) throws IOException {
    int channels = info.channels;
    int at = start;
    while (out.limit() - at >= 2 * channels) {
      int n = dsp.synthesis_pcmout(pcm, index);
      if (n == 0) {
        if (!nextPacket()) break;
        if (block.synthesis(packet) == 0) dsp.synthesis_blockin(block);
        continue;
      }
      n = Math.min(n, (out.limit() - at) / (2 * channels));
      for (int i = 0; i < n; i++) {
        for (int c = 0; c < channels; c++) {
          float v = pcm[0][c][index[c] + i] * 32767;
          out.putShort(at, (short) Math.max(-32768, Math.min(32767, v)));
          at += 2;
        }
      }
      dsp.synthesis_read(n);
    }
    return at - start;
  }

  void close() {
    try {
      if (in != null) in.close();
    } catch (IOException e) {
    }
    in = null;
  }

  private boolean nextPacket() throws IOException {
    int r;
    while ((r = stream.packetout(packet)) != 1) {
      if (r == 0) {
        if (!nextPage()) return false;
        stream.pagein(page);
      }
    }
    return true;
  }

  private boolean nextPage() throws IOException {
    int r;
    while ((r = sync.pageout(page)) != 1) {
      if (r == 0) {
        int n = (int) Math.min(4096, remaining);
        int at = sync.buffer(n);
        n = n > 0 ? in.read(sync.data, at, n) : -1;
        if (n <= 0) return false;
        sync.wrote(n);
        remaining -= n;
      }
    }
    return true;
  }
}
