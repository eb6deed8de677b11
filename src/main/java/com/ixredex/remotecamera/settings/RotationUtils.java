/*
 * Maps rotation code 1 to 270 degrees, 2 to 90, and anything else to 0.
 */
package com.ixredex.remotecamera.settings;

public final class RotationUtils {
    public static final int toDegrees(int rotation) {
        return rotation != 1 ? (rotation != 2 ? 0 : 90) : 270;
    }
}
