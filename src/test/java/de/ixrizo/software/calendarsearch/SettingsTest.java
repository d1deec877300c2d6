/*
 * Checks that the settings screen opened from MainActivity's drawer changes what a search fetches
 * and shows, and that a theme change restarts the main screen. openSettings is the shared entry
 * point: it picks the drawer item, checks the request code and returns the intent, so each test
 * builds SettingsActivity from it. The theme test passes the settings' result code back to
 * MainActivity before reading the recreated activity.
 */
package de.ixrizo.software.calendarsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

public class SettingsTest extends AppTest {

  /** Opens the settings from the drawer, as MainActivity starts them. */
  static ShadowActivity.IntentForResult openSettings(MainActivity activity) {
    pickInDrawer(activity, R.id.nav_settings);
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(activity.SETTINGS_REQUEST_CODE, started.requestCode);
    // Robolectric records the start in both its started-for-result queue and its plain started
    // queue, and this checks that both hold the same intent.
    assertEquals(started.intent, shadowOf(activity).getNextStartedActivity());
    return started;
  }

  @Test
  public void settingsChangeWhatSearchesFetchAndRowsShow() throws Exception {
    signIn();
    calendar("work", "Work", event("Team meeting", 0, HOUR, false).setLocation("Room 4"),
        event("Board meeting", DAY, DAY + HOUR, false).setLocation("Hall"));
    MainActivity main = launch().get();
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
        openSettings(main).intent).setup().get();
    ((CheckBoxPreference) settings.findPreference(app.getString(R.string.pref_key_show_location)))
        .setChecked(false);
    ((EditTextPreference) settings.findPreference(app.getString(R.string.pref_key_max_results_per_calendar)))
        .setText("1");
    ((EditTextPreference) settings.findPreference(app.getString(R.string.pref_key_api_fetch_size)))
        .setText("1");

    search(main, "meeting", R.id.searchPastButton);
    // Both events match "meeting", so seeing only the first shows that the per-calendar limit of 1
    // took effect.
    assertEquals(List.of("Team meeting"), results(main));
    ListView list = Robolectric.buildActivity(ResultsActivity.class).setup().get()
        .findViewById(R.id.resultsList);
    // Row 0's location view is hidden, although the event has "Room 4", because show_location was
    // unchecked.
    assertEquals(View.GONE, list.getAdapter().getView(0, null, list)
        .findViewById(R.id.eventLocation).getVisibility());
  }

  @Test
  public void themeChangeRecreatesTheMainScreenInTheOtherTheme() throws Exception {
    signIn();
    goOffline();
    ActivityController<MainActivity> controller = launch();
    MainActivity main = controller.get();
    search(main, "x", R.id.searchPastButton);
    // The offline search shows a warning dialog, and its black icon marks the theme in use before
    // the change.
    assertEquals(R.drawable.ic_warning_black, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getIconId());

    ShadowActivity.IntentForResult started = openSettings(main);
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
    ListPreference theme = (ListPreference) settings.findPreference(app.getString(R.string.pref_key_theme));
    // The change listener runs first, as the preference framework would run it, and the value is
    // stored only if the listener accepts it.
    if (theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "1")) {
      theme.setValue("1");
    }
    settings.finish();
    assertEquals(109, shadowOf(settings).getResultCode());

    shadowOf(main).receiveResult(started.intent, 109, new Intent());
    // Idling the main looper runs any work the result queued, so the recreated activity exists
    // before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    MainActivity recreated = controller.get();
    assertNotSame(main, recreated);
    search(recreated, "x", R.id.searchPastButton);
    // The white icon shows that the new instance took the other theme.
    assertEquals(R.drawable.ic_warning_white, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getIconId());
  }
}
