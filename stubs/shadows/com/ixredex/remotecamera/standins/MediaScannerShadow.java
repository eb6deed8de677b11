// Stands in for MediaScannerConnection: scanning a file adds it to MediaStoreStandIn and reports its content uri.
package com.ixredex.remotecamera.standins;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaScannerConnection.class)
public class MediaScannerShadow extends ShadowMediaScannerConnection {
  @RealObject private MediaScannerConnection self;
  private boolean connected;

  /** Inserts an existing file (mime from the extension when null); null uri if missing or not image/video. */
  static Uri scanOne(String path, String mimeType) {
    if (path == null || !new File(path).isFile()) return null;
    return MediaStoreStandIn.add(new File(path).getAbsolutePath(), mimeType);
  }

  /** Rows are added at once; each onScanCompleted(path, uri) is posted to the main Looper. */
  @Implementation
  protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
      OnScanCompletedListener callback) {
    ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback); // keeps getSavedPaths()
    Handler main = new Handler(Looper.getMainLooper());
    for (int i = 0; i < paths.length; i++) {
      String path = paths[i];
      Uri uri = scanOne(path, mimeTypes != null && i < mimeTypes.length ? mimeTypes[i] : null);
      if (callback != null) main.post(() -> callback.onScanCompleted(path, uri));
    }
  }

  /** Like Android 10+: connects at once and calls onMediaScannerConnected() directly. */
  @Implementation
  protected void connect() {
    synchronized (this) {
      if (connected) return;
      connected = true;
    }
    MediaScannerConnectionClient client = ReflectionHelpers.getField(self, "mClient");
    if (client != null) client.onMediaScannerConnected();
  }

  @Implementation
  protected synchronized void disconnect() { connected = false; }

  @Implementation
  protected synchronized boolean isConnected() { return connected; }

  @Implementation
  protected void scanFile(String path, String mimeType) {
    if (!isConnected()) throw new IllegalStateException("not connected to MediaScannerService");
    Uri uri = scanOne(path, mimeType);
    MediaScannerConnectionClient client = ReflectionHelpers.getField(self, "mClient");
    if (client != null) new Handler(Looper.getMainLooper()).post(() -> client.onScanCompleted(path, uri));
  }
}
