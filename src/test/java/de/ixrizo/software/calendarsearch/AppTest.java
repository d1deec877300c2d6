/*
 * Every test gets a fresh calendar server whose content lives in `data`. Tests may change that
 * data after the server has started: CalendarsDialogTest adds a calendar mid-test and
 * SearchErrorsTest swaps the events map. startServer writes the server's root URL into the app's
 * API setting. It also resets static state that outlives a test: saved calendars, held results and
 * the Play Services status. The helpers then follow a fixed order: set up data and sign-in,
 * launch, search, then poll the main looper until results or an error dialog appear.
 */
package de.ixrizo.software.calendarsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import calendarserver.CalendarServer;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.navigation.NavigationView;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.ColorDefinition;
import com.google.api.services.calendar.model.Colors;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Base of the app's tests: the stand-in calendar server with data the test makes, the app's
 * settings pointed at it, and MainActivity started from the manifest's launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  static final String ACCOUNT = "user@example.com";
  /**
   * One hour in milliseconds: 3600 × 1000.
   */
  static final long HOUR = 3600_000L;
  /**
   * 24 × 3,600,000 = 86,400,000 ms. HOUR is a long, so the product is computed as a long.
   */
  static final long DAY = 24 * HOUR;

  final Application app = RuntimeEnvironment.getApplication();
  final CalendarServer.Data data = new CalendarServer.Data();
  CalendarServer server;

  @Before
  public void startServer() throws Exception {
    // Defines colour id "1", the only colour id that calendar() gives out, so every calendar row
    // has a colour.
    data.colors = new Colors().setCalendar(Collections.singletonMap("1",
        new ColorDefinition().setBackground("#0b8043").setForeground("#ffffff")));
    server = new CalendarServer(data, 0);
    server.start();
    Prefs.init(app);
    // Sends the app's API requests to the server started above. commit() writes synchronously, so
    // the value is in place before any activity launches.
    Prefs.getSharedPreferences().edit()
        .putString(app.getString(R.string.pref_key_api_root_url), server.getRootUrl()).commit();
    // Static holders keep their values across tests in the same process, so they are emptied here.
    PrefsCalendars.getInstance().setCalendars(new ArrayList<>());
    ResultsHolder.setResults(null);
    // Play Services is reported available by default; AccountTest overrides this for its
    // missing-services case.
    GoogleApiAvailability.getInstance().setConnectionStatusCode(ConnectionResult.SUCCESS);
    // The only account on the device. signIn stores this name, and any other stored name counts as
    // gone.
    shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** A stored account and the GET_ACCOUNTS permission, so a search goes straight to the server. */
  void signIn() {
    shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    // Activity.getPreferences names the file after the activity's class, so "MainActivity" is the
    // file MainActivity reads "accountName" from.
    app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
        .putString("accountName", ACCOUNT).commit();
  }

  void goOffline() {
    // With no active network info, the app's connectivity check finds no network.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
  }

  /** Adds a calendar (colour "1") with its events to the server's data. */
  void calendar(String id, String name, Event... events) {
    data.calendars.add(new CalendarListEntry().setId(id).setSummary(name).setColorId("1"));
    // Copied into a mutable list because List.of is immutable and tests may add events later.
    data.events.put(id, new ArrayList<>(List.of(events)));
  }

  static Event event(String summary, long start, long end, boolean allDay) {
    return new Event().setSummary(summary)
        .setStart(time(start, allDay)).setEnd(time(end, allDay));
  }

  static EventDateTime time(long millis, boolean allDay) {
    // All-day events get a date-only DateTime at zone offset 0; timed events get a full date-time
    // from the same milliseconds.
    return allDay ? new EventDateTime().setDate(new DateTime(true, millis, 0))
        : new EventDateTime().setDateTime(new DateTime(millis));
  }

  /** Starts the activity that the manifest's launcher intent names, as Android does. */
  @SuppressWarnings("unchecked")
  ActivityController<MainActivity> launch() throws Exception {
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // Fails early if the manifest's launcher is not MainActivity, which keeps the unchecked cast
    // below sound.
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    Class<? extends Activity> launcher =
        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    // setup() takes the activity through create, start, resume and making it visible.
    return (ActivityController<MainActivity>) Robolectric.buildActivity(launcher, intent).setup();
  }

  /** Picks an item of the navigation drawer's menu. */
  static void pickInDrawer(Activity activity, int itemId) {
    ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
  }

  /** Types the text and presses one of the search buttons. */
  static void search(Activity activity, String text, int buttonId) {
    ((TextView) activity.findViewById(R.id.searchTextField)).setText(text);
    activity.findViewById(buttonId).performClick();
  }

  /** Waits for the search to open ResultsActivity and gives the summaries that it was handed. */
  static List<String> results(MainActivity activity) throws InterruptedException {
    // The search answers on a background thread, so the helper polls until the next started
    // activity appears.
    waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(ResultsActivity.class.getName(), next.getComponent().getClassName());
    List<String> summaries = new ArrayList<>();
    // The events come from ResultsHolder, where the search leaves them for ResultsActivity, not
    // from the intent.
    for (Object event : ResultsHolder.getResults()) {
      summaries.add(((EventData) event).getSummary());
    }
    return summaries;
  }

  /** The message of the newest alert dialog, such as the app's error dialog. */
  static String errorMessage() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  /** Runs the main looper until the loaders' background work has made the condition true. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // At most 500 rounds of a 20 ms sleep, about 10 seconds, before the test fails.
    for (int i = 0; i < 500; i++) {
      // idle() runs the work posted to the main thread, such as loader callbacks delivering
      // results.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(20);
    }
    fail("timed out");
  }
}
