/*
 * Shows a two-button menu that sets the stored multi-take flag: iv_multi turns it on and iv_single
 * turns it off. A click stores the flag and sends the matching icon under the "single" key for
 * both choices, then refreshMultiButtons re-reads the flag to set the two buttons' selection. The
 * menu itself registers under the "multi" key. Views come from a per-id cache that is emptied when
 * the view is destroyed.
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

public final class MultiMenuFragment extends BaseMenuFragment {
    /**
     * Per-id cache of views found under getView(). It is filled by findView and emptied by
     * clearViewCache.
     */
    private HashMap viewCache;

    /**
     * Selects iv_multi when the flag is true and iv_single when it is false, fetching settings
     * separately for each button. A missing context or settings object throws through
     * checkNotNull. Unlike the click handler it sends no icon, so this fragment changes the icon
     * only from onClick.
     */
    private final void refreshMultiButtons() {
        View multiView = findView(R.id.iv_multi);
        Intrinsics.checkNotNullExpressionValue(multiView, "iv_multi");
        Context context = getContext();
        CameraSettings settings = context != null ? MediaFiles.getSettings(context) : null;
        Intrinsics.checkNotNull(settings);
        multiView.setSelected(settings.isMultiTake());
        View singleView = findView(R.id.iv_single);
        Intrinsics.checkNotNullExpressionValue(singleView, "iv_single");
        Context context2 = getContext();
        CameraSettings settings2 = context2 != null ? MediaFiles.getSettings(context2) : null;
        Intrinsics.checkNotNull(settings2);
        singleView.setSelected(!settings2.isMultiTake());
    }

    /**
     * There is no null guard here: a missing context or settings object throws instead of skipping
     * the write.
     */
    private final void setMultiShot(boolean multi) {
        Context context = getContext();
        CameraSettings settings = context != null ? MediaFiles.getSettings(context) : null;
        Intrinsics.checkNotNull(settings);
        settings.setMultiTake(multi);
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        // The key must be set before super.onCreate runs.
        setMenuKey("multi");
        super.onCreate(bundle);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        return layoutInflater.inflate(R.layout.fragment_menu_multi, viewGroup, false);
    }

    /**
     * Both branches send their icon under the key "single", so both choices update the same icon
     * key with different drawables. A null view or an unknown id stores nothing and only
     * refreshes.
     */
    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        Integer clickedId = view != null ? Integer.valueOf(view.getId()) : null;
        View multiView = findView(R.id.iv_multi);
        Intrinsics.checkNotNullExpressionValue(multiView, "iv_multi");
        int id = multiView.getId();
        if (clickedId == null || clickedId.intValue() != id) {
            View singleView = findView(R.id.iv_single);
            Intrinsics.checkNotNullExpressionValue(singleView, "iv_single");
            int id2 = singleView.getId();
            if (clickedId != null && clickedId.intValue() == id2) {
                setMultiShot(false);
                IconHost cb = getMenuCallback();
                if (cb != null) {
                    cb.setMenuIcon("single", R.drawable.ic_single_select);
                }
            }
        } else {
            setMultiShot(true);
            IconHost cb2 = getMenuCallback();
            if (cb2 != null) {
                cb2.setMenuIcon("single", R.drawable.ic_multi_select);
            }
        }
        refreshMultiButtons();
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Selection is synced from storage before the listeners are attached.
        refreshMultiButtons();
        findView(R.id.iv_multi).setOnClickListener(this);
        findView(R.id.iv_single).setOnClickListener(this);
        super.onViewCreated(view, bundle);
    }

    @Override // androidx.fragment.app.Fragment, com.ixredex.remotecamera.menu.BaseMenuFragment
    public void onDestroyView() {
        super.onDestroyView();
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
