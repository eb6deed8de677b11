// Helper for the camera stand-ins (not a shadow): tells when a new test has begun, so that the
// stand-ins' static state starts afresh in each test. Robolectric 4.18 runs the @Resetter
// methods only of its own built-in shadows, not of shadows listed in robolectric.properties,
// but it makes a new Application for every test.
package com.ixredex.remotecamera.standins;

import android.app.Application;
import java.lang.ref.WeakReference;
import org.robolectric.RuntimeEnvironment;

final class CameraTestScope {
  private WeakReference<Application> seen = new WeakReference<>(null);

  /** True the first time it is asked during a test (and then not again in that test). */
  synchronized boolean isNewTest() {
    Application app = RuntimeEnvironment.getApplication();
    if (app == seen.get()) {
      return false;
    }
    seen = new WeakReference<>(app);
    return true;
  }
}
