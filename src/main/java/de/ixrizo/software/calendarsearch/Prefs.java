/*
 * Holds the app's default SharedPreferences once init runs and stores string lists in it as a size
 * entry plus one entry per index. For key calendars with two items, putList writes calendars_size
 * as 2, then calendars_0 and calendars_1; getList and getStringArray read that layout back as a
 * List or an array.
 */
package de.ixrizo.software.calendarsearch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class Prefs
{
  private static final String prefsLogTag = "CalendarSearch-" + Prefs.class.getSimpleName();

  static {
    Log.i(prefsLogTag, "Loading Prefs class");
  }

  private static SharedPreferences sharedPreferences;

  public static SharedPreferences getSharedPreferences() {
    // Null until init has run; every method in this class relies on it.
    return sharedPreferences;
  }

  public static String[] getStringArray(String key) {
    // No size entry means nothing was stored and gives an empty array; a non-numeric size throws
    // NumberFormatException.
    String size = sharedPreferences.getString(key + "_size", null);
    if (size != null) {
      int s = Integer.parseInt(size);
      String[] array = new String[s];
      for (int i = 0; i < s; i++) {
        // An index missing below the size reads as an empty string.
        array[i] = sharedPreferences.getString(key + "_" + i, "");
      }
      return array;
    }
    return new String[0];
  }

  public static List getList(String key) {
    List ret = new ArrayList();
    String size = sharedPreferences.getString(key + "_size", null);
    if (size != null) {
      int s = Integer.parseInt(size);
      for (int i = 0; i < s; i++) {
        ret.add(sharedPreferences.getString(key + "_" + i, ""));
      }
    }
    return ret;
  }

  public static void init(Context context) {
    Log.i(prefsLogTag, "init() starts");
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    Log.i(prefsLogTag, "sharedPrefs = " + sharedPreferences);
    Log.i(prefsLogTag, "init() ends");
  }

  public static void putList(String key, List values) {
    int size = values.size();
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(key + "_size", String.valueOf(size));
    for (int i = 0; i < size; i++) {
      editor.putString(key + "_" + i, (String) values.get(i));
    }
    // Entries past the new size from a longer earlier list stay stored but are never read, since
    // reads stop at the size.
    editor.commit();
  }
}
