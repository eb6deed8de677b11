/*
 * Runs MainActivity under Robolectric and plays the device and the user from text commands. The
 * commands come either from standard input through main() and run(), or from tests that call
 * command, start and screen directly. start() adds an accelerometer, pauses the choreographer to
 * 16 ms frames and builds the activity. Every command ends with idle(0). idle() steps the main
 * looper in 100 ms slices and answers each new permission request from the refused set before each
 * slice. screen() renders the state as text: the view tree or the finish result, then the latest
 * toast, the next started activity and the files in the save folder.
 */
package com.ixredex.remotecamera.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ixredex.remotecamera.activities.MainActivity;
import com.ixredex.remotecamera.views.CameraHost;
import com.ixredex.remotecamera.views.UpCircleMenuLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts the app under Robolectric, its host here, and plays the host's part from commands read
 * from standard input, one a line (see README). Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Holds the short names "camera", "storage" and "audio". Any permission other than camera or
     * audio counts as storage.
     */
    public final Set<String> refused = new HashSet<>();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /**
     * getLastRequestedPermission keeps returning the same request, so remembering it stops one
     * request from being answered twice.
     */
    private ShadowActivity.PermissionsRequest answered;

    public static void main(String[] args) {
        // Runs the single @Test below under the Robolectric runner, so stdin commands execute
        // inside the emulated Android. The exit code is 0 only if it passed and exactly one test
        // ran.
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println("! " + failure.getTrace()));
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> lines = new ArrayList<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // All of stdin is read first, so the commands start only once the input has ended.
        for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
        for (String line : lines) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                // Splits on any whitespace, so typed lines may use several spaces or tabs.
                command(line.split("\\s+"));
            } catch (Exception ex) {
                System.out.println("! " + ex);
                // Rethrown so the test fails and main() exits with 1.
                throw ex;
            }
        }
        // An activity still open at the end is taken through pause, stop and destroy.
        if (activity != null && !activity.isFinishing()) controller.pause().stop().destroy();
    }

    /** The phone's part: an accelerometer for the orientation listener. */
    public static void device() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /**
     * c[0] is the verb, and a missing argument throws ArrayIndexOutOfBoundsException. An unknown
     * verb is printed, not thrown. The idle(0) at the end runs whatever the command posted.
     */
    public void command(String[] c) throws Exception {
        switch (c[0]) {
            case "pref": setPref(c[1], c[2]); break;
            case "refuse": refused.add(c[1]); break;
            case "start": start(c.length > 1 ? c[1] : null, c.length > 2 ? c[2] : null); break;
            case "tap": find(c[1]).performClick(); break;
            // "item n" clicks the nth item view of the circle menu, counting from 0.
            case "item": menu().getItemViews().get(Integer.parseInt(c[1])).performClick(); break;
            // Down and up land at (1, 1) inside the view's own coordinates.
            case "down": touch(find(c[1]), MotionEvent.ACTION_DOWN, 1, 1); break;
            case "up": touch(find(c[1]), MotionEvent.ACTION_UP, 1, 1); break;
            case "key": key(c[1]); break;
            case "touch": touchPreview(Float.parseFloat(c[1]), Float.parseFloat(c[2])); break;
            case "turn": turn(Integer.parseInt(c[1])); break;
            case "wait": idle(Long.parseLong(c[1])); break;
            case "screen": System.out.print(screen()); break;
            default: System.out.println("! unknown command " + c[0]);
        }
        idle(0);
    }

    public static SharedPreferences prefs() {
        // The tests read this same "Prefs" file, so what setPref writes is what the app sees.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    }

    private static void setPref(String key, String value) {
        SharedPreferences.Editor editor = prefs().edit();
        // The type is picked from the text. A leading quote forces a string with every quote
        // removed ('10' gives "10"). true or false gives a boolean. An optional minus followed by
        // digits gives an int. Anything else is a string.
        if (value.startsWith("'")) editor.putString(key, value.replace("'", ""));
        else if (value.equals("true") || value.equals("false")) editor.putBoolean(key, Boolean.parseBoolean(value));
        else if (value.matches("-?\\d+")) editor.putInt(key, Integer.parseInt(value));
        else editor.putString(key, value);
        // apply() updates the in-memory values at once, so reads right after see the new value.
        editor.apply();
    }

    /** Builds MainActivity for the action (null: the launcher), with EXTRA_OUTPUT when a file is given. */
    public MainActivity start(String action, String output) throws InterruptedException {
        device();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // "VIDEO_CAPTURE" becomes "android.media.action.VIDEO_CAPTURE", while a name that already
        // has a dot is kept as given.
        if (action != null) intent.setAction(action.contains(".") ? action : "android.media.action." + action);
        if (output != null) intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(output)));
        // A fresh process: FileProvider keeps the roots it read in a static cache.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Frames (layout, animations) come every 16 ms of the clock, as on a phone.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // setup() brings the activity to resumed. The 1000 ms idle then answers the startup
        // permission requests and lets the camera open.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(1000);
        return activity;
    }

    /**
     * Answers each permission request: granted unless its short name (camera, storage, audio) is
     * refused. The system's permission dialog pauses the activity and resumes it after the answer.
     */
    private void answerPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) return;
        answered = request;
        // Gives one answer per requested permission, in the request's order.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String name = request.requestedPermissions[i];
            boolean refuse = name.equals(Manifest.permission.CAMERA) ? refused.contains("camera")
                    : name.equals(Manifest.permission.RECORD_AUDIO) ? refused.contains("audio") : refused.contains("storage");
            results[i] = refuse ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            // Granted permissions are also granted to the application, so later permission checks
            // succeed.
            if (!refuse) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(name);
        }
        // Pausing before the result and resuming after it follows the lifecycle that the
        // permission dialog causes.
        controller.pause();
        // Clearing this Activity field lets the activity make another permission request.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Not resumed if the result handler finished the activity, as happens when storage is
        // refused.
        if (!activity.isFinishing()) controller.resume();
    }

    /** Lets time pass on the main looper, answering permission requests as they come. */
    public void idle(long millis) throws InterruptedException {
        long step = 100;
        for (long done = 0; ; done += step) {
            if (activity != null) answerPermissions();
            // Each slice is min(100, remaining). For idle(250) the slices are 100, 100, 50 and
            // then 0, and the loop breaks once done reaches 300.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, Math.max(0, millis - done))));
            // Background threads (image loading) get some real time too.
            if (millis > 0) Thread.sleep(20);
            if (done >= millis) break;
        }
        if (activity != null) answerPermissions();
        // A final idle runs everything already due, including anything the last permission answer
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public View find(String idName) {
        // The shutter is the circle menu's centre view, which is looked up by this name instead of
        // by an id.
        if (idName.equals("shutter")) return menu().getCenterView();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return activity.findViewById(id);
    }

    private UpCircleMenuLayout menu() {
        return (UpCircleMenuLayout) find("circle_menu");
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at (x, y) with no meta state, recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap on the preview at (x, y) of view_holder. */
    public void touchPreview(float x, float y) {
        View holder = find("view_holder");
        touch(holder, MotionEvent.ACTION_DOWN, x, y);
        touch(holder, MotionEvent.ACTION_UP, x, y);
    }

    /** Presses and releases a key by its KeyEvent name without KEYCODE_ (ENTER, 3, VOLUME_UP, BACK). */
    public void key(String name) {
        // "VOLUME_UP" maps to KEYCODE_VOLUME_UP, and "3" maps to KEYCODE_3.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Turns the device so that the accelerometer reads this orientation angle. */
    public void turn(int degrees) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Gravity of 9.8 split by the angle: 0 degrees gives (0, 9.8), 90 gives (-9.8, 0), and 270
        // gives (9.8, 0).
        double rad = Math.toRadians(90 - degrees);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setTimestamp(SystemClock.elapsedRealtimeNanos())
                .setValues(new float[]{(float) (-9.8 * Math.cos(rad)), (float) (9.8 * Math.sin(rad)), 0f}).build());
    }

    /** The visible views with id, state, text and image, then toasts, files and the result. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        // A finishing activity prints its result instead of its views: OK as a word, any other
        // code as a number, plus the result data URI and flags when present.
        if (activity.isFinishing()) {
            ShadowActivity shadow = shadowOf((Activity) activity);
            Intent data = shadow.getResultIntent();
            out.append("finished: result ").append(shadow.getResultCode() == Activity.RESULT_OK ? "OK" : shadow.getResultCode())
                    .append(data != null && data.getData() != null ? " " + data.getData() + " flags " + data.getFlags() : "").append('\n');
        } else {
            dump(activity.getWindow().getDecorView(), out);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) out.append("toast: ").append(toast).append('\n');
        Intent started = shadowOf((Activity) activity).peekNextStartedActivity();
        // The next started activity is only peeked, not consumed, and permission-request intents
        // are left out.
        if (started != null && !started.getAction().contains("REQUEST_PERMISSIONS")) out.append("started: ").append(started.getAction()).append(' ').append(started.getData()).append('\n');
        // Files are listed from the save_photos folder if it is set, otherwise from the public
        // DCIM folder.
        String folder = prefs().getString("save_photos", null);
        File[] files = new File(folder != null ? folder
                : android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM).getPath()).listFiles();
        if (files != null) for (File f : files) out.append("file: ").append(f.getName()).append(' ').append(f.length()).append('\n');
        return out.toString();
    }

    private void dump(View view, StringBuilder out) {
        // An invisible view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String line = "";
        // Only ids from the app's own package are named. android.R.id.content and ids whose names
        // cannot be found are left unnamed.
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content && view.getResources() != null) {
            try {
                if (view.getResources().getResourcePackageName(view.getId()).equals(activity.getPackageName())) {
                    line = view.getResources().getResourceEntryName(view.getId());
                }
            } catch (Exception ignored) { }
        }
        if (view.getContentDescription() != null) line += " \"" + view.getContentDescription() + "\"";
        if (view instanceof ImageView) {
            // mResource is set when the image comes from a resource id. Otherwise the drawable's
            // source resource is used, and as a last resort its class name.
            int res = ReflectionHelpers.getField(view, "mResource");
            Drawable drawable = ((ImageView) view).getDrawable();
            if (res == 0 && drawable != null) res = shadowOf(drawable).getCreatedFromResId();
            if (res > 0) line += " image=" + view.getResources().getResourceEntryName(res);
            else if (drawable != null) line += " image=" + drawable.getClass().getSimpleName();
            if (view.isSelected()) line += " selected";
        }
        if (view instanceof TextView) line += " text=\"" + ((TextView) view).getText() + "\"";
        if (view instanceof CameraHost) line += "camera state=" + ((CameraHost) view).getCameraState();
        if (view instanceof ProgressBar) line += " progress=" + ((ProgressBar) view).getProgress();
        // Views with nothing to report print only their class and size, and only if they are
        // leaves. Alpha and rotation are added only when they differ from 1 and 0.
        if (!line.isEmpty()) {
            if (view.getAlpha() != 1f) line += " alpha=" + view.getAlpha();
            if (view.getRotation() != 0f) line += " rotation=" + view.getRotation();
            out.append(view.getClass().getSimpleName()).append(' ').append(line.trim()).append('\n');
        } else if (!(view instanceof ViewGroup)) {
            out.append(view.getClass().getSimpleName()).append(' ').append(view.getWidth()).append('x').append(view.getHeight()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
