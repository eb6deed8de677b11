/*
 * Shows a three-button timer menu whose choices store a take delay of 0, 3 or 10 in the camera
 * settings and mirror the stored value back onto the buttons and onto the host's "delay" menu
 * icon. A click stores the chosen value through setDelay and then re-runs refreshDelayButtons, so
 * the on-screen selection comes from storage rather than from the click. onViewCreated syncs the
 * buttons once and makes this fragment the click listener of all three. Button views come from a
 * per-id cache that clearViewCache empties when the view is destroyed.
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

public final class DelayMenuFragment extends BaseMenuFragment {
    /**
     * Maps a boxed view id to the View found under getView(). findView creates it lazily, and
     * clearViewCache empties it without discarding it.
     */
    private HashMap viewCache;

    /**
     * Deselects all three buttons, then selects at most one from the stored delay and sends the
     * matching icon under the "delay" key. A stored 3 selects iv_delay_3 and sends the 3 icon. A
     * null context, null settings, null delay or any value other than 0, 3 or 10 leaves every
     * button unselected and the icon unchanged.
     */
    private final void refreshDelayButtons() {
        findView(R.id.iv_delay_0).setSelected(false);
        findView(R.id.iv_delay_3).setSelected(false);
        findView(R.id.iv_delay_10).setSelected(false);
        Context context = getContext();
        Integer takeDelay = null;
        if (context != null) {
            CameraSettings settings = MediaFiles.getSettings(context);
            if (settings != null) {
                takeDelay = settings.getTakeDelay();
            }
        }
        // The nesting sends 0 to the bottom block, 3 to the middle block and 10 to the innermost
        // one, and each branch returns early so only one block runs.
        if (takeDelay == null || takeDelay.intValue() != 0) {
            if (takeDelay == null || takeDelay.intValue() != 3) {
                if (takeDelay != null && takeDelay.intValue() == 10) {
                    findView(R.id.iv_delay_10).setSelected(true);
                    IconHost cb = getMenuCallback();
                    if (cb != null) {
                        cb.setMenuIcon("delay", R.drawable.ic_miaobiao_10_select);
                        return;
                    }
                    return;
                }
                return;
            }
            findView(R.id.iv_delay_3).setSelected(true);
            IconHost cb2 = getMenuCallback();
            if (cb2 != null) {
                cb2.setMenuIcon("delay", R.drawable.ic_miaobiao_3_select);
                return;
            }
            return;
        }
        findView(R.id.iv_delay_0).setSelected(true);
        IconHost cb3 = getMenuCallback();
        if (cb3 != null) {
            cb3.setMenuIcon("delay", R.drawable.ic_miaobiao_0_select);
        }
    }

    /**
     * The delay is written only when both a context and a settings object exist, and otherwise
     * nothing is stored.
     */
    private final void setDelay(int delay) {
        Context context = getContext();
        if (context != null) {
            CameraSettings settings = MediaFiles.getSettings(context);
            if (settings != null) {
                settings.setTakeDelay(delay);
            }
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        // The key must be set before super.onCreate runs. It matches the "delay" key used for the menu
        // icon.
        setMenuKey("delay");
        super.onCreate(bundle);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        return layoutInflater.inflate(R.layout.fragment_menu_delay, viewGroup, false);
    }

    /**
     * The clicked id is compared with each button's id in turn. iv_delay_0 stores 0, iv_delay_3
     * stores 3 and iv_delay_10 stores 10, while a null view or an unknown id stores nothing. The
     * refresh at the end runs in every case.
     */
    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        Integer clickedId = view != null ? Integer.valueOf(view.getId()) : null;
        View delay0View = findView(R.id.iv_delay_0);
        Intrinsics.checkNotNullExpressionValue(delay0View, "iv_delay_0");
        int id = delay0View.getId();
        if (clickedId == null || clickedId.intValue() != id) {
            View delay3View = findView(R.id.iv_delay_3);
            Intrinsics.checkNotNullExpressionValue(delay3View, "iv_delay_3");
            int id2 = delay3View.getId();
            if (clickedId == null || clickedId.intValue() != id2) {
                View delay10View = findView(R.id.iv_delay_10);
                Intrinsics.checkNotNullExpressionValue(delay10View, "iv_delay_10");
                int id3 = delay10View.getId();
                if (clickedId != null && clickedId.intValue() == id3) {
                    setDelay(10);
                }
            } else {
                setDelay(3);
            }
        } else {
            setDelay(0);
        }
        refreshDelayButtons();
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Selection and icon are synced before the listeners are attached, so the host icon
        // matches storage as soon as the view exists.
        refreshDelayButtons();
        findView(R.id.iv_delay_0).setOnClickListener(this);
        findView(R.id.iv_delay_3).setOnClickListener(this);
        findView(R.id.iv_delay_10).setOnClickListener(this);
        super.onViewCreated(view, bundle);
    }

    @Override // androidx.fragment.app.Fragment, com.ixredex.remotecamera.menu.BaseMenuFragment
    public void onDestroyView() {
        super.onDestroyView();
        // The base onDestroyView has already cleared the cache, and clearing again is harmless.
        clearViewCache();
    }

    /**
     * This does nothing if findView has never run. Otherwise it empties the map, so later lookups
     * search the view returned by getView() at that time.
     */
    @Override // com.ixredex.remotecamera.menu.BaseMenuFragment
    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Caches lookups per id until clearViewCache runs. When getView() is null, null is returned and
     * nothing is cached. A stored null reads as a miss, so that id is looked up again next time.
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
