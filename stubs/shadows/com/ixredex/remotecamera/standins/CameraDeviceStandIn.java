// Stand-in for an opened camera device (CameraDeviceImpl): builds capture requests from the
// templates a camera HAL would give, and opens capture sessions on the given output Surfaces.
// Opening itself (onOpened via the handler) and close() come from Robolectric's
// ShadowCameraDeviceImpl, which this extends; capture work is done by CameraStandIn.
package com.ixredex.remotecamera.standins;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.view.Surface;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Builds capture requests with fixed template defaults and opens sessions whose callback always
 * gets onConfigured; the requests are then served by CameraStandIn.
 */
@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class CameraDeviceStandIn extends ShadowCameraDeviceImpl {
  @RealObject private CameraDeviceImpl device;

  @Override
  @Implementation
  protected CaptureRequest.Builder createCaptureRequest(int template) {
    int intent;
    int afMode = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
    switch (template) {
      case CameraDevice.TEMPLATE_PREVIEW:
        intent = CameraMetadata.CONTROL_CAPTURE_INTENT_PREVIEW;
        break;
      case CameraDevice.TEMPLATE_STILL_CAPTURE:
        intent = CameraMetadata.CONTROL_CAPTURE_INTENT_STILL_CAPTURE;
        break;
      case CameraDevice.TEMPLATE_RECORD:
        intent = CameraMetadata.CONTROL_CAPTURE_INTENT_VIDEO_RECORD;
        afMode = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        break;
      case CameraDevice.TEMPLATE_VIDEO_SNAPSHOT:
        intent = CameraMetadata.CONTROL_CAPTURE_INTENT_VIDEO_SNAPSHOT;
        afMode = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        break;
      default:
        throw new IllegalArgumentException("Unsupported template " + template);
    }
    CaptureRequest.Builder b = super.createCaptureRequest(template);
    // The defaults a camera HAL fills a template with.
    b.set(CaptureRequest.CONTROL_CAPTURE_INTENT, intent);
    b.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
    b.set(CaptureRequest.CONTROL_AF_MODE, afMode);
    b.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
    b.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
    b.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
    b.set(CaptureRequest.JPEG_QUALITY, (byte) 95);
    b.set(CaptureRequest.JPEG_ORIENTATION, 0);
    return b;
  }

  @Override
  @Implementation(minSdk = VERSION_CODES.P)
  protected void createCaptureSession(
      List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) {
    checkIfCameraClosedOrInError();
    if (outputs == null || outputs.isEmpty()) {
      throw new IllegalArgumentException("A capture session needs at least one output Surface");
    }
    Handler h = CameraStandIn.handlerOrCurrent(handler);
    CameraCaptureSessionImpl session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
    ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mStateCallback", callback);
    ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mDeviceImpl", device);
    CameraStandIn standIn = Shadow.extract(session);
    standIn.configure(new ArrayList<>(outputs), h);
    // Configuration never fails here: onConfigured is posted on every call that passes the checks,
    // whereas the platform can report onConfigureFailed instead.
    h.post(() -> callback.onConfigured(session));
  }
}
