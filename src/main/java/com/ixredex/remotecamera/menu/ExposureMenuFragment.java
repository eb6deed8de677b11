/*
 * Shows a two-button menu that sets the stored auto white balance flag: iv_auto turns it on and
 * iv_adv turns it off. Each click writes the flag and sends the matching "awb" icon to the host,
 * then refreshExposureButtons re-reads the flag to send the icon again and to set which button is
 * selected. The menu registers under the "exposure" key, but its icons go under "awb". Views are
 * looked up through a per-id cache that is emptied when the view is destroyed.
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

import kotlin.jvm.internal.Intrinsics;

public final class ExposureMenuFragment extends BaseMenuFragment {
    /**
     * Per-id cache of views found under getView(). It is filled by findView and emptied by
     * clearViewCache.
     */
    private HashMap viewCache;

    /**
     * Settings are fetched separately for each of the three uses. Each fetch throws through
     * checkNotNull if the fragment has no context or no settings object. The two buttons always
     * get opposite selection states, so one of them is selected and the other is not.
     */
    private final void refreshExposureButtons() {
        Context context = getContext();
        CameraSettings settings = context != null ? MediaFiles.getSettings(context) : null;
        Intrinsics.checkNotNull(settings);
        boolean isCameraAwb = settings.isCameraAwb();
        // isCameraAwb is a primitive boolean, so one of the two branches always runs: true sends
        // the auto icon and false sends the adv icon.
        if (isCameraAwb) {
            IconHost cb = getMenuCallback();
            if (cb != null) {
                cb.setMenuIcon("awb", R.drawable.ic_auto_select);
            }
        } else if (!isCameraAwb) {
            IconHost cb2 = getMenuCallback();
            if (cb2 != null) {
                cb2.setMenuIcon("awb", R.drawable.ic_adv_select);
            }
        }
        View autoView = findView(R.id.iv_auto);
        Intrinsics.checkNotNullExpressionValue(autoView, "iv_auto");
        Context context2 = getContext();
        CameraSettings settings2 = context2 != null ? MediaFiles.getSettings(context2) : null;
        Intrinsics.checkNotNull(settings2);
        autoView.setSelected(settings2.isCameraAwb());
        View advView = findView(R.id.iv_adv);
        Intrinsics.checkNotNullExpressionValue(advView, "iv_adv");
        Context context3 = getContext();
        CameraSettings settings3 = context3 != null ? MediaFiles.getSettings(context3) : null;
        Intrinsics.checkNotNull(settings3);
        advView.setSelected(!settings3.isCameraAwb());
    }

    /**
     * A missing context or settings object throws here, where DelayMenuFragment.setDelay would
     * skip the write instead.
     */
    private final void setAutoWhiteBalance(boolean enabled) {
        Context context = getContext();
        CameraSettings settings = context != null ? MediaFiles.getSettings(context) : null;
        Intrinsics.checkNotNull(settings);
        settings.setCameraAwb(enabled);
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        // The key must be set before super.onCreate runs.
        setMenuKey("exposure");
        super.onCreate(bundle);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        return layoutInflater.inflate(R.layout.fragment_menu_exposure, viewGroup, false);
    }

    /**
     * A tap on iv_auto stores true and a tap on iv_adv stores false. A null view or any other id
     * stores nothing but still triggers the refresh.
     */
    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        Integer clickedId = view != null ? Integer.valueOf(view.getId()) : null;
        View autoView = findView(R.id.iv_auto);
        Intrinsics.checkNotNullExpressionValue(autoView, "iv_auto");
        int id = autoView.getId();
        if (clickedId == null || clickedId.intValue() != id) {
            View advView = findView(R.id.iv_adv);
            Intrinsics.checkNotNullExpressionValue(advView, "iv_adv");
            int id2 = advView.getId();
            if (clickedId != null && clickedId.intValue() == id2) {
                setAutoWhiteBalance(false);
                IconHost cb = getMenuCallback();
                if (cb != null) {
                    cb.setMenuIcon("awb", R.drawable.ic_adv_select);
                }
            }
        } else {
            setAutoWhiteBalance(true);
            IconHost cb2 = getMenuCallback();
            if (cb2 != null) {
                cb2.setMenuIcon("awb", R.drawable.ic_auto_select);
            }
        }
        refreshExposureButtons();
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Icon and selection are synced from storage before the listeners are attached.
        refreshExposureButtons();
        findView(R.id.iv_auto).setOnClickListener(this);
        findView(R.id.iv_adv).setOnClickListener(this);
        super.onViewCreated(view, bundle);
    }

    @Override // androidx.fragment.app.Fragment, com.ixredex.remotecamera.menu.BaseMenuFragment
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * This does nothing before the first findView call. Otherwise it empties the map so the next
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
     * uncached. A cached null is treated as a miss and looked up again.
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
