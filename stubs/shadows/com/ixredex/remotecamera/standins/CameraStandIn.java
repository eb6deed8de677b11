// Stand-in for the camera's capture pipeline (a CameraCaptureSession): every request submitted
// with capture() or setRepeatingRequest() is carried out on the caller's handler. Its results
// echo the request's settings with focus locked and exposure/white balance converged, and a
// request that targets a JPEG ImageReader makes that reader receive a real JPEG picture.
// Tests read what reached the camera through the static methods below (they start empty in
// each test).
package com.ixredex.remotecamera.standins;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.media.ImageReader;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class CameraStandIn extends ShadowCameraCaptureSessionImpl {
  private static final long CAPTURE_MILLIS = 100;
  private static final CameraTestScope scope = new CameraTestScope();
  private static CaptureRequest lastRequest;
  private static CaptureRequest lastCaptureRequest;
  private static CaptureRequest lastRepeatingRequest;
  private static final List<CaptureRequest> requests = new ArrayList<>();
  private static byte[] lastJpeg;
  private static long lastTimestamp;
  private static long frameNumber;
  private static int sequenceId;

  @RealObject private CameraCaptureSessionImpl session;
  private List<Surface> outputs; // null when opened through SessionConfiguration: not checked
  private Handler stateHandler;
  private boolean closed;
  private CaptureRequest repeating;
  private CaptureCallback repeatingCallback;
  private Executor repeatingExecutor;
  private int repeatingSequence;

  /** The last request submitted to any session in this test (capture or repeating), or null. */
  public static synchronized CaptureRequest lastRequest() {
    fresh();
    return lastRequest;
  }

  /** The last request submitted with capture() (a still shot, a focus trigger...), or null. */
  public static synchronized CaptureRequest lastCaptureRequest() {
    fresh();
    return lastCaptureRequest;
  }

  /** The last request submitted with setRepeatingRequest() (the preview...), or null. */
  public static synchronized CaptureRequest lastRepeatingRequest() {
    fresh();
    return lastRepeatingRequest;
  }

  /** Every request submitted in this test, in order. */
  public static synchronized List<CaptureRequest> requests() {
    fresh();
    return new ArrayList<>(requests);
  }

  /** The bytes of the last JPEG the camera wrote into an ImageReader in this test, or null. */
  public static synchronized byte[] lastJpeg() {
    fresh();
    return lastJpeg;
  }

  private static synchronized void fresh() {
    if (scope.isNewTest()) {
      resetStandIn();
    }
  }

  void configure(List<Surface> outputs, Handler stateHandler) {
    this.outputs = outputs;
    this.stateHandler = stateHandler;
  }

  static Handler handlerOrCurrent(Handler handler) {
    if (handler != null) {
      return handler;
    }
    Looper looper = Looper.myLooper();
    if (looper == null) {
      throw new IllegalArgumentException("No handler given, and current thread has no looper!");
    }
    return new Handler(looper);
  }

  @Override
  @Implementation(minSdk = VERSION_CODES.P)
  protected int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler h) {
    return startRepeating(request, callback, handlerOrCurrent(h)::post);
  }

  @Override
  @Implementation(minSdk = VERSION_CODES.P)
  protected int setSingleRepeatingRequest(
      CaptureRequest request, Executor executor, CaptureCallback callback) {
    return startRepeating(request, callback, executor);
  }

  @Override
  @Implementation(minSdk = VERSION_CODES.P)
  protected int capture(CaptureRequest request, CaptureCallback callback, Handler h) {
    // A capture takes a frame's time (exposure and readout) before its result comes back.
    Handler handler = handlerOrCurrent(h);
    return submitCapture(request, callback, r -> handler.postDelayed(r, CAPTURE_MILLIS));
  }

  @Override
  @Implementation(minSdk = VERSION_CODES.P)
  protected int captureSingleRequest(
      CaptureRequest request, Executor executor, CaptureCallback callback) {
    return submitCapture(request, callback, executor);
  }

  @Implementation
  protected void stopRepeating() {
    checkOpen();
    repeating = null;
  }

  @Implementation
  protected void abortCaptures() {
    checkOpen();
    repeating = null; // single captures are carried out at once, so none is left to abort
  }

  @Override
  @Implementation(minSdk = VERSION_CODES.P)
  protected void close() {
    if (closed) {
      return;
    }
    closed = true;
    repeating = null;
    CameraCaptureSession.StateCallback callback =
        ReflectionHelpers.getField(session, "mStateCallback");
    if (callback == null) {
      return;
    }
    if (stateHandler != null) {
      stateHandler.post(() -> callback.onClosed(session));
    } else {
      callback.onClosed(session);
    }
  }

  private int startRepeating(CaptureRequest request, CaptureCallback callback, Executor executor) {
    check(request);
    record(request, false);
    repeating = request;
    repeatingCallback = callback;
    repeatingExecutor = executor;
    repeatingSequence = nextSequence();
    int seq = repeatingSequence;
    executor.execute(() -> carryOut(request, callback, seq, false));
    return seq;
  }

  private int submitCapture(CaptureRequest request, CaptureCallback callback, Executor executor) {
    check(request);
    record(request, true);
    int seq = nextSequence();
    executor.execute(() -> carryOut(request, callback, seq, true));
    // The repeating request keeps streaming: it produces another frame after this capture.
    if (repeating != null) {
      CaptureRequest r = repeating;
      CaptureCallback cb = repeatingCallback;
      int rseq = repeatingSequence;
      repeatingExecutor.execute(() -> {
        if (repeating == r) {
          carryOut(r, cb, rseq, false);
        }
      });
    }
    return seq;
  }

  private static synchronized void record(CaptureRequest request, boolean single) {
    fresh();
    lastRequest = request;
    requests.add(request);
    if (single) {
      lastCaptureRequest = request;
    } else {
      lastRepeatingRequest = request;
    }
  }

  private void checkOpen() {
    if (closed) {
      throw new IllegalStateException("Session has been closed; further changes are illegal.");
    }
    CameraDeviceImpl device = ReflectionHelpers.getField(session, "mDeviceImpl");
    if (device != null) {
      ReflectionHelpers.callInstanceMethod(device, "checkIfCameraClosedOrInError");
    }
  }

  private void check(CaptureRequest request) {
    if (request == null) {
      throw new IllegalArgumentException("request must not be null");
    }
    checkOpen();
    if (request.getTargets().isEmpty()) {
      throw new IllegalArgumentException("Each request must have at least one Surface target");
    }
    if (outputs != null) {
      for (Surface target : request.getTargets()) {
        if (outputs.stream().noneMatch(o -> sameSurface(o, target))) {
          throw new IllegalArgumentException(
              "CaptureRequest contains unconfigured Input/Output Surface!");
        }
      }
    }
  }

  /** Two Surfaces feed the same consumer: one object, or made on one SurfaceTexture. */
  private static boolean sameSurface(Surface a, Surface b) {
    if (a == b) {
      return true;
    }
    Object sa = Shadow.extract(a);
    Object sb = Shadow.extract(b);
    return sa instanceof ShadowSurface && sb instanceof ShadowSurface
        && ((ShadowSurface) sa).getSurfaceTexture() != null
        && ((ShadowSurface) sa).getSurfaceTexture() == ((ShadowSurface) sb).getSurfaceTexture();
  }

  /** What the camera does for one frame of a request. */
  private void carryOut(CaptureRequest request, CaptureCallback callback, int seq, boolean last) {
    long timestamp;
    long frame;
    synchronized (CameraStandIn.class) {
      fresh();
      timestamp = Math.max(lastTimestamp + 1, SystemClock.elapsedRealtimeNanos());
      lastTimestamp = timestamp;
      frame = ++frameNumber;
    }
    if (callback != null) {
      callback.onCaptureStarted(session, request, timestamp, frame);
    }
    for (Surface target : request.getTargets()) {
      ImageReader reader = ImageReaderStandIn.readerFor(target);
      if (reader != null) {
        Integer orientation = request.get(CaptureRequest.JPEG_ORIENTATION);
        Byte quality = request.get(CaptureRequest.JPEG_QUALITY);
        byte[] jpeg = ImageReaderStandIn.deliver(
            reader, quality == null ? 95 : quality & 0xff,
            orientation == null ? 0 : orientation, timestamp);
        if (jpeg != null) {
          synchronized (CameraStandIn.class) {
            lastJpeg = jpeg;
          }
        }
      }
    }
    if (callback != null) {
      callback.onCaptureCompleted(session, request, result(request, timestamp, frame, seq));
      if (last) {
        callback.onCaptureSequenceCompleted(session, seq, frame);
      }
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static TotalCaptureResult result(
      CaptureRequest request, long timestamp, long frame, int seq) {
    TotalCaptureResult result = new TotalCaptureResult(new CameraMetadataNative(), seq);
    CameraMetadataNative results = ReflectionHelpers.getField(result, "mResults");
    CameraMetadataNative settings = ReflectionHelpers.getField(request, "mLogicalCameraSettings");
    Map<CameraMetadataNative.Key<?>, Object> entries =
        ReflectionHelpers.getField(Shadow.extract(settings), "characteristics");
    for (Map.Entry<CameraMetadataNative.Key<?>, Object> e : entries.entrySet()) {
      results.set((CameraMetadataNative.Key) e.getKey(), e.getValue());
    }
    results.set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
    results.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED);
    results.set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED);
    results.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
    ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
    ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", frame);
    return result;
  }

  private static synchronized int nextSequence() {
    return ++sequenceId;
  }

  /** Forgets everything recorded; done by itself at the start of each test. */
  public static synchronized void resetStandIn() {
    lastRequest = null;
    lastCaptureRequest = null;
    lastRepeatingRequest = null;
    requests.clear();
    lastJpeg = null;
    lastTimestamp = 0;
    frameNumber = 0;
    sequenceId = 0;
  }
}
