/*
 * Drives the camera screen through Launcher's text commands (tap, key, item, touch, turn, wait)
 * and checks the outcome in three places: the text dump from screen(), the values stored in the
 * "Prefs" shared preferences, and the capture requests reported by CameraStandIn. Each test owns a
 * fresh Launcher and starts the activity with no action, so it opens the way the launcher opens
 * it. Commands run in order, and each one ends with the main looper idled, so "wait n" moves the
 * clock n ms for animations and timers. The tests cover the camera switch, the five circle-menu
 * items, zoom, tap-to-focus, icon turning, fading and the double-back exit.
 */
package com.ixredex.remotecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import com.ixredex.remotecamera.model.Resolution;
import com.ixredex.remotecamera.standins.CameraManagerStandIn;
import com.ixredex.remotecamera.standins.CameraStandIn;
import com.ixredex.remotecamera.start.Launcher;
import com.ixredex.remotecamera.views.CameraHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Camera switch, circle menus, zoom, focus and the screen's timed behaviour. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Launcher host = new Launcher();

    /**
     * Splits on single spaces, so every command here must have exactly one space between words.
     */
    private void run(String... commands) throws Exception {
        for (String command : commands) host.command(command.split(" "));
    }

    private String screen() {
        return host.screen();
    }

    /**
     * Preview settings such as the flash mode and the crop region come from the latest repeating
     * request, not from a still capture.
     */
    private CaptureRequest preview() {
        return CameraStandIn.lastRepeatingRequest();
    }

    @Test
    public void switchesCameraAndStoresIt() throws Exception {
        host.start(null, null);
        // The 500 ms wait lets the switch finish before the dump and the prefs are read.
        run("tap toggle_camera", "wait 500");
        assertTrue(screen(), screen().contains("toggle_camera image=ic_camera_rear_vector") && screen().contains("camera state=1"));
        // The camera id is stored as a string: "1" after the switch, then "0" after the switch
        // back.
        assertEquals("1", Launcher.prefs().getString("last_used_camera_2", null));
        // The digit key 3 (KEYCODE_3) switches the camera the same way the toggle button does.
        run("key 3", "wait 500");
        assertTrue(screen().contains("toggle_camera image=o_ic_camera_front_vector"));
        assertEquals("0", Launcher.prefs().getString("last_used_camera_2", null));
    }

    @Test
    public void menusStoreChoicesAndReachTheCamera() throws Exception {
        // A front camera with 4:3 sizes alone.
        CameraManagerStandIn cameras = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class));
        // The cameras are replaced before start(), so the activity only ever sees the two 4:3
        // sizes for the front camera.
        cameras.removeCamera(CameraManagerStandIn.FRONT);
        cameras.addCamera(CameraManagerStandIn.FRONT, CameraManagerStandIn.characteristics(CameraMetadata.LENS_FACING_FRONT, 270, false,
                new Size[] {new Size(1440, 1080), new Size(640, 480)}));
        host.start(null, null);
        // Item 0 opens the flash menu, and flash off is the selection it shows at start.
        run("item 0", "wait 300");
        assertTrue(screen(), screen().contains("iv_flash_off image=ic_flash_off_select selected"));
        run("tap iv_flash_on");
        // A stored flash state of 1 goes with CONTROL_AE_MODE_ON_ALWAYS_FLASH in the preview
        // request.
        assertEquals(1, Launcher.prefs().getInt("flashlight_state", -1));
        assertTrue(screen().contains("\"menu item 0\" image=ic_flash_on_select"));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, (int) preview().get(CaptureRequest.CONTROL_AE_MODE));
        // A photo/video switch turns the flash off: stored, shown and in the menu, as the camera has it.
        run("tap toggle_photo_video", "wait 800", "tap toggle_photo_video", "wait 800", "item 0", "wait 500");
        assertEquals(0, Launcher.prefs().getInt("flashlight_state", -1));
        assertTrue(screen(), screen().contains("\"menu item 0\" image=ic_flash_off_select") && screen().contains("iv_flash_off image=ic_flash_off_select selected"));
        run("tap iv_flash_on", "wait 300");
        assertTrue(screen().contains("\"menu item 0\" image=ic_flash_on_select"));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, (int) preview().get(CaptureRequest.CONTROL_AE_MODE));
        // Item 1 is the ratio menu, and 16:9 on the back camera gives 3840x2160.
        run("item 1", "wait 300", "tap iv_res_169", "wait 300");
        assertEquals(new Resolution(3840, 2160), StartTest.camera(host).getCurrentResolution());
        assertTrue(screen().contains("\"menu item 1\" image=ic_ratio_169_select") && screen().contains("iv_res_169 image=ic_ratio_169_select selected"));
        // The ratio menu opens on a camera without a 16:9 size, where 16:9 changes nothing.
        run("key 3", "wait 500", "item 1", "wait 300", "tap iv_res_169", "wait 300");
        assertEquals(new Resolution(1440, 1080), StartTest.camera(host).getCurrentResolution());
        assertTrue(screen(), screen().contains("\"menu item 1\" image=ic_ratio_43_select") && screen().contains("iv_res_43 image=ic_ratio_43_select selected"));
        run("key 3", "wait 500");
        // Key 3 first returns to the back camera. Then item 2 sets multi-take, item 3 sets the
        // delay and item 4 sets white balance.
        run("item 2", "wait 300", "tap iv_multi");
        assertTrue(Launcher.prefs().getBoolean("multi_take", false) && screen().contains("\"menu item 2\" image=ic_multi_select"));
        run("item 3", "wait 300", "tap iv_delay_10");
        assertEquals(10, Launcher.prefs().getInt("take_delay", 0));
        assertTrue(screen().contains("\"menu item 3\" image=ic_miaobiao_10_select"));
        run("item 4", "wait 300", "tap iv_auto");
        assertTrue(Launcher.prefs().getBoolean("camera_awb", false) && screen().contains("\"menu item 4\" image=ic_auto_select"));
        // The menu hides 6 s after it opened and opens again.
        run("wait 6000");
        assertFalse(screen().contains("iv_auto"));
        run("item 4", "wait 300");
        assertTrue(screen().contains("iv_auto image=ic_auto_select selected"));
        // The 12 s wait covers the 10 s delay chosen on item 3, so the last capture request is the
        // delayed still, and it carries AWB auto.
        run("tap shutter", "wait 12000");
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_AUTO, (int) CameraStandIn.lastCaptureRequest().get(CaptureRequest.CONTROL_AWB_MODE));
    }

    /**
     * Builds a two-finger event at y=200 with the fingers at 160 - spread and 160 + spread, so
     * spreads of 100, 200 and 300 widen the gap from 200 to 400 to 600 px. The pointer count is 2
     * even for ACTION_DOWN.
     */
    private static MotionEvent pinch(int action, float spread) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = 160 + (i == 0 ? -spread : spread);
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void zoomsByBarKeysAndPinchAndFocusesOnTap() throws Exception {
        host.start(null, null);
        // Two steps up and one step down leave progress at 10, so one key step moves the bar 10.
        run("key VOLUME_UP", "key VOLUME_UP", "key VOLUME_DOWN");
        assertTrue(screen().contains("zoom_seekbar progress=10"));
        // progress 10 of 100 with max zoom 4: zoom 1.4, so 4000 / 1.4 wide.
        assertEquals(2857, preview().get(CaptureRequest.SCALER_CROP_REGION).width());
        CameraHost camera = StartTest.camera(host);
        // Spreading the fingers zooms in, so the crop region after the pinch must be narrower than
        // this width.
        int before = preview().get(CaptureRequest.SCALER_CROP_REGION).width();
        camera.dispatchTouchEvent(pinch(MotionEvent.ACTION_DOWN, 100));
        // The pointer index 1 is shifted into the action, which marks the second finger landing.
        camera.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        camera.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 200));
        camera.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 300));
        assertTrue(preview().get(CaptureRequest.SCALER_CROP_REGION).width() < before);
        // Taps view_holder at (100, 200). The 50 ms wait lets the focus request go out before
        // lastCaptureRequest is read.
        run("touch 100 200", "wait 50");
        CaptureRequest focus = CameraStandIn.lastCaptureRequest();
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) focus.get(CaptureRequest.CONTROL_AF_TRIGGER));
        Rect region = focus.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect();
        assertTrue(region.toString(), !region.isEmpty());
        // Child 2 of view_holder is the focus circle, and child 1 is CameraHost. The circleX and
        // showing fields are read by reflection, so renaming them breaks this test.
        View circle = ((android.view.ViewGroup) host.find("view_holder")).getChildAt(2);
        assertEquals(100f, (float) ReflectionHelpers.getField(circle, "circleX"), 0.01);
        assertTrue((boolean) ReflectionHelpers.getField(circle, "showing"));
    }

    @Test
    public void iconsTurnButtonsFadeAndBackTwiceExits() throws Exception {
        // Set before start() so the activity reads it. With it false, the controls are allowed to
        // fade.
        host.command(new String[]{"pref", "keep_settings_visible", "false"});
        host.start(null, null);
        // A turn to 90 degrees rotates the icons to -90, and a turn to 270 rotates them to 90.
        run("turn 90", "wait 500");
        assertTrue(screen(), screen().contains("toggle_camera image=o_ic_camera_front_vector rotation=-90.0"));
        run("turn 270", "wait 500");
        assertTrue(screen(), screen().contains("\"shutter\" image=camera_fill rotation=90.0"));
        // After 3000 ms without input, the photo/video toggle is dumped with alpha 0.
        run("wait 3000");
        assertTrue(screen(), screen().contains("toggle_photo_video image=ic_video_vector alpha=0.0"));
        // A second BACK 2500 ms after the first does not close the activity, but one more BACK
        // 1000 ms after that does.
        run("key BACK", "wait 2500", "key BACK");
        assertFalse(host.activity.isFinishing());
        run("wait 1000", "key BACK");
        assertTrue(host.activity.isFinishing());
    }
}
