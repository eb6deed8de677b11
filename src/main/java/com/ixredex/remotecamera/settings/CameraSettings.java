/*
 * Stores camera preferences as typed key/value pairs. Each setter writes one key through edit()
 * and apply() on the object x() returns, and every getter reads the same key back with a fixed
 * default. Renaming a key string orphans any value stored under the old name. getSavePhotos also
 * repairs its own stored value, and the nested Factory builds instances from a Context.
 */
package com.ixredex.remotecamera.settings;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class CameraSettings extends b.d.a.m.b_2 {
    /**
     * Shared Factory instance; each create call returns a new CameraSettings.
     */
    public static final CameraSettings.Factory factory = new CameraSettings.Factory(null);

    public CameraSettings(@NotNull Context context) {
        // super(context) runs before the null check, so a null context reaches the superclass
        // constructor before checkNotNullParameter can reject it.
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public final void setAlwaysOpenBackCamera(boolean enabled) {
        this.x().edit().putBoolean("always_open_back_camera", enabled).apply();
    }

    /**
     * The index is stored as given; no range check is made here, and the other index setters
     * behave the same way.
     */
    public final void setBackPhotoResolutionIndex(int index) {
        this.x().edit().putInt("back_photo_resolution_index_2", index).apply();
    }

    public final void setBackVideoResolutionIndex(int index) {
        this.x().edit().putInt("back_video_resolution_index_2", index).apply();
    }

    public final void setFlipPhotos(boolean enabled) {
        this.x().edit().putBoolean("flip_photos", enabled).apply();
    }

    public final void setFocusBeforeCapture(boolean enabled) {
        this.x().edit().putBoolean("focus_before_capture_2", enabled).apply();
    }

    public final void setFrontPhotoResolutionIndex(int index) {
        this.x().edit().putInt("front_photo_resolution_index_2", index).apply();
    }

    public final void setFrontVideoResolutionIndex(int index) {
        this.x().edit().putInt("front_video_resolution_index_2", index).apply();
    }

    public final void setInitPhotoMode(boolean enabled) {
        this.x().edit().putBoolean("init_photo_mode", enabled).apply();
    }

    public final void setKeepSettingsVisible(boolean enabled) {
        this.x().edit().putBoolean("keep_settings_visible", enabled).apply();
    }

    public final void setLastUsedCamera(@NotNull String cameraId) {
        Intrinsics.checkNotNullParameter(cameraId, "cameraId");
        this.x().edit().putString("last_used_camera_2", cameraId).apply();
    }

    public final void setMultiTake(boolean enabled) {
        this.x().edit().putBoolean("multi_take", enabled).apply();
    }

    public final void setSound(boolean enabled) {
        this.x().edit().putBoolean("sound", enabled).apply();
    }


    public final void setVolumeButtonsAsShutter(boolean enabled) {
        this.x().edit().putBoolean("volume_buttons_as_shutter", enabled).apply();
    }

    /**
     * Boolean defaults differ per key: flip_photos, focus_before_capture_2, init_photo_mode,
     * keep_settings_visible, save_photo_metadata and volume_buttons_as_shutter default to true,
     * and the other boolean keys default to false.
     */
    public final boolean isAlwaysOpenBackCamera() {
        return this.x().getBoolean("always_open_back_camera", false);
    }

    public final boolean isCameraAwb() {
        return this.x().getBoolean("camera_awb", false);
    }

    /**
     * Each resolution index defaults to 0 when nothing has been stored.
     */
    public final int getBackPhotoResolutionIndex() {
        return this.x().getInt("back_photo_resolution_index_2", 0);
    }

    public final int getBackVideoResolutionIndex() {
        return this.x().getInt("back_video_resolution_index_2", 0);
    }

    public final int getFlashlightState() {
        return this.x().getInt("flashlight_state", 0);
    }

    public final boolean isFlipPhotos() {
        return this.x().getBoolean("flip_photos", true);
    }

    public final boolean isFocusBeforeCapture() {
        return this.x().getBoolean("focus_before_capture_2", true);
    }

    public final int getFrontPhotoResolutionIndex() {
        return this.x().getInt("front_photo_resolution_index_2", 0);
    }

    public final int getFrontVideoResolutionIndex() {
        return this.x().getInt("front_video_resolution_index_2", 0);
    }

    public final boolean isInitPhotoMode() {
        return this.x().getBoolean("init_photo_mode", true);
    }

    public final boolean isKeepSettingsVisible() {
        return this.x().getBoolean("keep_settings_visible", true);
    }

    @NotNull
    public final String getLastUsedCamera() {
        // Falls back to "0" when no camera was stored; the check keeps a stored null from reaching
        // the @NotNull return.
        String cameraId = this.x().getString("last_used_camera_2", "0");
        Intrinsics.checkNotNull(cameraId);
        return cameraId;
    }

    public final boolean isMultiTake() {
        return this.x().getBoolean("multi_take", false);
    }

    public final int getPhotoQuality() {
        // Defaults to 80; setPhotoQuality stores any int without clamping.
        return this.x().getInt("photo_quality", 80);
    }



    public final boolean isSavePhotoMetadata() {
        return this.x().getBoolean("save_photo_metadata", true);
    }

    @NotNull
    public final String getSavePhotos() {
        // The default is the public DCIM directory, computed again on every call.
        String path = this.x().getString("save_photos", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString());
        // fall back to DCIM when the stored folder no longer exists
        if (!(new File(path)).exists() || !(new File(path)).isDirectory()) {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
            // Persisting the fallback makes this getter write. If a chosen folder is deleted, this
            // read and later ones return the DCIM path, and the old path is lost.
            this.setSavePhotos(path);
        }

        Intrinsics.checkNotNull(path);
        return path;
    }

    public final int getTakeDelay() {
        return this.x().getInt("take_delay", 0);
    }

    public final boolean isTurnFlashOffAtStartup() {
        return this.x().getBoolean("turn_flash_off_at_startup", false);
    }

    public final boolean isVolumeButtonsAsShutter() {
        return this.x().getBoolean("volume_buttons_as_shutter", true);
    }

    public final boolean isSound() {
        return this.x().getBoolean("sound", false);
    }

    public final void setCameraAwb(boolean enabled) {
        this.x().edit().putBoolean("camera_awb", enabled).apply();
    }


    /**
     * Stored as a plain int; readers get 0 until a state has been set.
     */
    public final void setFlashlightState(int state) {
        this.x().edit().putInt("flashlight_state", state).apply();
    }

    public final void setPhotoQuality(int quality) {
        this.x().edit().putInt("photo_quality", quality).apply();
    }

    public final void setSavePhotoMetadata(boolean enabled) {
        this.x().edit().putBoolean("save_photo_metadata", enabled).apply();
    }

    public final void setSavePhotos(@NotNull String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        this.x().edit().putString("save_photos", path).apply();
    }

    public final void setTakeDelay(int delay) {
        this.x().edit().putInt("take_delay", delay).apply();
    }

    public final void setTurnFlashOffAtStartup(boolean enabled) {
        this.x().edit().putBoolean("turn_flash_off_at_startup", enabled).apply();
    }

    public static final class Factory {

        private Factory() {
        }

        /**
         * The marker argument is ignored; this constructor only forwards to the private one, which
         * the static factory field uses.
         */
        public Factory(DefaultConstructorMarker constructorMarker) {
            this();
        }

        @NotNull
        public final CameraSettings create(@NotNull Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            return new CameraSettings(context);
        }
    }
}
