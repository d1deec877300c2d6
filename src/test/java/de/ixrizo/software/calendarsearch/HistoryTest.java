/*
 * Checks the search history: each search text is added at the front, and a repeated text moves to
 * the front instead of appearing twice. The list is capped at 20 entries. The same stored list
 * fills the search field's drop-down and the history button's pick list, and picking an entry puts
 * it into the search field.
 */
package de.ixrizo.software.calendarsearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HistoryTest extends AppTest {

  @Test
  public void searchTextsGoNewestFirstIntoDropDownAndPickList() throws Exception {
    List<String> old = new ArrayList<>();
    // Fills the history to its cap of 20, so the new searches push the last entries out.
    for (int i = 0; i < 20; i++) {
      old.add("old" + i);
    }
    Prefs.putList("searchHistory", old);
    MainActivity activity = launch().get();
    search(activity, "dentist", R.id.searchPastButton);
    search(activity, "holiday", R.id.searchPastButton);
    search(activity, "dentist", R.id.searchPastButton);

    ListAdapter dropDown = ((AutoCompleteTextView) activity.findViewById(R.id.searchTextField)).getAdapter();
    // "dentist" and "holiday" are added in front of old0..old19, giving 22 entries. The cut to 20
    // drops old18 and old19, so index 19 holds old17.
    assertEquals(20, dropDown.getCount());
    assertEquals("dentist", dropDown.getItem(0));
    assertEquals("holiday", dropDown.getItem(1));
    assertEquals("old17", dropDown.getItem(19));

    activity.findViewById(R.id.historyButton).performClick();
    AlertDialog pickList = ShadowAlertDialog.getLatestAlertDialog();
    CharSequence[] items = shadowOf(pickList).getItems();
    assertArrayEquals(Prefs.getStringArray("searchHistory"), items);
    // Index 1 is "holiday", because the repeated "dentist" moved to index 0.
    shadowOf(pickList).clickOnItem(1);
    assertEquals("holiday", ((AutoCompleteTextView) activity.findViewById(R.id.searchTextField)).getText().toString());
  }
}
