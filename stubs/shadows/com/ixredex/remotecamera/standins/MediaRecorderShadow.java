// Stands in for MediaRecorder's encoder: prepare() creates the output file, stop() writes a small text
// "video" (size, frame rate, bit rate, orientation, duration) there. Builds on Robolectric's ShadowMediaRecorder.
package com.ixredex.remotecamera.standins;

import android.media.MediaRecorder;
import android.os.SystemClock;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class MediaRecorderShadow extends ShadowMediaRecorder {
  private int orientationHint;
  private long startedAt;

  @Implementation
  protected void setOutputFile(File file) { setOutputFile(file.getAbsolutePath()); }

  @Implementation
  protected void setOrientationHint(int degrees) {
    if (degrees != 0 && degrees != 90 && degrees != 180 && degrees != 270) {
      throw new IllegalArgumentException("Unsupported angle: " + degrees);
    }
    orientationHint = degrees;
  }

  public int getOrientationHint() { return orientationHint; }

  /** Like the real one: fails (IOException) if the output file cannot be created; creates it empty. */
  @Implementation
  @Override
  protected void prepare() {
    if (getOutputPath() == null && getOutputFileDescriptor() == null) throw new IllegalStateException("No output file set");
    if (getOutputPath() != null) {
      try {
        new FileOutputStream(getOutputPath()).close();
      } catch (IOException e) {
        throw MediaRecorderShadow.<RuntimeException>sneaky(e); // MediaRecorder.prepare() declares IOException
      }
    }
    super.prepare();
  }

  @Implementation
  @Override
  protected void start() {
    if (getState() != STATE_PREPARED) throw new IllegalStateException("start called in state " + getState());
    startedAt = SystemClock.elapsedRealtime();
    super.start();
  }

  @Implementation
  @Override
  protected void stop() {
    if (getState() != STATE_RECORDING) throw new IllegalStateException("stop called in state " + getState());
    long durationMs = SystemClock.elapsedRealtime() - startedAt;
    // Writes one line of plain text instead of encoded media, whereas the real MediaRecorder
    // writes audio and video encoded in the chosen output format.
    String text = "STAND-IN VIDEO " + getVideoWidth() + "x" + getVideoHeight() + " fps=" + getVideoFrameRate()
        + " bitrate=" + getVideoEncodingBitRate() + " encoder=" + getVideoEncoder() + " audioEncoder=" + getAudioEncoder()
        + " format=" + getOutputFormat() + " orientation=" + orientationHint + " durationMs=" + durationMs + "\n";
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    try {
      if (getOutputPath() != null) {
        try (OutputStream out = new FileOutputStream(getOutputPath())) { out.write(bytes); }
      } else {
        FileDescriptor fd = getOutputFileDescriptor(); // owned by the caller: not closed here
        new FileOutputStream(fd).write(bytes);
      }
    } catch (IOException e) {
      throw new RuntimeException("stop failed", e);
    }
    super.stop();
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> T sneaky(Throwable t) throws T { throw (T) t; }
}
