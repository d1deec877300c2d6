// Stand-in for Google Play Services' ConnectionResult (stubs/, see README): Play Services is a
// program on the device that can't be had here. Only the status codes the app uses.
package com.google.android.gms.common;

public class ConnectionResult {
  public static final int SUCCESS = 0;
  public static final int SERVICE_MISSING = 1;
  public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
  public static final int SERVICE_DISABLED = 3;
}
