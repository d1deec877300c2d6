/*
 * Searches the server's two calendars for "meeting" in the past, future and both directions. The
 * tests check which events match, their order, that whole-word matching differs from partial
 * matching, and that the fetch-size and per-calendar maximum settings are applied. A search first
 * fetches and stores the calendar list, then each calendar's events.
 */
package de.ixrizo.software.calendarsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTest {
  final long now = System.currentTimeMillis();

  @Before
  public void events() {
    signIn();
    // Two matches in work, 3 days ago and 2 days ahead; "Lunch" never matches. Home has "Parents
    // meeting" 10 days ago and a future "Holiday".
    calendar("work", "Work",
        event("Team meeting", now - 3 * DAY, now - 3 * DAY + HOUR, false),
        event("Meeting room booking", now + 2 * DAY, now + 2 * DAY + HOUR, false),
        event("Lunch", now - DAY, now - DAY + HOUR, false));
    calendar("home", "Home",
        event("Parents meeting", now - 10 * DAY, now - 10 * DAY + HOUR, false),
        event("Holiday", now + 5 * DAY, now + 8 * DAY, true));
  }

  @Test
  public void searchFetchesCalendarsThenEachCalendarsEvents() throws Exception {
    MainActivity activity = launch().get();
    search(activity, "meeting", R.id.searchBothButton);
    // Both directions give oldest first: -10 days, -3 days, then +2 days.
    assertEquals(List.of("Parents meeting", "Team meeting", "Meeting room booking"), results(activity));
    // The search stored the calendar list it fetched.
    assertEquals(2, PrefsCalendars.getInstance().getCalendars().size());
  }

  @Test
  public void pastSearchKeepsStartedEventsNewestFirst() throws Exception {
    MainActivity activity = launch().get();
    search(activity, "meeting", R.id.searchPastButton);
    // Past results include only events that have started, newest first: -3 days before -10 days.
    assertEquals(List.of("Team meeting", "Parents meeting"), results(activity));
  }

  @Test
  public void futureSearchSendsTimeMin() throws Exception {
    MainActivity activity = launch().get();
    search(activity, "meeting", R.id.searchFutureButton);
    // Only the event 2 days ahead is in the future.
    assertEquals(List.of("Meeting room booking"), results(activity));
  }

  @Test
  public void plainSearchMatchesWholeWordsAndPartialSearchSubstrings() throws Exception {
    MainActivity activity = launch().get();
    search(activity, "meet", R.id.searchBothButton);
    // A plain search matches whole words only, so "meet" finds nothing and only a toast appears.
    waitFor(() -> activity.getString(R.string.found_no_events).equals(ShadowToast.getTextOfLatestToast()));
    assertNull(shadowOf(activity).getNextStartedActivity());

    activity.findViewById(R.id.calendarPartialSearchCheckBox).performClick();
    // Partial search matches substrings and ignores case, so "MEET" finds all three.
    search(activity, "MEET", R.id.searchBothButton);
    assertEquals(List.of("Parents meeting", "Team meeting", "Meeting room booking"), results(activity));
  }

  @Test
  public void fetchSizePagesAndMaximumTrimsEachCalendar() throws Exception {
    // A fetch size of 1 pages one event per request, and a maximum of 1 keeps one match per
    // calendar. Work keeps "Team meeting", its first match, so "Meeting room booking" is left out.
    Prefs.getSharedPreferences().edit()
        .putString(app.getString(R.string.pref_key_api_fetch_size), "1")
        .putString(app.getString(R.string.pref_key_max_results_per_calendar), "1").commit();
    MainActivity activity = launch().get();
    search(activity, "meeting", R.id.searchBothButton);
    assertEquals(List.of("Parents meeting", "Team meeting"), results(activity));

    Prefs.getSharedPreferences().edit()
        .putString(app.getString(R.string.pref_key_max_results_per_calendar), "5").commit();
    search(activity, "meeting", R.id.searchBothButton);
    assertEquals(List.of("Parents meeting", "Team meeting", "Meeting room booking"), results(activity));
  }
}
