package de.ixrizo.software.calendarsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchErrorsTest extends AppTest {

  @Before
  public void calendars() {
    signIn();
    calendar("work", "Work", event("Team meeting", 0, HOUR, false));
  }

  static String errorMessage() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  @Test
  public void offlineShowsNoNetwork() throws Exception {
    goOffline();
    MainActivity activity = launch().get();
    search(activity, "meeting", R.id.searchPastButton);
    assertEquals(activity.getString(R.string.no_network), errorMessage());
  }

  @Test
  public void apiErrorShowsTheExceptionMessage() throws Exception {
    PrefsCalendars.getInstance().setCalendars(List.of(new CalendarInfo("gone", "Gone", null, true)));
    MainActivity activity = launch().get();
    search(activity, "meeting", R.id.searchPastButton);
    waitFor(() -> errorMessage().startsWith("404 Not Found"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void cancellingTheProgressDialogStopsTheSearch() throws Exception {
    MainActivity activity = launch().get();
    search(activity, "meeting", R.id.searchPastButton);
    ShadowDialog.getLatestDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(activity.getString(R.string.search_canceled), ShadowToast.getTextOfLatestToast());
    Thread.sleep(300); // time for the fetch to answer; its result must not arrive
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(PrefsCalendars.getInstance().getCalendars().isEmpty());
  }
}
