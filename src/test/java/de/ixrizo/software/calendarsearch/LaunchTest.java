/*
 * Launches MainActivity as the launcher would and checks the main screen: the search field, the
 * action bar, the drawer entries and the four buttons. It also checks that the partial-search
 * check box sets the flag in the Globals singleton that searches read. A second test opens About
 * from the drawer and checks the formatted text and its links.
 */
package de.ixrizo.software.calendarsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaunchTest extends AppTest {

  @Test
  public void launcherOpensTheMainScreen() throws Exception {
    MainActivity activity = launch().get();
    // The search field must be an AutoCompleteTextView so it can offer the history as a drop-down.
    assertTrue(activity.findViewById(R.id.searchTextField) instanceof AutoCompleteTextView);
    assertTrue(activity.getSupportActionBar() != null);
    Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    assertEquals(activity.getString(R.string.calendars), drawer.findItem(R.id.nav_calendars).getTitle());
    assertEquals(activity.getString(R.string.settings), drawer.findItem(R.id.nav_settings).getTitle());
    assertEquals(activity.getString(R.string.about), drawer.findItem(R.id.nav_about).getTitle());
    for (int id : new int[] {R.id.searchPastButton, R.id.searchBothButton, R.id.searchFutureButton, R.id.historyButton}) {
      assertTrue(activity.findViewById(id).isClickable());
    }
    // Partial search starts off, and clicking the check box changes the shared Globals flag
    // directly.
    assertFalse(Globals.getInstance().isPartialSearch());
    activity.findViewById(R.id.calendarPartialSearchCheckBox).performClick();
    assertTrue(Globals.getInstance().isPartialSearch());
  }

  @Test
  public void aboutShowsTheVersionWithLinks() throws Exception {
    MainActivity activity = launch().get();
    pickInDrawer(activity, R.id.nav_about);
    // The About dialog uses a custom view, which is the TextView carrying the message.
    TextView message = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    // about_text is formatted with the version name as its argument.
    assertEquals(activity.getString(R.string.about_text, "1.7.2"), message.getText().toString());
    // getUrls lists the URLSpans, so a non-empty array means the links in the text are clickable.
    assertTrue(message.getUrls().length > 0);
  }
}
