package de.ixrizo.software.calendarsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.AutoCompleteTextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

public class LaunchTest extends AppTest {

  @Test
  public void launcherOpensTheMainScreen() throws Exception {
    MainActivity activity = launch().get();
    assertTrue(activity.findViewById(R.id.searchTextField) instanceof AutoCompleteTextView);
    assertTrue(activity.getSupportActionBar() != null);
    Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    assertEquals(activity.getString(R.string.calendars), drawer.findItem(R.id.nav_calendars).getTitle());
    assertEquals(activity.getString(R.string.settings), drawer.findItem(R.id.nav_settings).getTitle());
    assertEquals(activity.getString(R.string.about), drawer.findItem(R.id.nav_about).getTitle());
    for (int id : new int[] {R.id.searchPastButton, R.id.searchBothButton, R.id.searchFutureButton, R.id.historyButton}) {
      assertTrue(activity.findViewById(id).isClickable());
    }
    assertFalse(Globals.getInstance().isPartialSearch());
    activity.findViewById(R.id.calendarPartialSearchCheckBox).performClick();
    assertTrue(Globals.getInstance().isPartialSearch());
  }
}
