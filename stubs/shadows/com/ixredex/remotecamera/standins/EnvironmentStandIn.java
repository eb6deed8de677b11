// Stand-in for the phone's shared storage: the public folders (DCIM, ...) lie inside the external
// storage directory, as on a phone, so that the app's FileProvider (external-path) covers them.
package com.ixredex.remotecamera.standins;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class EnvironmentStandIn extends ShadowEnvironment {
  @Implementation
  protected static File getExternalStoragePublicDirectory(String type) {
    File dir = type == null ? getExternalStorageDirectory() : new File(getExternalStorageDirectory(), type);
    dir.mkdirs();
    return dir;
  }
}
