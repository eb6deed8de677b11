/*
 * Takes photos through Launcher commands, then checks the saved JPEG files, the media rows, the
 * capture requests and what the activity returns. photos() lists the files in the save folder
 * whose names follow the IMG_ pattern, and stills() counts the requests whose capture intent is
 * still capture. The tests cover the quality and rotation of a shot, the delay countdown, Enter
 * after a photo, a long-press burst and an image-capture intent that writes to a given file.
 */
package com.ixredex.remotecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CaptureRequest;

import com.ixredex.remotecamera.standins.CameraStandIn;
import com.ixredex.remotecamera.standins.MediaStoreStandIn;
import com.ixredex.remotecamera.start.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Photos, delayed photos, bursts, the last media and capture requests. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    private final Launcher host = new Launcher();

    private File[] photos() {
        // The folder comes from the app's save settings. The pattern wants IMG_, then 8 digits, _,
        // 6 digits, _, 3 digits and .jpg.
        File[] files = new File(com.ixredex.remotecamera.util.MediaFiles.getSettings(host.activity).getSavePhotos())
                .listFiles((dir, name) -> name.matches("IMG_\\d{8}_\\d{6}_\\d{3}\\.jpg"));
        // listFiles gives null when the folder does not exist, so that case counts as no photos.
        return files == null ? new File[0] : files;
    }

    private void run(String... commands) throws Exception {
        for (String command : commands) host.command(command.split(" "));
    }

    @Test
    public void shutterSavesTurnedJpegAndShowsIt() throws Exception {
        // "55" matches setPref's integer pattern, so it is stored as an int. The still request
        // must then carry JPEG_QUALITY 55.
        host.command(new String[]{"pref", "photo_quality", "55"});
        host.start(null, null);
        // The device is turned before the shutter tap, so this orientation enters the photo's
        // rotation.
        run("turn 270", "tap shutter", "wait 1500");
        File[] photos = photos();
        assertEquals(1, photos.length);
        BufferedImage image = ImageIO.read(photos[0]);
        // Back sensor at 90 plus the device turned to 270 degrees (orientation 1, 270): 0, so 4000x3000.
        assertEquals(4000, image.getWidth());
        assertEquals(3000, image.getHeight());
        assertEquals(55, (int) CameraStandIn.lastCaptureRequest().get(CaptureRequest.JPEG_QUALITY));
        assertEquals(photos[0].getPath(), MediaStoreStandIn.rows().get(0).data);
        // Glide decodes the thumbnail on its own threads.
        for (int i = 0; i < 50 && !host.screen().contains("last_photo_video_preview image="); i++) {
            Thread.sleep(100);
            host.idle(100);
        }
        assertTrue(host.screen().contains("last_photo_video_preview image="));
        run("wait 3000", "tap last_photo_video_preview");
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets a content URI from the app's FileProvider authority, not a file path.
        assertTrue(view.getData().toString(), view.getData().toString().startsWith("content://com.ixredex.remotecamera.provider/"));
    }

    @Test
    public void delayCountsDownThenShoots() throws Exception {
        host.command(new String[]{"pref", "take_delay", "3"});
        host.start(null, null);
        // With take_delay 3, ENTER starts the countdown, and the counter reads 3 after 100 ms.
        run("key ENTER", "wait 100");
        assertTrue(host.screen(), host.screen().contains("tv_delay text=\"3\""));
        // At 1300 ms the counter reads 2 and no file exists yet. At 4300 ms the photo is saved and
        // the counter view is gone.
        run("wait 1200");
        assertTrue(host.screen(), host.screen().contains("tv_delay text=\"2\""));
        assertEquals(0, photos().length);
        run("wait 3000");
        assertEquals(1, photos().length);
        assertTrue(!host.screen().contains("tv_delay"));
    }

    private long stills() {
        // Calling equals on the boxed constant means a request without a capture intent (null)
        // counts as false instead of failing to unbox.
        return CameraStandIn.requests().stream().filter(r -> Integer.valueOf(CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE).equals(r.get(CaptureRequest.CONTROL_CAPTURE_INTENT))).count();
    }

    @Test
    public void enterAfterPhotoTakesAnotherAndKeepsBackCamera() throws Exception {
        host.start(null, null);
        // ENTER after a finished shot takes a second one: there are two media rows, and the camera
        // icon is still the back camera's.
        run("tap shutter", "wait 3000", "key ENTER", "wait 3000");
        assertEquals(2, MediaStoreStandIn.rows().size());
        assertTrue(host.screen(), host.screen().contains("toggle_camera image=o_ic_camera_front_vector"));
    }

    @Test
    public void longPressTakesPhotosUntilRelease() throws Exception {
        host.command(new String[]{"pref", "multi_take", "true"});
        host.start(null, null);
        // Holding the shutter 2000 ms with multi_take takes at least 3 stills. After the release
        // at most one more may finish, and each still ends as a saved file.
        run("down shutter", "wait 2000", "up shutter");
        long atRelease = stills();
        assertTrue("stills " + atRelease, atRelease >= 3);
        run("wait 2000");
        assertTrue(stills() <= atRelease + 1);
        assertEquals(stills(), photos().length);
    }

    @Test
    public void imageCaptureRequestWritesToOutputAndEnds() throws Exception {
        File out = File.createTempFile("capture", ".jpg");
        // Launcher prefixes the action with android.media.action. and passes the temp file as a
        // file URI in EXTRA_OUTPUT.
        host.start("IMAGE_CAPTURE_SECURE", out.getPath());
        assertTrue(host.screen(), !host.screen().contains("toggle_photo_video") && !host.screen().contains("last_photo_video_preview"));
        run("tap shutter", "wait 1500");
        // The shot goes only into the given file, not into the save folder. The activity then
        // returns OK and finishes.
        assertTrue(out.length() > 0);
        assertEquals(0, photos().length);
        assertEquals(Activity.RESULT_OK, shadowOf(host.activity).getResultCode());
        assertTrue(host.activity.isFinishing());
    }
}
