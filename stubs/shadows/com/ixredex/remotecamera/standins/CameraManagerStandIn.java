// Stand-in for the phone's camera service: the device has two cameras, "0" (back, with flash)
// and "1" (front), described by real CameraCharacteristics that are installed as soon as the app
// gets a CameraManager. Opening and device/session behaviour come from CameraDeviceStandIn and
// CameraStandIn (plus Robolectric's own ShadowCameraManager, which this extends).
package com.ixredex.remotecamera.standins;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Gives every test the same two fixed cameras, a back one with flash and a front one, whose
 * characteristics are set from constant values rather than read from a device.
 */
@Implements(CameraManager.class)
public class CameraManagerStandIn extends ShadowCameraManager {
  /** Robolectric's internal code for JPEG (HAL_PIXEL_FORMAT_BLOB); ImageFormat.JPEG maps to it. */
  static final int HAL_BLOB = 0x21;

  public static final String BACK = "0";
  public static final String FRONT = "1";

  private static final CameraTestScope scope = new CameraTestScope();

  @RealObject private CameraManager manager;

  @Implementation
  protected void __constructor__(Context context) {
    reflector(CameraManagerReflector.class, manager).__constructor__(context);
    if (scope.isNewTest()) { // once a test: Robolectric's own reset empties the list between tests
      try {
        if (!Arrays.asList(getCameraIdList()).contains(BACK)) {
          addCamera(BACK, characteristics(CameraMetadata.LENS_FACING_BACK, 90, true,
              new Size[] {new Size(4000, 3000), new Size(1440, 1080), new Size(640, 480),
                  new Size(3840, 2160), new Size(1920, 1080), new Size(1280, 720)}));
        }
        if (!Arrays.asList(getCameraIdList()).contains(FRONT)) {
          addCamera(FRONT, characteristics(CameraMetadata.LENS_FACING_FRONT, 270, false,
              new Size[] {new Size(1440, 1080), new Size(640, 480),
                  new Size(1920, 1080), new Size(1280, 720)}));
        }
      } catch (CameraAccessException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * Every camera gets a 4000x3000 active array and a 4x maximum digital zoom, whatever sizes are
   * passed; only facing, sensor orientation, flash and output sizes vary between calls.
   */
  public static CameraCharacteristics characteristics(
      int facing, int sensorOrientation, boolean flash, Size[] sizes) {
    CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics s = Shadow.extract(c);
    s.set(CameraCharacteristics.LENS_FACING, facing);
    s.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
    s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
    s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
    s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
    s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
        CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
        CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
        CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
    s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {
        CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_AUTO,
        CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT, CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT,
        CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT});
    s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, flash
        ? new int[] {CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH,
            CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH}
        : new int[] {CameraMetadata.CONTROL_AE_MODE_ON});
    s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
    StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
    for (Size size : sizes) {
      map.addOutputSize(HAL_BLOB, size); // ImageFormat.JPEG
      map.addOutputSize(size); // SurfaceTexture, MediaRecorder, SurfaceHolder...
    }
    s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
    return c;
  }

  @ForType(CameraManager.class)
  interface CameraManagerReflector {
    @Direct
    void __constructor__(Context context);
  }
}
