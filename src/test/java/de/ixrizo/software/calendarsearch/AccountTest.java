/*
 * Drives the sign-in path that a search takes: the GET_ACCOUNTS permission, then the account
 * chooser, then the search itself. Each test launches MainActivity from the shared AppTest setup.
 * It presses Search past and answers the request that follows by calling the activity's result
 * callbacks by hand. It also covers a stored account name that is no longer on the device, denied
 * and permanently denied permission, and missing Play Services.
 */
package de.ixrizo.software.calendarsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

public class AccountTest extends AppTest {
  /**
   * Passed both to the shadow's grant call and to onRequestPermissionsResult, so the permission
   * granted and the permission reported stay the same.
   */
  static final String[] PERMISSION = {Manifest.permission.GET_ACCOUNTS};

  @Test
  public void firstSearchAsksForPermissionThenAccountThenSearches() throws Exception {
    // Unlike the other tests, there is no signIn here, so the app has neither the permission nor a
    // stored account.
    calendar("work", "Work", event("Team meeting", 0, HOUR, false));
    MainActivity activity = launch().get();
    search(activity, "meeting", R.id.searchPastButton);
    // 107 is the request code the search uses when it asks for the permission.
    assertEquals(107, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(activity).getNextStartedActivity(); // the platform's permission request

    shadowOf(app).grantPermissions(PERMISSION);
    // Robolectric never answers a permission request by itself, so the test grants the permission
    // and then calls the callback the platform would call.
    activity.onRequestPermissionsResult(107, PERMISSION, new int[] {PackageManager.PERMISSION_GRANTED});
    ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(101, chooser.requestCode);
    // Also takes the chooser off the started-activities queue, so results() later finds
    // ResultsActivity as the next start.
    assertEquals(chooser.intent, shadowOf(activity).getNextStartedActivity());
    // Intent has no value equality, so only the component of a freshly built chooser intent is
    // compared.
    assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"},
        true, null, null, null, null).getComponent(), chooser.intent.getComponent());

    // Returns the chosen name as the chooser would. The activity stores it under "accountName" in
    // its own preferences and resumes the search.
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
    assertEquals(ACCOUNT, activity.getPreferences(Context.MODE_PRIVATE).getString("accountName", null));
    assertEquals(List.of("Team meeting"), results(activity));
  }

  @Test
  public void storedAccountNoLongerOnTheDeviceOffersTheChooserAgain() throws Exception {
    signIn();
    // This name is not among the device accounts, since AppTest adds only ACCOUNT.
    app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
        .putString("accountName", "removed@example.com").commit();
    MainActivity activity = launch().get();
    search(activity, "meeting", R.id.searchPastButton);
    assertEquals(101, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    // The stale name is removed before the chooser (request 101) is offered again.
    assertNull(activity.getPreferences(Context.MODE_PRIVATE).getString("accountName", null));
  }

  @Test
  public void deniedPermissionShowsAnError() throws Exception {
    MainActivity activity = launch().get();
    // With a rationale still allowed, a denial counts as an ordinary refusal and gives the app's
    // error dialog.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION[0], true);
    search(activity, "meeting", R.id.searchPastButton);
    activity.onRequestPermissionsResult(107, PERMISSION, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(activity.getString(R.string.request_access_account_denied), errorMessage());
  }

  @Test
  public void permanentlyDeniedPermissionOffersTheAppSettings() throws Exception {
    MainActivity activity = launch().get();
    // No rationale after a denial means the user chose not to be asked again, so easypermissions
    // sends the user to the app settings instead.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION[0], false);
    search(activity, "meeting", R.id.searchPastButton);
    shadowOf(activity).getNextStartedActivity(); // the platform's permission request
    shadowOf(app).checkActivities(true); // as a device does: only declared activities start
    activity.onRequestPermissionsResult(107, PERMISSION, new int[] {PackageManager.PERMISSION_DENIED});

    Intent holder = shadowOf(activity).getNextStartedActivity();
    assertEquals(AppSettingsDialogHolderActivity.class.getName(), holder.getComponent().getClassName());
    // The settings dialog is shown only once the holder activity is created, so the test builds
    // that activity from the captured intent.
    Robolectric.buildActivity(AppSettingsDialogHolderActivity.class, holder).setup();
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The dialog uses AppCompat's layout, so its title view has AppCompat's alertTitle id.
    assertEquals(activity.getString(R.string.request_access_account_settings_title),
        ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    assertEquals(activity.getString(R.string.request_access_account_settings),
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
  }

  @Test
  public void missingPlayServicesShowsItsErrorDialogInsteadOfSearching() throws Exception {
    signIn();
    // With Play Services reported missing, the check fails before any permission or account step.
    GoogleApiAvailability.getInstance().setConnectionStatusCode(ConnectionResult.SERVICE_MISSING);
    MainActivity activity = launch().get();
    search(activity, "meeting", R.id.searchPastButton);
    assertEquals("Google Play Services", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    // No permission request shows that the Play Services check runs first.
    assertNull(shadowOf(activity).getLastRequestedPermission());

    // Delivers the result of the Play Services dialog (request 105) as cancelled, which turns into
    // the app's own error message.
    activity.onActivityResult(105, Activity.RESULT_CANCELED, null);
    assertEquals(activity.getString(R.string.no_google_play_services), errorMessage());
  }
}
