/*
 * Keeps the search string, partial-search flag and search direction in shared preferences behind a
 * lazily created singleton, so the object itself holds no state. init seeds them from a restored
 * Bundle, or resets them to an empty string, false and 0 on a fresh start. saveState copies the
 * current values into an outgoing Bundle under the same keys init reads.
 */
package de.ixrizo.software.calendarsearch;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Store some values globally.
 */
public class Globals {
  private static Globals instance;
  private static final String globalsLogTag = "CalendarSearch-" + Globals.class.getSimpleName();

  static {
    Log.i(globalsLogTag, "Loading Globals class");
  }

  // Singleton pattern. Returns the unique instance of this class.
  public synchronized static Globals getInstance() {
    // Synchronized, so concurrent first calls cannot create two instances.
    if (instance == null) {
      instance = new Globals();
    }
    return instance;
  }

  /**
   * All state lives in shared preferences, so Prefs.init must run before any method here.
   * Direction is stored as a string with default "0" and parsed on each read; a non-numeric value
   * throws NumberFormatException.
   */
  public int getSearchDirection() {
    String searchDirectionString = Prefs.getSharedPreferences().getString("globals_searchDirection", "0");
    return Integer.parseInt(searchDirectionString);
  }

  public String getSearchString() {
    return Prefs.getSharedPreferences().getString("globals_searchString", "");
  }

  public void init(Context context, Bundle savedInstanceState) {
    Log.d(globalsLogTag, "init: " + savedInstanceState);
    if (savedInstanceState == null) {
      setSearchDirection(0);
      setPartialSearch(false);
      setSearchString("");
    } else {
      // Missing keys in the Bundle give 0 and false here, and a missing search string gives null.
      setSearchDirection(savedInstanceState.getInt("globals_searchDirection"));
      setPartialSearch(savedInstanceState.getBoolean("globals_calendarPartialSearch"));
      setSearchString(savedInstanceState.getString("globals_searchString"));
    }
  }

  public boolean isPartialSearch() {
    return Prefs.getSharedPreferences().getBoolean("globals_calendarPartialSearch", false);
  }

  public void saveState(Bundle outState) {
    Log.d(globalsLogTag, "onSaveInstanceState");
    // Values are read back from preferences, so the Bundle mirrors what the setters last
    // committed.
    outState.putInt("globals_searchDirection", getInstance().getSearchDirection());
    outState.putBoolean("globals_calendarPartialSearch", getInstance().isPartialSearch());
    outState.putString("globals_searchString", getInstance().getSearchString());
  }

  public void setPartialSearch(boolean partialSearch) {
    // commit writes to storage before returning, blocking the calling thread.
    Prefs.getSharedPreferences().edit().putBoolean("globals_calendarPartialSearch", partialSearch).commit();
  }

  public void setSearchDirection(int direction) {
    // Stored as a string to match the getString read in getSearchDirection; an int stored under
    // this key would make that getString throw ClassCastException.
    Prefs.getSharedPreferences().edit().putString("globals_searchDirection", String.valueOf(direction)).commit();
  }

  public void setSearchString(String searchString) {
    Prefs.getSharedPreferences().edit().putString("globals_searchString", searchString).commit();
  }
}
