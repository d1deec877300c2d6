/*
 * Opens the calendar picker from the drawer and checks what it fetches and stores. The dialog
 * lists one check box per server calendar, tinted with the calendar's colour. OK stores the ticks
 * in PrefsCalendars, which later searches follow. Cancel drops them, and Refresh fetches again
 * while keeping each known calendar's flag.
 */
package de.ixrizo.software.calendarsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.junit.Test;

public class CalendarsDialogTest extends AppTest {
  /**
   * Taken once per test, so event times are relative to the moment the test starts.
   */
  final long now = System.currentTimeMillis();

  /** The current dialog's view, once it is shown. */
  static View dialog(MainActivity activity) {
    Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
    // Returns null until the fragment is a CalendarsDialog and added, so waitFor keeps polling
    // while the dialog's fetch is still running.
    return dialog instanceof CalendarsDialog && dialog.isAdded() ? dialog.getView() : null;
  }

  /** Opens the dialog from the drawer and gives its check boxes. */
  static LinearLayout openDialog(MainActivity activity) throws InterruptedException {
    pickInDrawer(activity, R.id.nav_calendars);
    waitFor(() -> dialog(activity) != null);
    return dialog(activity).findViewById(R.id.calendarsLayout);
  }

  @Test
  public void dialogFetchesCalendarsAndStoresTheSelection() throws Exception {
    signIn();
    calendar("work", "Work", event("Team meeting", now - DAY, now - DAY + HOUR, false));
    calendar("home", "Home", event("Parents meeting", now - 2 * DAY, now - 2 * DAY + HOUR, false));
    MainActivity activity = launch().get();

    LinearLayout boxes = openDialog(activity);
    // One box per server calendar, in the server's order: Work, then Home.
    assertEquals(2, boxes.getChildCount());
    CheckBox home = (CheckBox) boxes.getChildAt(1);
    assertEquals("Home", home.getText().toString());
    // The text colour is the background of colour "1" from AppTest's colour setup.
    assertEquals(Color.parseColor("#0b8043"), home.getCurrentTextColor());
    // A newly fetched calendar starts selected.
    assertTrue(home.isChecked());
    home.performClick();
    dialog(activity).findViewById(R.id.calendarsDialogOkButton).performClick();
    assertFalse(PrefsCalendars.getInstance().getCalendars().get(1).isSelected());
    search(activity, "meeting", R.id.searchPastButton);
    // With Home unticked, only Work's events are searched, so "Parents meeting" is missing.
    assertEquals(List.of("Team meeting"), results(activity));

    // Cancel drops the edits; Refresh fetches again and keeps each calendar's flag.
    ((CheckBox) openDialog(activity).getChildAt(0)).performClick();
    dialog(activity).findViewById(R.id.calendarsDialogCancelButton).performClick();
    // Cancel discards the untick of Work, so the stored flag is still true.
    assertTrue(PrefsCalendars.getInstance().getCalendars().get(0).isSelected());
    // Added after the server started; the server serves it because it reads the shared data.
    calendar("club", "Club");
    openDialog(activity);
    dialog(activity).findViewById(R.id.calendarsDialogRefreshButton).performClick();
    // Refresh replaces the dialog's view, so the wait is for the new layout with three boxes.
    waitFor(() -> dialog(activity) != null
        && ((LinearLayout) dialog(activity).findViewById(R.id.calendarsLayout)).getChildCount() == 3);
    boxes = dialog(activity).findViewById(R.id.calendarsLayout);
    // Work and Home keep their flags (ticked, unticked), and the new Club calendar is ticked by
    // default.
    assertTrue(((CheckBox) boxes.getChildAt(0)).isChecked());
    assertFalse(((CheckBox) boxes.getChildAt(1)).isChecked());
    assertTrue(((CheckBox) boxes.getChildAt(2)).isChecked());
  }

  @Test
  public void searchWithNoCalendarSelectedShowsAnError() throws Exception {
    signIn();
    // The only calendar is unselected, so the search stops with an error before any event request.
    PrefsCalendars.getInstance().setCalendars(List.of(new CalendarInfo("work", "Work", null, false)));
    MainActivity activity = launch().get();
    search(activity, "meeting", R.id.searchPastButton);
    assertEquals(activity.getString(R.string.no_calendar_selected), errorMessage());
  }
}
