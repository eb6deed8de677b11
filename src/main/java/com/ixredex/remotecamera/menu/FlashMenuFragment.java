package com.ixredex.remotecamera.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashMap;

import com.ixredex.remotecamera.R;
import com.ixredex.remotecamera.ViewIds;
import com.ixredex.remotecamera.callback.IconHost;
import com.ixredex.remotecamera.settings.CameraSettings;
import com.ixredex.remotecamera.util.MediaFiles;
import com.ixredex.remotecamera.views.CameraHost;

import kotlin.i.c.i;

/**
 * Menu for the flash. The stored mode is 0 for off, 1 for on and 2 for auto.
 */
public final class FlashMenuFragment extends BaseMenuFragment {
    private HashMap viewCache;
    /**
     * The base tag field is private, so this class keeps its own for the getLogTag override.
     */
    private final String logTag2 = "FlashMenuFragment";

    /**
     * The mode stays null when there is no context or no settings. Unboxing it would then throw,
     * so this path needs settings to be present.
     */
    private final int getFlashMode() {
        Context context = p();
        Integer flashState = null;
        if (context != null) {
            CameraSettings settings = MediaFiles.getSettings(context);
            if (settings != null) {
                flashState = settings.getFlashlightState();
            }
        }
        i.b(flashState);
        return flashState.intValue();
    }

    /**
     * Modes 0 and 1 select off and on. Any other value, not only 2, selects auto, so an unexpected
     * stored value still shows as auto.
     */
    private final void refreshFlashButtons() {
        ImageView view = (ImageView) findView(ViewIds.iv_flash_off);
        i.c(view, "iv_flash_off");
        view.setSelected(false);
        ImageView view2 = (ImageView) findView(ViewIds.iv_flash_on);
        i.c(view2, "iv_flash_on");
        view2.setSelected(false);
        ImageView view3 = (ImageView) findView(ViewIds.iv_flash_auto);
        i.c(view3, "iv_flash_auto");
        view3.setSelected(false);
        int flashMode = getFlashMode();
        if (flashMode != 0) {
            if (flashMode != 1) {
                ImageView view4 = (ImageView) findView(ViewIds.iv_flash_auto);
                i.c(view4, "iv_flash_auto");
                view4.setSelected(true);
                IconHost cb = getMenuCallback();
                if (cb != null) {
                    cb.setMenuIcon("flash", R.drawable.ic_flash_auto_select);
                    return;
                }
                return;
            }
            ImageView view5 = (ImageView) findView(ViewIds.iv_flash_on);
            i.c(view5, "iv_flash_on");
            view5.setSelected(true);
            IconHost cb2 = getMenuCallback();
            if (cb2 != null) {
                cb2.setMenuIcon("flash", R.drawable.ic_flash_on_select);
                return;
            }
            return;
        }
        ImageView view6 = (ImageView) findView(ViewIds.iv_flash_off);
        i.c(view6, "iv_flash_off");
        view6.setSelected(true);
        IconHost cb3 = getMenuCallback();
        if (cb3 != null) {
            cb3.setMenuIcon("flash", R.drawable.ic_flash_off_select);
        }
    }

    /**
     * The mode is stored and also pushed to the camera view. With no camera host attached, only
     * the stored value changes.
     */
    private final void setFlashMode(int mode) {
        Context context = p();
        if (context != null) {
            CameraSettings settings = MediaFiles.getSettings(context);
            if (settings != null) {
                settings.setFlashlightState(mode);
            }
        }
        CameraHost cameraView = getCameraView();
        if (cameraView != null) {
            cameraView.setFlashlightState(mode);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void Z(Bundle bundle) {
        setMenuKey("flash");
        super.Z(bundle);
    }

    @Override // androidx.fragment.app.Fragment
    public View d0(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        i.d(layoutInflater, "inflater");
        return layoutInflater.inflate(R.layout.fragment_menu_flash, viewGroup, false);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // The toggle below reads isSelected() as the current mode, so the buttons must already
        // reflect the stored mode. u0 refreshes them for this.
        Integer clickedId = view != null ? Integer.valueOf(view.getId()) : null;
        ImageView view2 = (ImageView) findView(ViewIds.iv_flash_auto);
        i.c(view2, "iv_flash_auto");
        int id = view2.getId();
        if (clickedId == null || clickedId.intValue() != id) {
            ImageView view3 = (ImageView) findView(ViewIds.iv_flash_on);
            i.c(view3, "iv_flash_on");
            int id2 = view3.getId();
            if (clickedId == null || clickedId.intValue() != id2) {
                ImageView view4 = (ImageView) findView(ViewIds.iv_flash_off);
                i.c(view4, "iv_flash_off");
                int id3 = view4.getId();
                // Tapping off while it is selected switches to on (1), otherwise to off (0).
                if (clickedId != null && clickedId.intValue() == id3) {
                    ImageView view5 = (ImageView) findView(ViewIds.iv_flash_off);
                    i.c(view5, "iv_flash_off");
                    if (view5.isSelected()) {
                        setFlashMode(1);
                    } else {
                        setFlashMode(0);
                    }
                }
            } else {
                ImageView view6 = (ImageView) findView(ViewIds.iv_flash_on);
                i.c(view6, "iv_flash_on");
                // Tapping on while it is selected switches to off (0), otherwise to on (1).
                if (view6.isSelected()) {
                    setFlashMode(0);
                } else {
                    setFlashMode(1);
                }
            }
        } else {
            ImageView view7 = (ImageView) findView(ViewIds.iv_flash_auto);
            i.c(view7, "iv_flash_auto");
            // Tapping auto while it is selected switches to off (0), otherwise to auto (2).
            if (view7.isSelected()) {
                setFlashMode(0);
            } else {
                setFlashMode(2);
            }
        }
        refreshFlashButtons();
    }

    @Override // com.ixredex.remotecamera.menu.BaseMenuFragment
    protected String getLogTag() {
        return this.logTag2;
    }

    @Override // androidx.fragment.app.Fragment
    public void u0() {
        // The buttons are refreshed here, not in y0, so the selection the click toggle relies on
        // matches storage each time u0 runs.
        refreshFlashButtons();
        super.u0();
    }

    @Override // androidx.fragment.app.Fragment
    public void y0(View view, Bundle bundle) {
        // Only listeners are attached here. The selection is set in u0.
        i.d(view, "view");
        ((ImageView) findView(ViewIds.iv_flash_auto)).setOnClickListener(this);
        ((ImageView) findView(ViewIds.iv_flash_on)).setOnClickListener(this);
        ((ImageView) findView(ViewIds.iv_flash_off)).setOnClickListener(this);
        super.y0(view, bundle);
    }

    @Override // androidx.fragment.app.Fragment, com.ixredex.remotecamera.menu.BaseMenuFragment
    public void g0() {
        super.g0();
        clearViewCache();
    }

    @Override // com.ixredex.remotecamera.menu.BaseMenuFragment
    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Caches lookups per id until clearViewCache runs. When K() is null, null is returned
     * uncached. A cached null counts as a miss and is looked up again.
     */
    public View findView(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        HashMap cache = (HashMap) this.viewCache;
        View view = (View) cache.get(Integer.valueOf(viewId));
        if (view == null) {
            View root = K();
            if (root == null) {
                return null;
            }
            view = root.findViewById(viewId);
            cache.put(Integer.valueOf(viewId), view);
        }
        return view;
    }
}
