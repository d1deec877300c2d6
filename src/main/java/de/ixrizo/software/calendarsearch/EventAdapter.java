/*
 * Turns EventData items into list rows showing the summary, the calendar name in its color, a
 * formatted time range and, when enabled in preferences, the location and description. Matches of
 * the search string are colored red in the summary, location and description by rewriting the text
 * as HTML and rendering it with Html.fromHtml. Whether matching is whole-word or partial is read
 * from Globals on every highlight.
 */
package de.ixrizo.software.calendarsearch;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class EventAdapter extends ArrayAdapter<EventData> {

  private final String adapterLogTag = "CalendarSearch-" + EventAdapter.class.getSimpleName();
  private final Activity activity;
  private final DateFormat dateFormat;
  private final String searchString;
  private final DateFormat timeFormat;
  private final boolean showLocation;
  private final boolean showDescription;

  /**
   * Holds a row's child views in the row's tag so recycled rows skip the findViewById lookups.
   */
  protected static class EventView {
    protected TextView summaryView;
    protected TextView timeView;
    protected TextView calendarNameView;
    protected TextView descriptionView;
    protected TextView locationView;
  }

  public EventAdapter(Activity activity, List objects) {
    super(activity, R.layout.results_list_item, objects);
    this.activity = activity;
    // Captured once, so this adapter keeps highlighting the string that was current when it was
    // created.
    this.searchString = Globals.getInstance().getSearchString();
    this.dateFormat = android.text.format.DateFormat.getMediumDateFormat(activity);
    this.timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
    SharedPreferences sharedPrefs = Prefs.getSharedPreferences();
    // Each show flag falls back to a string resource parsed with Boolean.parseBoolean, which
    // yields true only for the word true in any letter case.
    showLocation = sharedPrefs.getBoolean(activity.getString(R.string.pref_key_show_location),
      Boolean.parseBoolean(activity.getString(R.string.pref_default_show_location)));
    showDescription = sharedPrefs.getBoolean(activity.getString(R.string.pref_key_show_description),
      Boolean.parseBoolean(activity.getString(R.string.pref_default_show_description)));
  }

  private Spanned highlightSearchString(String display) {
    if (display == null) {
      // Null input is treated as empty text, so a missing field renders blank instead of failing.
      display = "";
    }
    try {
      if (!Globals.getInstance().isPartialSearch()) {
        // Pattern.quote makes the search string literal, the word boundaries limit matches to
        // whole words, and $1 keeps the matched text's own casing; with search team, in the text
        // Team teams only Team gets wrapped in the red font tag.
        return Html.fromHtml(display.replaceAll("(?i)(\\b" + Pattern.quote(searchString) + "\\b)", "<font color=\"red\">$1</font>"));
      } else {
        // Partial mode drops the word boundaries, so in the same example both Team and the team
        // inside teams are colored.
        return Html.fromHtml(display.replaceAll("(?i)(" + Pattern.quote(searchString) + ")", "<font color=\"red\">$1</font>"));
      }
    } catch (Throwable t) {
      // On any failure the text is still rendered as HTML, just without highlighting.
      Log.e(adapterLogTag, "error in highlightSearchString()", t);
      return Html.fromHtml(display);
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Create a buffer for the time text.
    StringBuffer buffer = new StringBuffer();
    EventView eventView;
    // Reuse views if possible.
    if (convertView == null) {
      convertView = activity.getLayoutInflater().inflate(R.layout.results_list_item, null);
      eventView = new EventView();
      eventView.summaryView = convertView.findViewById(R.id.eventSummary);
      eventView.timeView = convertView.findViewById(R.id.eventTime);
      eventView.calendarNameView = convertView.findViewById(R.id.eventCalendarName);
      eventView.descriptionView = convertView.findViewById(R.id.eventDescription);
      eventView.locationView = convertView.findViewById(R.id.eventLocation);
      convertView.setTag(eventView);
    } else {
      eventView = (EventView) convertView.getTag();
    }

    // Get the event for the current row.
    EventData event = getItem(position);

    // Set the summary.
    eventView.summaryView.setText(highlightSearchString(event.getSummary()));

    // Without a color, the name takes the plain text color of the row's time line.
    if (event.getCalendarColor() != null) {
      eventView.calendarNameView.setTextColor(Color.parseColor(event.getCalendarColor()));
    } else {
      // The color is reset in both branches because a recycled row may still carry the previous
      // event's calendar color.
      eventView.calendarNameView.setTextColor(eventView.timeView.getTextColors());
    }
    // Set the calendar name.
    eventView.calendarNameView.setText(event.getCalendarName());

    // Set the time.
    // Figure out whether this is an all day event or not.
    Calendar start = new GregorianCalendar();
    start.setTime(event.getStartTime());
    Calendar end = new GregorianCalendar();
    end.setTime(event.getEndTime());
    // For example, an all-day event from Monday 00:00 to Tuesday 00:00 ends on Monday after the
    // shift, so only Monday's date shows; one ending Thursday 00:00 shows Monday through
    // Wednesday.
    if (event.isAllDay()) {
      // All day events take the whole day and the end time is the start time of the next
      // day.
      // In order to find the right date the displayed end time must be shifted by one day.
      end.add(Calendar.DATE, -1);
    }

    // Build a string for display.
    buffer.append(start.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
    buffer.append(" ");
    buffer.append(dateFormat.format(start.getTime()));
    if (!event.isAllDay()) {
      buffer.append(" ");
      buffer.append(timeFormat.format(start.getTime()));
    }

    // End date.
    if ((start.get(Calendar.DATE) != end.get(Calendar.DATE)) ||
      (start.get(Calendar.MONTH) != end.get(Calendar.MONTH)) ||
      (start.get(Calendar.YEAR) != end.get(Calendar.YEAR))) {
      buffer.append(" - ");
      buffer.append(end.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
      buffer.append(" ");
      buffer.append(dateFormat.format(end.getTime()));
      if (!event.isAllDay()) {
        buffer.append(" ");
        buffer.append(timeFormat.format(end.getTime()));
      }
    } else if (!event.isAllDay()) {
      // On a single day a timed event shows its end as a time only, such as 10:00 - 11:00 after
      // the start date.
      buffer.append(" - ");
      buffer.append(timeFormat.format(end.getTime()));
    }
    eventView.timeView.setText(buffer);

    if (showLocation && (event.getLocation() != null) && (event.getLocation().length() > 0)) {
      eventView.locationView.setVisibility(View.VISIBLE);
      eventView.locationView.setText(highlightSearchString(event.getLocation()));
    } else {
      eventView.locationView.setVisibility(View.GONE);
      // Hiding the view and clearing its text keeps a recycled row from showing the previous
      // event's location.
      eventView.locationView.setText("");
    }

    if (showDescription && (event.getDescription() != null) && (event.getDescription().length() > 0)) {
      eventView.descriptionView.setVisibility(View.VISIBLE);
      // Newlines become line-break tags first, because HTML rendering would otherwise collapse
      // them into spaces.
      eventView.descriptionView.setText(highlightSearchString(event.getDescription().replace("\n", "<br>")));
    } else {
      eventView.descriptionView.setVisibility(View.GONE);
      eventView.descriptionView.setText("");
    }
    return convertView;
  }
}
