package com.ixredex.remotecamera.callback;

/**
 * Told by the menus which icon the circle menu item for a key ("flash", "ratio", "single",
 * "delay", "awb") shows now.
 */
public interface IconHost {
    void setMenuIcon(String key, int resId);
}
