// Stand-in for an ImageReader's buffer queue (android.media.ImageReader): the reader's Surface is
// what a camera request targets; when the camera (CameraStandIn) captures into a JPEG reader, a
// real JPEG of the reader's size is encoded with the JDK's ImageIO (honouring JPEG_QUALITY and
// rotated by JPEG_ORIENTATION), queued, and the reader's OnImageAvailableListener is told.
// acquireNextImage()/acquireLatestImage() hand out those pictures as android.media.Image.
package com.ixredex.remotecamera.standins;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ImageReader.class)
public class ImageReaderStandIn {
  private static final List<WeakReference<ImageReader>> readers = new ArrayList<>();
  private static final CameraTestScope scope = new CameraTestScope();

  @RealObject private ImageReader reader;
  private Surface surface;
  private final ArrayDeque<Frame> queued = new ArrayDeque<>();
  private final List<Frame> acquired = new ArrayList<>();
  private boolean closed;

  @Implementation
  protected static void nativeClassInit() {}

  @Implementation
  protected void nativeInit(
      Object weakSelf, int w, int h, int maxImages, long usage, int hwFormat, int dataSpace) {
    synchronized (readers) {
      if (scope.isNewTest()) {
        readers.clear(); // readers of earlier tests
      }
      readers.add(new WeakReference<>(reader));
    }
  }

  @Implementation
  protected Surface nativeGetSurface() {
    if (surface == null) {
      surface = new Surface();
    }
    return surface;
  }

  @Implementation
  protected void nativeClose() {}

  @Implementation
  protected void nativeDiscardFreeBuffers() {}

  @Implementation
  protected void nativeReleaseImage(Image image) {}

  @Implementation
  protected synchronized Image acquireNextImage() {
    if (closed) {
      throw new IllegalStateException("ImageReader is closed");
    }
    if (queued.isEmpty()) {
      return null;
    }
    if (acquired.size() >= reader.getMaxImages()) {
      throw new IllegalStateException(String.format(
          "maxImages (%d) has already been acquired, call #close before acquiring more.",
          reader.getMaxImages()));
    }
    Frame image = queued.poll();
    acquired.add(image);
    return image;
  }

  @Implementation
  protected Image acquireNextImageNoThrowISE() {
    return acquireNextImage();
  }

  @Implementation
  protected synchronized Image acquireLatestImage() {
    while (queued.size() > 1) {
      queued.poll(); // older frames are dropped, as the real reader does
    }
    return acquireNextImage();
  }

  @Implementation
  protected synchronized void close() {
    if (closed) {
      return;
    }
    closed = true;
    ReflectionHelpers.setField(reader, "mIsReaderValid", false);
    reader.setOnImageAvailableListener(null, null);
    for (Frame f : new ArrayList<>(acquired)) {
      f.close();
    }
    queued.clear();
    synchronized (readers) {
      readers.removeIf(r -> r.get() == null || r.get() == reader);
    }
  }

  /** The open ImageReader whose Surface this is, or null. */
  static ImageReader readerFor(Surface target) {
    synchronized (readers) {
      for (WeakReference<ImageReader> ref : readers) {
        ImageReader r = ref.get();
        if (r != null && r.getSurface() == target) {
          return r;
        }
      }
    }
    return null;
  }

  /** The camera wrote a frame into this reader: returns the JPEG bytes, or null if not JPEG. */
  static byte[] deliver(ImageReader reader, int quality, int orientation, long timestamp) {
    ImageReaderStandIn standIn = Shadow.extract(reader);
    if (reader.getImageFormat() != ImageFormat.JPEG || standIn.closed) {
      return null;
    }
    byte[] jpeg = jpeg(reader.getWidth(), reader.getHeight(), quality, orientation);
    synchronized (standIn) {
      // Like a real JPEG Image, it reports the stream's size; the bytes hold the rotated picture.
      standIn.queued.add(
          standIn.new Frame(reader.getWidth(), reader.getHeight(), timestamp, jpeg));
    }
    // What the native buffer queue does when a buffer arrives: tells the listener via its handler.
    ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
        ClassParameter.from(Object.class, new WeakReference<>(reader)));
    return jpeg;
  }

  /** Encodes a plain picture (a gradient with a marked top-left corner) as JPEG. */
  static byte[] jpeg(int width, int height, int quality, int orientation) {
    if (System.getProperty("java.awt.headless") == null) {
      System.setProperty("java.awt.headless", "true");
    }
    int rotation = ((orientation % 360) + 360) % 360;
    boolean swap = rotation == 90 || rotation == 270;
    BufferedImage picture = new BufferedImage(
        swap ? height : width, swap ? width : height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = picture.createGraphics();
    if (rotation != 0) {
      // Rotate the scene clockwise by the requested degrees, as the camera would.
      g.translate(picture.getWidth() / 2.0, picture.getHeight() / 2.0);
      g.rotate(Math.toRadians(rotation));
      g.translate(-width / 2.0, -height / 2.0);
    }
    g.setPaint(new GradientPaint(0, 0, new Color(30, 90, 200), width, height,
        new Color(240, 200, 60)));
    g.fillRect(0, 0, width, height);
    g.setColor(Color.RED);
    g.fillRect(0, 0, Math.max(1, width / 8), Math.max(1, height / 8));
    g.dispose();
    try {
      ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
      ImageWriteParam param = writer.getDefaultWriteParam();
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
        writer.setOutput(out);
        writer.write(null, new IIOImage(picture, null, null), param);
      } finally {
        writer.dispose();
      }
      return bytes.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** One captured picture in the reader, as the app sees it. */
  final class Frame extends Image {
    private final int width;
    private final int height;
    private final ByteBuffer buffer;
    private final Plane[] planes;
    private long timestamp;

    Frame(int width, int height, long timestamp, byte[] jpeg) {
      this.width = width;
      this.height = height;
      this.buffer = ByteBuffer.allocateDirect(jpeg.length);
      buffer.put(jpeg).flip();
      this.timestamp = timestamp;
      mIsImageValid = true;
      planes = new Plane[] {new Plane() {
        @Override
        public int getRowStride() {
          return 0;
        }

        @Override
        public int getPixelStride() {
          return 0;
        }

        @Override
        public ByteBuffer getBuffer() {
          throwISEIfImageIsInvalid();
          return buffer;
        }
      }};
    }

    @Override
    public int getFormat() {
      throwISEIfImageIsInvalid();
      return ImageFormat.JPEG;
    }

    @Override
    public int getWidth() {
      throwISEIfImageIsInvalid();
      return width;
    }

    @Override
    public int getHeight() {
      throwISEIfImageIsInvalid();
      return height;
    }

    @Override
    public long getTimestamp() {
      throwISEIfImageIsInvalid();
      return timestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
      throwISEIfImageIsInvalid();
      this.timestamp = timestamp;
    }

    @Override
    public int getTransform() {
      return 0;
    }

    @Override
    public int getScalingMode() {
      return 0;
    }

    @Override
    public int getPlaneCount() {
      throwISEIfImageIsInvalid();
      return 1;
    }

    @Override
    public Plane[] getPlanes() {
      throwISEIfImageIsInvalid();
      return planes.clone();
    }

    @Override
    public void close() {
      synchronized (ImageReaderStandIn.this) {
        mIsImageValid = false;
        acquired.remove(this);
      }
    }
  }
}
