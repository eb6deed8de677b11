package com.ixredex.remotecamera.menu;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.ixredex.remotecamera.callback.IconHost;
import com.ixredex.remotecamera.views.CameraHost;

import kotlin.i.c.i;

/**
 * Base for the capture option menus. The camera view and the icon callback stay null until
 * attachViews runs, which is why subclasses null-check them.
 */
public abstract class BaseMenuFragment extends Fragment implements View.OnClickListener {
    private CameraHost cameraView;
    private IconHost menuCallback;
    private final String logTag = "BaseMenuFragment";
    /**
     * This default stays in place until a subclass sets its own key.
     */
    private String menuKey = "BaseFragment";

    protected final CameraHost getCameraView() {
        return this.cameraView;
    }

    protected final IconHost getMenuCallback() {
        return this.menuCallback;
    }

    public final String getMenuKey() {
        return this.menuKey;
    }

    protected String getLogTag() {
        return this.logTag;
    }

    public final void setMenuKey(String menuKey) {
        i.d(menuKey, "<set-?>");
        this.menuKey = menuKey;
    }

    public final void attachViews(CameraHost cameraHost, IconHost iconHost) {
        // Only the icon callback is checked here. A null camera host is accepted, and subclasses
        // skip camera updates when it is null.
        i.d(iconHost, "cb");
        this.cameraView = cameraHost;
        this.menuCallback = iconHost;
    }

    @Override // androidx.fragment.app.Fragment
    public void g0() {
        super.g0();
        // Subclasses also call clearViewCache after super.g0, so it runs twice. Clearing must stay
        // idempotent.
        clearViewCache();
    }

    public abstract void clearViewCache();
}
