/*
 * Checks startup: stored settings are applied, some are reset at start, and a refused storage
 * permission ends the app with a toast. camera() is also used by ControlsTest to reach CameraHost
 * as child 1 of view_holder.
 */
package com.ixredex.remotecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixredex.remotecamera.start.Launcher;
import com.ixredex.remotecamera.views.CameraHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Opening the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Launcher host = new Launcher();

    static CameraHost camera(Launcher host) {
        // Depends on the child order inside view_holder: index 1 is the CameraHost.
        return (CameraHost) ((android.view.ViewGroup) host.find("view_holder")).getChildAt(1);
    }

    @Test
    public void opensTheCameraScreenWithStoredSettings() throws Exception {
        // The prefs are written before start(). turn_flash_off_at_startup and
        // always_open_back_camera override the stored flash 1 and camera "1", so afterwards flash
        // is 0 and camera "0", while the 10 s delay is kept.
        host.command(new String[]{"pref", "flashlight_state", "1"});
        host.command(new String[]{"pref", "turn_flash_off_at_startup", "true"});
        host.command(new String[]{"pref", "take_delay", "10"});
        host.command(new String[]{"pref", "last_used_camera_2", "1"});
        host.command(new String[]{"pref", "always_open_back_camera", "true"});
        host.start(null, null);
        String screen = host.screen();
        assertTrue(screen, screen.contains("camera state=1"));
        // The dump prints one view per line with its class name first, so this checks all five
        // menu items and the shutter in this exact order.
        assertTrue(screen, screen.contains("\"menu item 0\" image=ic_flash_off_select\nImageView \"menu item 1\" image=ic_ratio_43_select\n"
                + "ImageView \"menu item 2\" image=ic_single_select\nImageView \"menu item 3\" image=ic_miaobiao_10_select\n"
                + "ImageView \"menu item 4\" image=ic_adv_select\nImageView \"shutter\" image=camera_fill"));
        assertTrue(screen, screen.contains("toggle_camera image=o_ic_camera_front_vector"));
        assertTrue(screen, screen.contains("zoom_seekbar progress=0"));
        assertEquals(0, Launcher.prefs().getInt("flashlight_state", -1));
        assertEquals("0", Launcher.prefs().getString("last_used_camera_2", null));
    }

    @Test
    public void refusedPermissionShowsToastAndCloses() throws Exception {
        // Refused before start(), so the first permission answer denies storage.
        host.refused.add("storage");
        host.start(null, null);
        assertEquals("Storage permission is needed to save photos", ShadowToast.getTextOfLatestToast());
        assertTrue(host.activity.isFinishing());
    }
}
