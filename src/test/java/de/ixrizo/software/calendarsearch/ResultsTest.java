/*
 * Runs a search over three events, then builds ResultsActivity and inspects its rows. The checks
 * cover the highlighted match, the time text for timed, all-day and overnight events, and the
 * calendar's name and colour. Location is shown and the description hidden when its setting is
 * off. A click and a long click open calendar views, and a failed launch gives an error. Expected
 * date and time strings are built with the same locale formats the rows use, so the test holds in
 * any locale.
 */
package de.ixrizo.software.calendarsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.client.util.DateTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ResultsTest extends AppTest {
  /**
   * A fixed instant at 09:00 UTC, so the long-click day URL below is known.
   */
  static final long START = new DateTime("2026-03-02T09:00:00Z").getValue();

  /** Weekday and date, as a row shows them. */
  String day(long millis) {
    // Weekday name followed by the locale's medium date, matching the row's day format.
    return new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date(millis)) + " "
        + DateFormat.getMediumDateFormat(app).format(new Date(millis));
  }

  String time(long millis) {
    return DateFormat.getTimeFormat(app).format(new Date(millis));
  }

  static TextView text(View row, int id) {
    return row.findViewById(id);
  }

  @Test
  public void rowsShowTheEventsAndOpenTheCalendar() throws Exception {
    signIn();
    // A one-hour event, an all-day event two days later, and a six-hour event from 20:00 UTC that
    // runs past midnight UTC.
    calendar("work", "Work",
        event("Team meeting", START, START + HOUR, false)
            .setLocation("Room 4").setDescription("Agenda"),
        event("Board meeting", START + 2 * DAY, START + 3 * DAY, true),
        event("Night meeting", START + 4 * DAY + 11 * HOUR, START + 4 * DAY + 17 * HOUR, false));
    // Hides descriptions, so the first row's "Agenda" must not show.
    Prefs.getSharedPreferences().edit()
        .putBoolean(app.getString(R.string.pref_key_show_description), false).commit();
    MainActivity main = launch().get();
    search(main, "meeting", R.id.searchBothButton);
    // Waits for the search and takes its ResultsActivity intent; the test then builds that
    // activity itself.
    results(main);
    ResultsActivity activity = Robolectric.buildActivity(ResultsActivity.class,
        new Intent(main, ResultsActivity.class)).setup().get();
    ListView list = activity.findViewById(R.id.resultsList);
    assertEquals(3, list.getAdapter().getCount());

    View row = list.getAdapter().getView(0, null, list);
    Spanned summary = (Spanned) text(row, R.id.eventSummary).getText();
    assertEquals("Team meeting", summary.toString());
    ForegroundColorSpan highlight = summary.getSpans(0, summary.length(), ForegroundColorSpan.class)[0];
    // "Team " is five characters, so the highlight of "meeting" starts at index 5.
    assertEquals(5, summary.getSpanStart(highlight));
    assertEquals(Color.RED, highlight.getForegroundColor());
    assertEquals(day(START) + " " + time(START) + " - " + time(START + HOUR),
        text(row, R.id.eventTime).getText().toString());
    assertEquals("Work", text(row, R.id.eventCalendarName).getText().toString());
    assertEquals(Color.parseColor("#0b8043"), text(row, R.id.eventCalendarName).getCurrentTextColor());
    assertEquals("Room 4", text(row, R.id.eventLocation).getText().toString());
    assertEquals(View.GONE, text(row, R.id.eventDescription).getVisibility());
    // An all-day row shows only the day, taken from the date-only value without a time.
    assertEquals(day(new DateTime(true, START + 2 * DAY, 0).getValue()),
        text(list.getAdapter().getView(1, null, list), R.id.eventTime).getText().toString());
    long night = START + 4 * DAY + 11 * HOUR;
    // The overnight row names a day on both sides, once with the start time and once with the end
    // time.
    assertEquals(day(night) + " " + time(night) + " - " + day(night + 6 * HOUR) + " " + time(night + 6 * HOUR),
        text(list.getAdapter().getView(2, null, list), R.id.eventTime).getText().toString());

    list.performItemClick(null, 0, 0);
    // A click opens the calendar app's time view at the event's start in milliseconds.
    assertEquals(Uri.parse("content://com.android.calendar/time/" + START),
        shadowOf(activity).getNextStartedActivity().getData());
    list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
    // A long click opens the web calendar's day view for the event's date: year, month, day.
    assertEquals(Uri.parse("https://calendar.google.com/calendar/u/0/r/day/2026/3/2"),
        shadowOf(activity).getNextStartedActivity().getData());

    // From now on only declared activities start, so the calendar app cannot open and the row
    // click shows an error.
    shadowOf(app).checkActivities(true);
    list.performItemClick(null, 0, 0);
    assertEquals(activity.getString(R.string.unable_to_launch_calendar_app), errorMessage());

    ViewGroup toolbar = activity.findViewById(R.id.resultsToolbar);
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      if (toolbar.getChildAt(i) instanceof ImageButton) {
        // Clicking the toolbar's image button has to finish the activity.
        toolbar.getChildAt(i).performClick();
      }
    }
    assertTrue(activity.isFinishing());
  }
}
