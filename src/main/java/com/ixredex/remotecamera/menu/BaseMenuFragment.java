package com.ixredex.remotecamera.menu;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.ixredex.remotecamera.callback.IconHost;
import com.ixredex.remotecamera.views.CameraHost;

import kotlin.jvm.internal.Intrinsics;

/**
 * Base for the capture option menus. The camera view and the icon callback stay null until
 * bind runs, which is why subclasses null-check them.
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
        Intrinsics.checkNotNullParameter(menuKey, "menuKey");
        this.menuKey = menuKey;
    }

    public final void bind(CameraHost cameraHost, IconHost iconHost) {
        // Only the icon callback is checked here. A null camera host is accepted, and subclasses
        // skip camera updates when it is null.
        Intrinsics.checkNotNullParameter(iconHost, "iconHost");
        this.cameraView = cameraHost;
        this.menuCallback = iconHost;
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        // Subclasses also call clearViewCache after super.onDestroyView, so it runs twice. Clearing must stay
        // idempotent.
        clearViewCache();
    }

    public abstract void clearViewCache();
}
