/*
 * Checks video mode: switching to it, recording with a timer, refusing the audio permission, and a
 * video-capture intent that returns a content URI. Results are read from the screen dump, the
 * "Prefs" preferences, the media rows and the activity's result intent. Each test starts its own
 * Launcher.
 */
package com.ixredex.remotecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixredex.remotecamera.standins.MediaStoreStandIn;
import com.ixredex.remotecamera.start.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Switching to video, recording, and video capture requests. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private final Launcher host = new Launcher();

    private void run(String... commands) throws Exception {
        for (String command : commands) host.command(command.split(" "));
    }

    @Test
    public void switchesToVideoAndRecordsWithTimer() throws Exception {
        host.start(null, null);
        // The digit key 4 switches between photo and video, and video mode stores init_photo_mode
        // as false.
        run("key 4", "wait 300");
        String screen = host.screen();
        assertTrue(screen, screen.contains("\"shutter\" image=ic_video_vector") && screen.contains("toggle_photo_video image=ic_camera_vector"));
        assertFalse(Launcher.prefs().getBoolean("init_photo_mode", true));
        // After 2100 ms the timer reads 0:02. While recording, the camera toggle and the circle
        // menu are not shown.
        run("tap shutter", "wait 2100");
        screen = host.screen();
        assertTrue(screen, screen.contains("video_rec_curr_timer text=\"0:02\""));
        assertFalse(screen, screen.contains("toggle_camera") || screen.contains("menu item 0"));
        // Key 4 again stops the recording. The screen's file lines then list a VID_ .mp4 whose
        // size starts with a digit from 1 to 9, so it is not empty.
        run("key 4", "wait 500");
        screen = host.screen();
        assertTrue(screen, screen.matches("(?s).*file: VID_\\d{8}_\\d{6}_\\d{3}\\.mp4 [1-9].*"));
        assertTrue(screen, screen.contains("toggle_camera") && screen.contains("menu item 0") && !screen.contains("video_rec_curr_timer"));
        assertTrue(MediaStoreStandIn.rows().get(0).data.endsWith(".mp4"));
        // ENTER after the recording shows the camera_fill image on the shutter again.
        run("key ENTER", "wait 300");
        assertTrue(host.screen().contains("\"shutter\" image=camera_fill"));
    }

    @Test
    public void refusedAudioShowsToast() throws Exception {
        // With audio refused, trying to switch to video shows the toast, and the shutter keeps the
        // photo image.
        host.refused.add("audio");
        host.start(null, null);
        run("tap toggle_photo_video");
        assertEquals("Audio permission is needed to record videos", ShadowToast.getTextOfLatestToast());
        assertTrue(host.screen().contains("\"shutter\" image=camera_fill"));
    }

    @Test
    public void videoCaptureRequestReturnsUri() throws Exception {
        host.start("VIDEO_CAPTURE", null);
        String screen = host.screen();
        assertFalse(screen, screen.contains("toggle_photo_video") || screen.contains("last_photo_video_preview"));
        // The first tap starts recording and the second, 1 s later, stops it. The result carries
        // the provider's content URI for the VID_ file and only the read-grant flag.
        run("tap shutter", "wait 1000", "tap shutter", "wait 500");
        Intent result = shadowOf(host.activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(host.activity).getResultCode());
        assertTrue(result.getData().toString(), result.getData().toString().matches("content://com.ixredex.remotecamera.provider/.*VID_.*\\.mp4"));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, result.getFlags());
        assertTrue(host.activity.isFinishing());
    }
}
