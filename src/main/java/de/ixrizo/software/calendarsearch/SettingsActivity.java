/*
 * Builds the settings screen from the preferences XML in the stored theme. It watches the theme
 * preference and sets result 109 only when the picked value differs from the stored one.
 */
package de.ixrizo.software.calendarsearch;

import android.os.Bundle;
import android.preference.Preference;

/**
 * Shows the settings. A theme change sets result code 109, so MainActivity recreates itself in the
 * new theme.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ThemeManager.applyTheme(this);
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
    findPreference(getString(R.string.pref_key_theme)).setOnPreferenceChangeListener(
      new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          // The change listener runs before the new value is persisted, so getCurrentTheme still
          // returns the old theme here. Picking the current theme again leaves the result unset.
          if (!newValue.equals(ThemeManager.getCurrentTheme(SettingsActivity.this))) {
            setResult(109);
          }
          // Returning true lets the preference store the new value; false would drop the change.
          return true;
        }
      });
  }
}
