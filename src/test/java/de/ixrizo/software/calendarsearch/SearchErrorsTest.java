/*
 * Every test here is signed in and has a "work" calendar with one "Team meeting" on the server.
 * The tests make the search fail: offline, a calendar the server does not know (404), a cancelled
 * progress dialog, and a 404 that arrives while the activity is stopped. For each they check the
 * message shown and that no results screen opens. In the last case the search is repeated once the
 * activity returns.
 */
package de.ixrizo.software.calendarsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.api.services.calendar.model.Event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchErrorsTest extends AppTest {

  @Before
  public void calendars() {
    signIn();
    calendar("work", "Work", event("Team meeting", 0, HOUR, false));
  }

  @Test
  public void offlineShowsNoNetwork() throws Exception {
    // No network is found before any request, so the error is immediate.
    goOffline();
    MainActivity activity = launch().get();
    search(activity, "meeting", R.id.searchPastButton);
    assertEquals(activity.getString(R.string.no_network), errorMessage());
  }

  @Test
  public void apiErrorShowsTheExceptionMessage() throws Exception {
    // "gone" is not on the server, so the event request fails and the error dialog shows the
    // exception's message, which starts with the HTTP status.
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
    // Cancelling the progress dialog cancels the search and shows the search_canceled toast.
    ShadowDialog.getLatestDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(activity.getString(R.string.search_canceled), ShadowToast.getTextOfLatestToast());
    Thread.sleep(300); // time for the fetch to answer; its result must not arrive
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(activity).getNextStartedActivity());
    // The calendar list fetched by the cancelled search is never stored.
    assertTrue(PrefsCalendars.getInstance().getCalendars().isEmpty());
  }

  @Test
  public void searchThatFailedWhileStoppedIsFetchedAgainOnReturn() throws Exception {
    PrefsCalendars.getInstance().setCalendars(List.of(new CalendarInfo("work", "Work", "#0b8043", true)));
    CountDownLatch asked = new CountDownLatch(1);
    Map<String, List<Event>> events = data.events;
    // The first get returns null, which the server answers with 404. It puts the real map back so
    // later requests succeed, and it releases the latch once the request has come in.
    data.events = new HashMap<>() { // the first request finds no calendar (404), later ones do
      @Override
      public List<Event> get(Object calendarId) {
        data.events = events;
        asked.countDown();
        return null;
      }
    };
    ActivityController<MainActivity> controller = launch();
    search(controller.get(), "meeting", R.id.searchPastButton);
    // Blocks until the server has the request, so the failure comes back while the activity is
    // stopping.
    asked.await();
    controller.pause().stop();
    // The error dialog still appears even though the activity is stopped.
    waitFor(() -> errorMessage().startsWith("404 Not Found"));
    // Coming back runs the failed search again, and this time the request finds the event.
    controller.restart().resume();
    assertEquals(List.of("Team meeting"), results(controller.get()));
  }
}
