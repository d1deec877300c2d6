/*
 * Gives a MainActivity two helpers: showing the Google Play services error dialog for an error
 * code, with 105 as the request code its result returns under, and starting an activity for a
 * result.
 */
package de.ixrizo.software.calendarsearch;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleHelper
{
 private final String googleHelperLogTag = "CalendarSearch-" + GoogleHelper.class.getSimpleName();
 private MainActivity activity;

 public GoogleHelper(MainActivity activity) {
  this.activity = activity;
 }

 void showPlayServicesErrorDialog(int errorCode) {
  Log.d(googleHelperLogTag, "showGooglePlayServicesAvailabilityErrorDialog");
  GoogleApiAvailability.getInstance().getErrorDialog(this.activity, errorCode, /* REQUEST_CODE */ 105).show();
 }

 public void launchForResult(Intent intent, int requestCode) {
  this.activity.startActivityForResult(intent, requestCode);
 }
}
