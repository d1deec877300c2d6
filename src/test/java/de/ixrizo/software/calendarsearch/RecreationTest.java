/*
 * Starts a search and recreates MainActivity before the results arrive. The search settings in
 * Globals and the running search survive the recreation. The search delivers its results to the
 * new activity and to MainViewModel. ResultsActivity also keeps its two rows through its own
 * recreation, because it reads them from ResultsHolder.
 */
package de.ixrizo.software.calendarsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.lifecycle.ViewModelProvider;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RecreationTest extends AppTest {

  @Test
  public void runningEventsSearchSurvivesRecreation() throws Exception {
    signIn();
    long now = System.currentTimeMillis();
    calendar("work", "Work", event("Team meeting", now - DAY, now - DAY + HOUR, false));
    calendar("home", "Home", event("Parents meeting", now - 2 * DAY, now - 2 * DAY + HOUR, false));
    PrefsCalendars.getInstance().setCalendars(List.of(new CalendarInfo("work", "Work", "#0b8043", true),
        new CalendarInfo("home", "Home", "#0b8043", true)));
    ActivityController<MainActivity> controller = launch();
    MainActivity main = controller.get();
    // Partial search is on so the recreated activity can be checked for keeping this flag.
    main.findViewById(R.id.calendarPartialSearchCheckBox).performClick();
    search(main, "meeting", R.id.searchPastButton);

    // Recreates while the background search is still running.
    controller.recreate();
    MainActivity recreated = controller.get();
    assertNotSame(main, recreated);
    Globals globals = Globals.getInstance();
    // The past-search button is recorded as direction 0.
    assertEquals(0, globals.getSearchDirection());
    assertTrue(globals.isPartialSearch());
    assertEquals("meeting", globals.getSearchString());
    // Delivered to the new instance, newest first: the meeting one day ago before the one two days
    // ago.
    assertEquals(List.of("Team meeting", "Parents meeting"), results(recreated));
    assertEquals(2, new ViewModelProvider(recreated).get(MainViewModel.class).getResults().size());

    // Built without an intent, so its rows can only come from the held results.
    ActivityController<ResultsActivity> resultsScreen = Robolectric.buildActivity(ResultsActivity.class).setup();
    resultsScreen.recreate();
    ListView list = resultsScreen.get().findViewById(R.id.resultsList);
    assertEquals(2, list.getAdapter().getCount());
  }
}
