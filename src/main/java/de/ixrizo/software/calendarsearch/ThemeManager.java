/*
 * Reads the theme value from the default shared preferences and sets the matching style on an
 * activity. The same read lets SettingsActivity compare a new value with the stored one.
 */
package de.ixrizo.software.calendarsearch;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Applies the theme stored in the settings: "0" is the light theme, any other value the dark one.
 */
public abstract class ThemeManager {

  /**
   * Must run before super.onCreate and setContentView, so the layout is inflated in the theme.
   */
  public static void applyTheme(Activity activity) {
    // A stored value other than "0", including any unknown value, falls through to the dark style.
    if (getCurrentTheme(activity).equals("0")) {
      activity.setTheme(R.style.AppTheme_Light);
    } else {
      activity.setTheme(R.style.AppTheme_Dark);
    }
  }

  public static String getCurrentTheme(Context context) {
    // Falls back to pref_default_theme while nothing is stored, so a fresh install gets the
    // default theme's style.
    return PreferenceManager.getDefaultSharedPreferences(context).getString(
      context.getString(R.string.pref_key_theme), context.getString(R.string.pref_default_theme));
  }

  public static void recreateActivity(Activity activity) {
    activity.recreate();
  }
}
