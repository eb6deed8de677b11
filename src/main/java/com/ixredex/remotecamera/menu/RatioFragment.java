/*
 * Shows two aspect-ratio buttons, 4:3 and 16:9, and switches the camera to the largest size of the
 * chosen ratio. Each refresh runs from onResume or after a click. It asks the camera view for its
 * photo or video sizes, depending on its mode, splits them into two sorted lists and keeps the
 * last entry of each as that ratio's default. The button whose list contains the camera's current
 * resolution is marked selected, and the menu host gets the matching icon under the key "ratio".
 * Views are looked up through an id cache that is emptied in onDestroyView, so lookups after the
 * view is recreated find the new views.
 */
package com.ixredex.remotecamera.menu;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixredex.remotecamera.R;
import com.ixredex.remotecamera.callback.IconHost;
import com.ixredex.remotecamera.model.Resolution;
import com.ixredex.remotecamera.views.CameraHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Description: 分辨率切换<br/>
 */
public final class RatioFragment extends BaseMenuFragment {
    /**
     * Sizes whose width divided by height is exactly 4:3, and below exactly 16:9; both are created
     * in onCreate and refilled on every loadResolutions call.
     */
    private ArrayList<Resolution> resolutions43;
    private ArrayList<Resolution> resolutions169;
    /**
     * The largest resolution of each ratio, set by loadResolutions. It is null until the first
     * refresh and while the camera has no size of that ratio, so onClick then changes nothing.
     */
    private Resolution default43;
    private Resolution default169;
    /**
     * Maps a view id to the view found for it; findViewCached creates it on first use and
     * clearViewCache empties it.
     */
    private HashMap viewCache;

    /**
     * Rebuilds both ratio lists and both defaults from the camera view's sizes; refreshRatioIcons
     * calls it before reading the lists.
     */
    private final void loadResolutions() {
        List<Resolution> resolutions;
        if (this.getCameraView() != null) {
            resolutions = this.getCameraView().getPhotoResolution();
        } else {
            resolutions = null;
        }

        // In video mode the video sizes replace the photo sizes, so the lists describe the mode
        // the camera is in at refresh time.
        if (this.getCameraView() != null && this.getCameraView().isVideoMode()) {
            resolutions = null;
            if (this.getCameraView() != null) {
                resolutions = this.getCameraView().getVideoResolution();
            }
        }

        // Both lists are cleared first so sizes from an earlier mode or camera do not linger.
        ArrayList list = this.resolutions43;
        if (list == null) {
            Intrinsics.throwUninitializedPropertyAccessException("resolution43s");
        }

        list.clear();
        list = this.resolutions169;
        if (list == null) {
            Intrinsics.throwUninitializedPropertyAccessException("resolution169s");
        }
        list.clear();
        // With no camera view, resolutions is still null here, and this check throws
        // NullPointerException instead of leaving the lists empty.
        Intrinsics.checkNotNull(resolutions);
        Iterator iterator = resolutions.iterator();

        // split the available resolutions by aspect ratio (4:3 and 16:9)
        while (iterator.hasNext()) {
            Resolution res = (Resolution) iterator.next();
            // Float division followed by exact equality: 4000x3000 gives 1.3333334F and 1920x1080
            // gives 1.7777778F, so both match, while 720x480 gives 1.5 and lands in neither list.
            // A zero height gives infinity or NaN, which matches neither.
            float ratio = (float) res.getWidth() / (float) res.getHeight();
            if (ratio == 1.3333334F) {
                list = this.resolutions43;
                if (list == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("resolution43s");
                }
                list.add(res);
            } else if (ratio == 1.7777778F) {
                list = this.resolutions169;
                if (list == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("resolution169s");
                }
                list.add(res);
            }
        }

        list = this.resolutions43;
        if (list == null) {
            Intrinsics.throwUninitializedPropertyAccessException("resolution43s");
        }

        // after sorting, the last entry is the largest resolution of each ratio
        CollectionsKt.sort((List) list);
        list = this.resolutions43;
        if (list == null) {
            Intrinsics.throwUninitializedPropertyAccessException("resolution43s");
        }

        ArrayList indexList = this.resolutions43;
        if (indexList == null) {
            Intrinsics.throwUninitializedPropertyAccessException("resolution43s");
        }

        // A camera or mode with no size of a ratio leaves that list empty and its default null.
        this.default43 = indexList.isEmpty() ? null : (Resolution) list.get(CollectionsKt.getLastIndex(indexList));
        list = this.resolutions169;
        if (list == null) {
            Intrinsics.throwUninitializedPropertyAccessException("resolution169s");
        }

        CollectionsKt.sort((List) list);
        list = this.resolutions169;
        if (list == null) {
            Intrinsics.throwUninitializedPropertyAccessException("resolution169s");
        }

        indexList = this.resolutions169;
        if (indexList == null) {
            Intrinsics.throwUninitializedPropertyAccessException("resolution169s");
        }

        this.default169 = indexList.isEmpty() ? null : (Resolution) list.get(CollectionsKt.getLastIndex(indexList));
        Log.d(this.getLogTag(), "loadResolution: 4:3 " + this.default43);
        Log.d(this.getLogTag(), "loadResolution: 16:9 " + this.default169);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The lists are created before super.onCreate and never reassigned, so the
        // uninitialized-property checks elsewhere cannot fire once onCreate has run.
        this.resolutions43 = new ArrayList<>();
        this.resolutions169 = new ArrayList<>();
        // The same key "ratio" is passed to setMenuIcon in refreshRatioIcons.
        this.setMenuKey("ratio");
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // The layout must hold iv_res_43 and iv_res_169, because onViewCreated attaches this
        // fragment as their click listener.
        return inflater.inflate(R.layout.fragment_menu_ratio, container, false);
    }

    @Override
    public void onClick(@Nullable View view) {
        ImageView imageView;
        CameraHost cameraView;
        Resolution resolution;
        // A null view leaves selectedId null, so no resolution is set but the icons are still
        // refreshed.
        Integer selectedId = null;
        if (view != null) {
            selectedId = view.getId();
        }

        imageView = (ImageView) this.findViewCached(R.id.iv_res_43);
        // Throws if the fragment has no view, because findViewCached then returns null.
        Intrinsics.checkNotNullExpressionValue(imageView, "iv_res_43");
        int iv_res_43 = imageView.getId();
        // The click is matched by view id, so a click on any other view falls through to the 16:9
        // check and then only refreshes.
        if (selectedId != null && selectedId == iv_res_43) {
            resolution = this.default43;
            if (resolution != null) {
                cameraView = this.getCameraView();
                if (cameraView != null) {
                    cameraView.setResolution(resolution);
                }
            }
        } else {
            imageView = (ImageView) this.findViewCached(R.id.iv_res_169);
            Intrinsics.checkNotNullExpressionValue(imageView, "iv_res_169");
            int iv_res_169 = imageView.getId();
            if (selectedId != null && selectedId == iv_res_169) {
                resolution = this.default169;
                if (resolution != null) {
                    cameraView = this.getCameraView();
                    if (cameraView != null) {
                        cameraView.setResolution(resolution);
                    }
                }
            }
        }
        // Refreshing after setResolution re-reads the current resolution, so the selection follows
        // what the camera reports rather than what was requested.
        this.refreshRatioIcons();
    }

    @Override
    public void onResume() {
        // Lists and selection are recomputed on every resume, picking up any change of camera or
        // mode since the last refresh.
        this.refreshRatioIcons();
        super.onResume();
    }

    /**
     * Marks the button whose list holds the camera's current resolution and pushes the matching
     * menu icon. Both buttons are cleared first, so a current size of another ratio, for example
     * 3:2, leaves neither selected and the menu icon unchanged.
     */
    public final void refreshRatioIcons() {
        ImageView ratio43View = (ImageView) this.findViewCached(R.id.iv_res_43);
        // Before the view exists or after onDestroyView, findViewCached returns null, and the
        // method logs and returns without loading sizes.
        if (ratio43View != null && this.findViewCached(R.id.iv_res_169) != null) {
            ImageView imageView = (ImageView) this.findViewCached(R.id.iv_res_43);
            if (imageView != null) {
                imageView.setSelected(false);
            }

            imageView = (ImageView) this.findViewCached(R.id.iv_res_169);
            if (imageView != null) {
                imageView.setSelected(false);
            }

            this.loadResolutions();
            Resolution currentResolution = null;
            if (this.getCameraView() != null) {
                currentResolution = this.getCameraView().getCurrentResolution();
            }

            Log.d(this.getLogTag(), "refreshIv: curRes " + currentResolution);
            ArrayList list = this.resolutions43;
            if (list == null) {
                Intrinsics.throwUninitializedPropertyAccessException("resolution43s");
            }
            Log.d(this.getLogTag(), "refreshIv: resolution43s " + list);
            list = this.resolutions169;
            if (list == null) {
                Intrinsics.throwUninitializedPropertyAccessException("resolution169s");
            }
            Log.d(this.getLogTag(), "refreshIv: resolution169s " + list);
            list = this.resolutions43;
            if (list == null) {
                Intrinsics.throwUninitializedPropertyAccessException("resolution43s");
            }

            // contains compares with Resolution equality, and the lists never hold null entries,
            // so a null current resolution selects nothing.
            if (CollectionsKt.contains((Iterable) list, currentResolution)) {
                imageView = (ImageView) this.findViewCached(R.id.iv_res_43);
                if (imageView != null) {
                    imageView.setSelected(true);
                }

                Log.d(this.getLogTag(), "refreshIv: 43");
                IconHost callback = this.getMenuCallback();
                if (callback != null) {
                    callback.setMenuIcon("ratio", R.drawable.ic_ratio_43_select);
                }
            }

            list = this.resolutions169;
            if (list == null) {
                Intrinsics.throwUninitializedPropertyAccessException("resolution169s");
            }

            // This check runs independently of the 4:3 branch; if both matched, the 16:9 icon
            // would be set last and win.
            if (CollectionsKt.contains((Iterable) list, currentResolution)) {
                imageView = (ImageView) this.findViewCached(R.id.iv_res_169);
                if (imageView != null) {
                    imageView.setSelected(true);
                }

                Log.d(this.getLogTag(), "refreshIv: 169");
                IconHost callback = this.getMenuCallback();
                if (callback != null) {
                    callback.setMenuIcon("ratio", R.drawable.ic_ratio_169_select);
                }
            }

        } else {
            Log.e(this.getLogTag(), "refreshIv: iv_res_43 null return ");
        }
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        // Both views must exist in the layout; a missing one throws
        // NullPointerException here.
        Intrinsics.checkNotNullParameter(view, "view");
        this.findViewCached(R.id.iv_res_43).setOnClickListener(this);
        this.findViewCached(R.id.iv_res_169).setOnClickListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cache is cleared after super, so the next lookup searches the new view instead of
        // returning views from the destroyed hierarchy.
        this.clearViewCache();
    }

    @Override
    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    /**
     * Returns the cached view for viewId, or looks it up in the fragment's view and stores it.
     * With no fragment view it returns null without caching. A null lookup result is stored but
     * reads back as null, so it is looked up again next time.
     */
    public View findViewCached(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        HashMap viewCache = this.viewCache;
        View view = (View) viewCache.get(viewId);
        if (view == null) {
            view = this.getView();
            if (view == null) {
                return null;
            }

            view = view.findViewById(viewId);
            viewCache.put(viewId, view);
        }
        return view;
    }
}
