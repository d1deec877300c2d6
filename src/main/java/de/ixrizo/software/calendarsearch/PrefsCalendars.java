/*
 * Caches the calendar list behind a lazily created singleton and persists it through Prefs under
 * key calendars, one pipe-separated string per calendar in the order id, name, color, selected.
 * getCalendars parses the stored strings only while the cache is empty, and setCalendars replaces
 * the cache and rewrites the stored list.
 */
package de.ixrizo.software.calendarsearch;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrefsCalendars
{
 private static final String prefsCalendarsLogTag = "CalendarSearch-" + PrefsCalendars.class.getSimpleName();
 private List calendars = new ArrayList();
 private static PrefsCalendars instance;

 public synchronized static PrefsCalendars getInstance() {
  Log.d(prefsCalendarsLogTag, "getInstance() starts");
  if (instance == null)
   instance = new PrefsCalendars();

  Log.d(prefsCalendarsLogTag, "getInstance() ends");
  return instance;
 }

 public List<CalendarInfo> getCalendars() {
  Log.d(prefsCalendarsLogTag, "getCalendars() starts");
  // An empty cache triggers a reload on every call, so when nothing is stored the preferences are
  // read each time.
  if (calendars.size() == 0) {
   String[] array = Prefs.getStringArray("calendars");
   for (int i = 0; i < array.length; i++) {
    String temp = array[i];
    Log.i(prefsCalendarsLogTag, temp);
    // The bar is escaped because split takes a regex; an entry such as 7|Work|#3366CC|true yields
    // id 7, name Work, color #3366CC and selected true.
    String[] fields = temp.split("\\|");
    CalendarInfo info = new CalendarInfo(fields[0], fields[1], fields[2], Boolean.parseBoolean(fields[3]));
    calendars.add(info);
   }
  }

  Log.d(prefsCalendarsLogTag, "getCalendars() ende");
  return calendars;
 }

 public void setCalendars(List calendars) {
  Log.i(prefsCalendarsLogTag, "setCalendars() starts");
  List list = new ArrayList();
  // The caller's list becomes the cache itself, and it is saved in the same format that
  // getCalendars parses.
  this.calendars = calendars;
  for (Iterator it = calendars.iterator(); it.hasNext();) {
   CalendarInfo info = (CalendarInfo) it.next();
   StringBuffer line = new StringBuffer();
   line.append(info.getId());
   line.append("|");
   line.append(info.getName());
   line.append("|");
   line.append(info.getColor());
   line.append("|");
   line.append(info.isSelected());
   list.add(line.toString());
  }
  Log.i(prefsCalendarsLogTag, list.toString());
  Prefs.putList("calendars", list);
  Log.i(prefsCalendarsLogTag, "setCalendars() ends");
 }
}
