// Stand-in for Google Play Services' GoogleApiAvailability (stubs/, see README): Play Services is
// a program on the device that can't be had here. It answers SUCCESS unless a test's own call to
// setConnectionStatusCode has set another code; the error dialog only says what is wrong.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
  private static final GoogleApiAvailability instance = new GoogleApiAvailability();
  private int connectionStatusCode = ConnectionResult.SUCCESS;

  public static GoogleApiAvailability getInstance() {
    return instance;
  }

  /** For tests only: the code that isGooglePlayServicesAvailable answers from now on. */
  public void setConnectionStatusCode(int connectionStatusCode) {
    this.connectionStatusCode = connectionStatusCode;
  }

  public int isGooglePlayServicesAvailable(Context context) {
    return connectionStatusCode;
  }

  public boolean isUserResolvableError(int errorCode) {
    return errorCode == ConnectionResult.SERVICE_MISSING
        || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
        || errorCode == ConnectionResult.SERVICE_DISABLED;
  }

  public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
    // requestCode is ignored here and the only button just closes the dialog. The real dialog's
    // button starts the Play Services fix and uses that request code.
    return new AlertDialog.Builder(activity)
        .setTitle("Google Play Services")
        .setMessage("Google Play Services are not available on this device (error code "
            + errorCode + ").")
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
