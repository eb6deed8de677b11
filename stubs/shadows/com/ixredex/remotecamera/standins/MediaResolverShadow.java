// Stands in for the system's provider lookup of authority "media": whenever a ContextImpl builds its
// ContentResolver (ContextImpl$ApplicationContentResolver), MediaStoreStandIn is registered in
// ShadowContentResolver's (static, shared by every resolver) provider table.
package com.ixredex.remotecamera.standins;

import android.app.ActivityThread;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.MediaStore;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.app.ContextImpl$ApplicationContentResolver", isInAndroidSdk = false)
public class MediaResolverShadow extends ShadowContentResolver {
  private static ActivityThread lastThread;

  @RealObject private ContentResolver self;

  @Implementation
  protected void __constructor__(Context context, ActivityThread mainThread) {
    Shadow.invokeConstructor(self.getClass(), self,
        ClassParameter.from(Context.class, context), ClassParameter.from(ActivityThread.class, mainThread));
    synchronized (MediaResolverShadow.class) {
      // Robolectric builds a new ActivityThread for each test: that marks a fresh media store.
      if (mainThread != lastThread) {
        lastThread = mainThread;
        MediaStoreStandIn.clear();
      }
    }
    // Keep Robolectric's own SQLite FakeMediaProvider (installed later in test set-up) from replacing ours.
    System.setProperty("robolectric.installFakeMediaProvider", "false");
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, MediaStoreStandIn.instance());
  }

  /** Only runs if the lead's Shadows provider lists it; the per-ActivityThread clear above does the real reset. */
  @Resetter
  public static void resetMediaStore() {
    synchronized (MediaResolverShadow.class) {
      lastThread = null;
      MediaStoreStandIn.clear();
    }
  }
}
