/*
 * Shows a three-way flash menu (off, on, auto) backed by the stored flashlight state, where 0 is
 * off, 1 is on and any other stored value shows as auto. A click picks the next mode from the
 * clicked button's current selection and hands it to setFlashMode, which writes it to the settings
 * and to the bound camera view. refreshFlashButtons then re-derives the selection and the "flash"
 * icon from storage. Unlike the other menus, the selection is synced in onResume while
 * onViewCreated only attaches listeners. Views come from a per-id cache that is cleared when the
 * view is destroyed.
 */
package com.ixredex.remotecamera.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import com.ixredex.remotecamera.R;
import com.ixredex.remotecamera.callback.IconHost;
import com.ixredex.remotecamera.settings.CameraSettings;
import com.ixredex.remotecamera.util.MediaFiles;
import com.ixredex.remotecamera.views.CameraHost;

import kotlin.jvm.internal.Intrinsics;

public final class FlashMenuFragment extends BaseMenuFragment {
    private HashMap viewCache;
    /**
     * Returned by the getLogTag override in place of the base class tag.
     */
    private final String logTag = "FlashMenuFragment";

    /**
     * Reads the stored flashlight state and unboxes it. checkNotNull throws if there is no
     * context, no settings object or a null state, so callers never receive a default value.
     */
    private final int getFlashMode() {
        Context context = getContext();
        Integer flashState = null;
        if (context != null) {
            CameraSettings settings = MediaFiles.getSettings(context);
            if (settings != null) {
                flashState = settings.getFlashlightState();
            }
        }
        Intrinsics.checkNotNull(flashState);
        return flashState.intValue();
    }

    private final void refreshFlashButtons() {
        findView(R.id.iv_flash_off).setSelected(false);
        findView(R.id.iv_flash_on).setSelected(false);
        findView(R.id.iv_flash_auto).setSelected(false);
        // Mode 0 selects off and 1 selects on, and every other value, such as 2, selects auto.
        // Each branch also sends its own icon under the "flash" key and then returns.
        int flashMode = getFlashMode();
        if (flashMode != 0) {
            if (flashMode != 1) {
                findView(R.id.iv_flash_auto).setSelected(true);
                IconHost cb = getMenuCallback();
                if (cb != null) {
                    cb.setMenuIcon("flash", R.drawable.ic_flash_auto_select);
                    return;
                }
                return;
            }
            findView(R.id.iv_flash_on).setSelected(true);
            IconHost cb2 = getMenuCallback();
            if (cb2 != null) {
                cb2.setMenuIcon("flash", R.drawable.ic_flash_on_select);
                return;
            }
            return;
        }
        findView(R.id.iv_flash_off).setSelected(true);
        IconHost cb3 = getMenuCallback();
        if (cb3 != null) {
            cb3.setMenuIcon("flash", R.drawable.ic_flash_off_select);
        }
    }

    /**
     * Storage is written first, but only when a context and settings exist. The same mode is then
     * applied to the camera view if bind supplied one. Each step is skipped on its own when its
     * target is null.
     */
    private final void setFlashMode(int mode) {
        Context context = getContext();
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
    public void onCreate(Bundle bundle) {
        setMenuKey("flash");
        super.onCreate(bundle);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        return layoutInflater.inflate(R.layout.fragment_menu_flash, viewGroup, false);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // The toggle below reads isSelected() as the current mode, so the buttons must already
        // reflect the stored mode. onResume refreshes them for this.
        Integer clickedId = view != null ? Integer.valueOf(view.getId()) : null;
        // Each button toggles between its own mode and a fallback. Auto gives 2, or 0 if it is
        // already selected. On gives 1, or 0 if it is already selected. Off gives 0, or 1 if it is
        // already selected. For example, with stored mode 2 the auto button is selected, so
        // tapping it stores 0 and the refresh then selects off.
        View autoView = findView(R.id.iv_flash_auto);
        Intrinsics.checkNotNullExpressionValue(autoView, "iv_flash_auto");
        int id = autoView.getId();
        if (clickedId == null || clickedId.intValue() != id) {
            View onView = findView(R.id.iv_flash_on);
            Intrinsics.checkNotNullExpressionValue(onView, "iv_flash_on");
            int id2 = onView.getId();
            if (clickedId == null || clickedId.intValue() != id2) {
                View offView = findView(R.id.iv_flash_off);
                Intrinsics.checkNotNullExpressionValue(offView, "iv_flash_off");
                int id3 = offView.getId();
                if (clickedId != null && clickedId.intValue() == id3) {
                    // Tapping off while off is already selected switches the flash on.
                    if (offView.isSelected()) {
                        setFlashMode(1);
                    } else {
                        setFlashMode(0);
                    }
                }
            } else {
                if (onView.isSelected()) {
                    setFlashMode(0);
                } else {
                    setFlashMode(1);
                }
            }
        } else {
            if (autoView.isSelected()) {
                setFlashMode(0);
            } else {
                setFlashMode(2);
            }
        }
        refreshFlashButtons();
    }

    @Override // com.ixredex.remotecamera.menu.BaseMenuFragment
    protected String getLogTag() {
        return this.logTag;
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        // The buttons are refreshed here, not in onViewCreated, so the selection the click toggle relies on
        // matches storage each time onResume runs.
        refreshFlashButtons();
        super.onResume();
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        // Only listeners are attached here. The selection is set in onResume.
        Intrinsics.checkNotNullParameter(view, "view");
        findView(R.id.iv_flash_auto).setOnClickListener(this);
        findView(R.id.iv_flash_on).setOnClickListener(this);
        findView(R.id.iv_flash_off).setOnClickListener(this);
        super.onViewCreated(view, bundle);
    }

    @Override // androidx.fragment.app.Fragment, com.ixredex.remotecamera.menu.BaseMenuFragment
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * This does nothing before the first findView call. Otherwise it empties the map so later
     * lookups search the current view tree.
     */
    @Override // com.ixredex.remotecamera.menu.BaseMenuFragment
    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Caches lookups per id until clearViewCache runs. When getView() is null, null is returned
     * uncached. A cached null counts as a miss and is looked up again.
     */
    public View findView(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        HashMap cache = this.viewCache;
        View view = (View) cache.get(Integer.valueOf(viewId));
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(viewId);
            cache.put(Integer.valueOf(viewId), view);
        }
        return view;
    }
}
