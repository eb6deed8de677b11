// Stand-in for the display side of a TextureView (Robolectric draws no hardware layers): once
// the view is attached and laid out with a non-zero size it gets its SurfaceTexture, as on a
// phone's first frame, and its SurfaceTextureListener hears onSurfaceTextureAvailable. Size
// changes, transforms and release on detach are the real TextureView code.
package com.ixredex.remotecamera.standins;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class TextureViewStandIn extends ShadowTextureView {
  @RealObject private TextureView view;

  @Implementation
  protected void onAttachedToWindow() {
    reflector(TextureViewReflector.class, view).onAttachedToWindow();
    makeSurfaceIfReady();
  }

  @Implementation
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    reflector(TextureViewReflector.class, view).onSizeChanged(w, h, oldw, oldh);
    makeSurfaceIfReady();
  }

  private void makeSurfaceIfReady() {
    TextureViewReflector fields = reflector(TextureViewReflector.class, view);
    int w = view.getWidth();
    int h = view.getHeight();
    if (fields.getSurface() != null || !view.isAttachedToWindow() || w <= 0 || h <= 0) {
      return;
    }
    SurfaceTexture texture = new SurfaceTexture(false);
    texture.setDefaultBufferSize(w, h);
    fields.setSurface(texture);
    TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
    if (listener != null) {
      listener.onSurfaceTextureAvailable(texture, w, h);
    }
  }

  @ForType(TextureView.class)
  interface TextureViewReflector {
    @Direct
    void onAttachedToWindow();

    @Direct
    void onSizeChanged(int w, int h, int oldw, int oldh);

    @Accessor("mSurface")
    SurfaceTexture getSurface();

    @Accessor("mSurface")
    void setSurface(SurfaceTexture surface);
  }
}
