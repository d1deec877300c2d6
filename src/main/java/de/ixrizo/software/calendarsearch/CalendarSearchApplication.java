/*
 * Logs the start and end of application startup at debug level, doing nothing beyond the
 * superclass onCreate.
 */
package de.ixrizo.software.calendarsearch;

import android.app.Application;
import android.util.Log;

public class CalendarSearchApplication extends Application {

  private static final String applicationLogTag = "CalendarSearch-" + CalendarSearchApplication.class.getSimpleName();

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d(applicationLogTag, "onCreate() starts");

    Log.d(applicationLogTag, "onCreate() ends");
  }
}
