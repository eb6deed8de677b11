/*
 * Provides the camera settings lookup and builds output paths for new photos and videos under the
 * save directory held in those settings.
 */
package com.ixredex.remotecamera.util;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.ixredex.remotecamera.settings.CameraSettings;

import kotlin.jvm.internal.Intrinsics;

public final class MediaFiles {
    /**
     * The settings are created from the application context, so the caller's own context is never
     * handed to the factory.
     */
    public static final CameraSettings getSettings(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        CameraSettings.Factory factory = CameraSettings.factory;
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        return factory.create(applicationContext);
    }

    /**
     * Creates the save directory if it is absent, and returns an empty string when the directory
     * neither exists nor can be made. Otherwise the result is that directory followed by IMG_, the
     * timestamp and .jpg when isPhoto is true, or by VID_, the timestamp and .mp4 when it is
     * false.
     */
    public static final String getOutputMediaFile(Context context, boolean isPhoto) {
        Intrinsics.checkNotNullParameter(context, "context");
        File file = new File(getSettings(context).getSavePhotos());
        if (!file.exists() && !file.mkdirs()) {
            return "";
        }
        // Milliseconds in the name keep the stills of a burst apart.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
        if (isPhoto) {
            return file.getPath() + "/IMG_" + timestamp + ".jpg";
        }
        return file.getPath() + "/VID_" + timestamp + ".mp4";
    }
}
