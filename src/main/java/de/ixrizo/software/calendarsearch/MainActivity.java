/*
 * Runs a text search over the user's Google calendars and opens a results screen with the matching
 * events. A search button stores the text, direction and history, then startSearch reads a search
 * mode saved in preferences: it either searches events right away or first loads the calendar list
 * with loader 1. Events are loaded one selected calendar at a time with loader 2, and each
 * finished load chains to the next calendar. The view model holds the state shared across these
 * steps: the current calendar index, the id of the running loader and the gathered results. Each
 * search passes Play Services, account and network checks first, and the account chooser and
 * permission flows come back into startSearch.
 */
package de.ixrizo.software.calendarsearch;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.navigation.NavigationView;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, EasyPermissions.PermissionCallbacks
  {
  /**
   * Read-only calendar scope, passed to the OAuth2 credential built in onCreate.
   */
  private static final String[] SCOPES = { CalendarScopes.CALENDAR_READONLY };
  private final String logTag = "CalendarSearch-" + MainActivity.class.getSimpleName();
  /**
   * Request code for SettingsActivity; onActivityResult recreates the activity when that activity
   * returns result code 109.
   */
  public final  int    SETTINGS_REQUEST_CODE = 111;
  private GoogleHelper   googleHelper;
  /**
   * Cleared before an events search and handed to each SearchEventsLoader. onLoadFinished replaces
   * it with the loader's output, and it is cleared again after its events are copied into the view
   * model.
   */
  private List<Event>    foundEvents                = new ArrayList<>();  // events found in the current calendar
  /**
   * Obtained from ViewModelProvider, so it outlives activity recreation and lets onCreate reattach
   * to a loader that is still running.
   */
  private MainViewModel  viewModel;
  /**
   * At most one dialog at a time; every dismiss also sets this to null so later checks skip it.
   */
  private ProgressDialog progressDialog = null;
  private GoogleAccountCredential credential;

  /**
   * Set in onStart and onStop; an events search will not start or continue while the activity is
   * stopped.
   */
  private boolean stopped = false;

  private boolean created;

  /**
   * The same two callback objects serve every load: loader id 1 for calendars and id 2 for events.
   */
  private SearchCalendarsLoaderHandler calendarsLoaderHandler   = new SearchCalendarsLoaderHandler();
  private SearchEventsLoaderHandler    eventsLoaderHandler      = new SearchEventsLoaderHandler();


  /**
   * Shows a dialog only when the Play Services problem can be resolved by the user; otherwise
   * nothing is shown and the search just does not start.
   */
  private void acquireGooglePlayServices() {
    Log.d(logTag, "acquireGooglePlayServices");
    GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
    int connectionStatusCode = availability.isGooglePlayServicesAvailable(this);
    if (availability.isUserResolvableError(connectionStatusCode)) {
      googleHelper.showPlayServicesErrorDialog(connectionStatusCode);
    }
  }

  /**
   * Maps the name stored by saveSearchMode back to the enum. valueOf accepts only an exact
   * constant name, so a mode must have been saved before the first startSearch.
   */
  private SearchMode getSearchMode() {
    return SearchMode.valueOf(getPreferences(Context.MODE_PRIVATE).getString("searchMode", null));
  }

  /**
   * Returns false when there is no connectivity service, no active network, or the active network
   * is not connected.
   */
  private boolean isDeviceOnline() {
    Log.d(logTag, "isDeviceOnline");
    ConnectivityManager connMgr =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = null;
    if (connMgr != null) {
      networkInfo = connMgr.getActiveNetworkInfo();
    }
    return (networkInfo != null && networkInfo.isConnected());
  }

  /**
   * Any status other than SUCCESS counts as unavailable, including states the user could resolve.
   */
  private boolean isGooglePlayServicesAvailable() {
    Log.d(logTag, "isGooglePlayServicesAvailable");
    final int connectionStatusCode = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(this);
    return connectionStatusCode == ConnectionResult.SUCCESS;
  }

  /**
   * Selects the Google account to use. If the GET_ACCOUNTS permission is missing, it is
   * requested first and this method runs again once it has been granted.
   */
  @AfterPermissionGranted(107)
  private void chooseAccount() {
    Log.d(logTag, "chooseAccount");
    if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
      Log.d(logTag, "already has permission");
      final String accountName = getPreferences(Context.MODE_PRIVATE).getString(
              "accountName", null);
      if (accountName != null) {
        // When the stored account is no longer on the device, the credential keeps no selected
        // name, and that null is what the next check detects.
        credential.setSelectedAccountName(accountName);
        if (credential.getSelectedAccountName() == null) {
          // old accountName may have been invalid/changed: it is dropped, so the chooser opens
          getPreferences(Context.MODE_PRIVATE).edit().remove("accountName").commit();
          // Uses the same request code as the annotation, so EasyPermissions runs chooseAccount
          // again once access is granted; with the stored name now removed, that run opens the
          // chooser.
          requestAccountPermission(107);
        } else {
          startSearch();
        }
      } else {
        // The chooser's result comes back to onActivityResult with code 101, which stores the name
        // and restarts the search.
        startActivityForResult( credential.newChooseAccountIntent(),101);
      }
    } else {
      Log.d(logTag, "request permission");
      // Request the GET_ACCOUNTS permission via a user dialog
      EasyPermissions.requestPermissions(this,
                getString(R.string.request_access_account), 107, Manifest.permission.GET_ACCOUNTS);
    }
  }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
      Log.d(logTag, "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if( permissions.length > 0 && grantResults.length > 0 ) {
            Log.d(logTag, permissions[0] + " -> " + grantResults[0]);
        }
        else {
            Log.d(logTag, "permissions and/or grantResults is empty");
        }
        // EasyPermissions turns the raw result into onPermissionsGranted/onPermissionsDenied and
        // runs any @AfterPermissionGranted method that matches the request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

  /**
   * Builds a new adapter from the stored history on every call, so the dropdown reflects the
   * history list written in onSearchButtonClicked.
   */
  private void updateSearchHistoryAdapter() {
      ArrayAdapter<String> searchHistoryAdapter = new ArrayAdapter<>(this,
              android.R.layout.simple_dropdown_item_1line, Prefs.getStringArray("searchHistory"));
        AutoCompleteTextView editText = findViewById(R.id.searchTextField);
        editText.setAdapter(searchHistoryAdapter);
    }

  @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
      // Nothing to do here: chooseAccount is re-run through its @AfterPermissionGranted
      // annotation.
      Log.d(logTag, "onPermissionsGranted");
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
      Log.d(logTag, "onPermissionsDenied");

        // Once the user has refused permanently, the system will not ask again, so the only way
        // forward is the app settings screen.
        if( EasyPermissions.somePermissionPermanentlyDenied(this, list) ) {
              new AppSettingsDialog.Builder(this)
                    .setRationale(getString(R.string.request_access_account_settings))
                    .setTitle(getString(R.string.request_access_account_settings_title))
                    .build().show();
        }
        else {
            showErrorDialog(this, getString(R.string.request_access_account_denied));
        }
    }

  private void requestAccountPermission(int requestCode) {
      EasyPermissions.requestPermissions(this,
                getString(R.string.request_access_account),
                requestCode, Manifest.permission.GET_ACCOUNTS);
    }

  /**
   * Single entry point for every search. The previous results are cleared so that a new run does
   * not merge with them. EVENTS goes straight to the events search; both calendar modes reload the
   * calendar list first.
   */
  private void startSearch() {
    SearchMode searchMode = getSearchMode();
    Log.d(logTag, "search: " + searchMode);
    viewModel.getResults().clear(); // remove results of the previous search
    if (searchMode == SearchMode.EVENTS) {
      prepareEventsSearch();
    } else {
      prepareCalendarsSearch();
    }
  }

  private void searchCalendars() {
    Log.d(logTag, "searchCalendars");
    showCalendarsProgressDialog();
    // The loader id is recorded before the loader starts so that onCreate can rebuild the progress
    // dialog and reattach if the activity is recreated mid-load.
    viewModel.setLoaderRunning(1);
    // initLoader returns an existing loader with the same id instead of making a new one, which is
    // why onLoadFinished destroys loader 1 before any later search.
    getSupportLoaderManager().initLoader(1, null, calendarsLoaderHandler);
  }

  /**
   * The checks run in a fixed order: Play Services, then account, then network. Only the first
   * failing one acts. The Play Services dialog and the account flow lead back to startSearch; a
   * missing network just shows an error.
   */
  private void prepareCalendarsSearch() {
    Log.d(logTag, "searchCalendarsPrepare");

    if (!isGooglePlayServicesAvailable()) {
      acquireGooglePlayServices();
    } else if (credential.getSelectedAccountName() == null) {
      chooseAccount();
    } else if (!isDeviceOnline()) {
      Log.w(logTag, "No network connection available.");
      showErrorDialog(this, getString(R.string.no_network));
    } else {
      searchCalendars();
    }
  }

  /**
   * The loader and the progress dialog both read the calendar from viewModel.getCurrentCalendar(),
   * so that index must already be stored and must be below the list size.
   */
  private void searchEvents(int currentCalendarPos) {
    Log.d(logTag, "searchEvents");
      showEventsProgressDialog();
    // Same reattach bookkeeping as for loader 1, here with id 2.
    viewModel.setLoaderRunning(2);
    getSupportLoaderManager().initLoader(2, null, eventsLoaderHandler);
  }

  private void prepareEventsSearch() {
        Log.d(logTag, "searchEventsPrepare");

        if (!isGooglePlayServicesAvailable()) {
          acquireGooglePlayServices();
        } else if (credential.getSelectedAccountName() == null) {
          chooseAccount();
        } else if (!isDeviceOnline()) {
      Log.w(logTag, "No network connection available.");
            showErrorDialog(this, getString(R.string.no_network));
        }
        else {
          // Can be null, because onLoadFinished assigns the loader's result list to this field.
          if( foundEvents != null ) {
            foundEvents.clear();
          }
          else {
            foundEvents = new ArrayList<>();
          }

          List<CalendarInfo> calendars = PrefsCalendars.getInstance().getCalendars();
          if (stopped) {
            Log.i(logTag, "searchEvents() ends, because app is stopped");
            return;
          }

          int currentCalendar = 0;
          // With no stored calendars the method returns without a message or a loader.
          if (calendars.size() == 0) {
            return;
          }

          // advance to the first (still) available and selected calendar
          while (currentCalendar < calendars.size() && !calendars.get(currentCalendar).isSelected()) {
                // Example: calendars [A unselected, B selected, C selected] leave the index at 1;
                // with none selected among three, it ends at 3.
                currentCalendar++;
            }
          // Stored before searchEvents, because showEventsProgressDialog and onCreateLoader both
          // read this index to pick the calendar. When no calendar is selected, it equals
          // calendars.size().
          viewModel.setCurrentCalendar(currentCalendar);
            // The index equals the list size only when the loop found no selected calendar.
            if (currentCalendar == calendars.size()) {
              Log.i(logTag, "No available calendar selected for search");
                showErrorDialog(this, getString(R.string.no_calendar_selected));
            } else {
              searchEvents(currentCalendar);
            }
        }
    }

    /**
     * commit writes synchronously; every caller calls startSearch right after, and getSearchMode
     * there reads this value back.
     */
    private void saveSearchMode(SearchMode searchMode) {
      SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sp.edit();
      editor.putString("searchMode", searchMode.name());
      editor.commit();
    }

  /**
   * True from the start of onCreate until the end of onDestroy.
   */
  public boolean isCreated() {
    return created;
  }

    /**
     * Shows the about text in a custom TextView so that its web URLs become tappable links.
     */
    private void showAboutDialog() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
      String aboutText = getString(R.string.about_text, "1.7.2");
        final TextView message = new TextView(MainActivity.this);
        message.setText(aboutText);
        message.setAutoLinkMask(-1);
        message.setTextSize(15);
        message.setPadding(40, 0, 0, 0);
        // LinkMovementMethod is what lets taps on the links added by Linkify open them.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        Linkify.addLinks(message, Linkify.WEB_URLS);

        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setTitle(R.string.about);

        alertDialog.setView(message);

        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

  /**
   * Callbacks for loader 1, which fetches the account's calendar list.
   */
  private class SearchCalendarsLoaderHandler implements LoaderManager.LoaderCallbacks<List<CalendarInfo>> {
      private final String logTag = SearchCalendarsLoaderHandler.class.getSimpleName();

      @Override
      public Loader<List<CalendarInfo>> onCreateLoader(int id, Bundle args) {
          Log.d(logTag, "onCreateLoader: " + id);
          // Each new loader gets the credential and the helper; this runs only when no loader with
          // id 1 exists.
          return new SearchCalendarsLoader(credential, MainActivity.this, googleHelper);
      }

      @Override
      public void onLoadFinished(final @NonNull Loader<List<CalendarInfo>> loader,
          final List<CalendarInfo> calendars) {
          Log.d(logTag, "onLoadFinished: " + loader.getId());
            // Only id 1 is handled; results from any other id are ignored here.
            if (loader.getId() == 1) {
              // Posting moves the cleanup and the follow-up work out of the LoaderManager
              // callback. That follow-up may destroy the loader, start the next loader or show a
              // dialog fragment.
              new Handler().post(new Runnable() {
                @Override
                public void run() {
                  // Clearing the running id first means a later recreation will not reattach to a
                  // loader that is done.
                  viewModel.setLoaderRunning(-1);
                  if( progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                  }
                  // Destroyed so that the next calendar search builds a fresh loader instead of
                  // getting this finished one back from initLoader.
                  getSupportLoaderManager().destroyLoader(1);
                  onSearchCalendarsFinished(calendars);
                }
              });
            }
      }

      @Override
      public void onLoaderReset(final Loader<List<CalendarInfo>> loader) {
          Log.d(logTag, "onLoaderReset: " + loader.getId());
      }

    }

  /**
   * Callbacks for loader 2, which searches one calendar for the current search string.
   */
  private class SearchEventsLoaderHandler implements LoaderManager.LoaderCallbacks<List<Event>> {
    private final String logTag = SearchEventsLoaderHandler.class.getSimpleName();

    @Override
    public Loader<List<Event>> onCreateLoader(int id, Bundle args) {
      Log.d(logTag, "onCreateLoader: " + id);
      // The calendar comes from the index in the view model, and the search text from Globals,
      // both read when the loader is created. foundEvents is passed in as the list the loader
      // works with.
      return new SearchEventsLoader(credential, MainActivity.this, googleHelper,
          PrefsCalendars.getInstance().getCalendars().get(viewModel.getCurrentCalendar()), foundEvents,
          Globals.getInstance().getSearchString());
    }

    @Override
    public void onLoadFinished(final @NonNull Loader<List<Event>> loader,
        final List<Event> events) {
      Log.d(logTag, "onLoadFinished: " + loader.getId());
      if (loader.getId() == 2) {
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            viewModel.setLoaderRunning(-1);
            if ((progressDialog != null)) {
              progressDialog.dismiss();
              progressDialog = null;
            }
            // The loader's list replaces the field; if it is null, onSearchEventsFinished stops
            // early.
            foundEvents = events;
            // Destroyed so that searchEvents for the next calendar creates a new loader for that
            // calendar instead of reusing this one.
            getSupportLoaderManager().destroyLoader(2);
            onSearchEventsFinished();
          }
        });
      }
    }

    @Override
    public void onLoaderReset(final Loader<List<Event>> loader) {
      Log.d(logTag, "onLoaderReset: " + loader.getId());
    }

  }

  /**
   * Shows CalendarsDialog as a fragment on the back stack, inside one transaction.
   */
  private void showCalendarsDialog() {
      Log.d(logTag, "showCalendarsDialog() starts");
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.addToBackStack(null);
      CalendarsDialog newDialog = new CalendarsDialog();
      newDialog.show(ft, "dialog");
      Log.d(logTag, "showCalendarsDialog() ends");
    }

    /**
     * The results go through the static ResultsHolder rather than as intent extras; a short toast
     * first reports how many were found.
     */
    private void openResultsActivity(ArrayList<EventData> eventList) {
        Toast.makeText(MainActivity.this,
              getString(R.string.found_num_events, eventList.size()),
                Toast.LENGTH_SHORT).show();
      Intent resultsActivityIntent = new Intent(MainActivity.this, ResultsActivity.class);
        ResultsHolder.setResults(eventList);

      startActivity(resultsActivityIntent);
    }

  /**
   * Cancelling destroys loader 1, so its onLoadFinished is not delivered, and it clears the
   * running id so that a recreation does not restart the dialog.
   */
  private void showCalendarsProgressDialog() {
      progressDialog = new ProgressDialog(this);
      progressDialog.setCancelable(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
              Log.w(logTag, "SearchCalendarsProgressDialog was cancelled");
              getSupportLoaderManager().destroyLoader(1);
            viewModel.setLoaderRunning(-1);
              showWarningToast(getString(R.string.search_canceled));
          }
      });
      progressDialog.setMessage(getString(R.string.loading_calendars));
    progressDialog.show();
  }

  /**
   * Reads the current index from the view model to name the calendar being searched; the index
   * must point at an existing calendar.
   */
  private void showEventsProgressDialog() {
    List<CalendarInfo> calendars = PrefsCalendars.getInstance().getCalendars();
    CalendarInfo theCalendar = calendars.get(viewModel.getCurrentCalendar());

    progressDialog = new ProgressDialog(this);
    progressDialog.setCancelable(true);
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        Log.w(logTag, "SearchEventsProgressDialog was cancelled");
        // Cancelling stops only the current calendar's loader; nothing else calls searchEvents, so
        // the rest of the chain is abandoned too.
        getSupportLoaderManager().destroyLoader(2);
        viewModel.setLoaderRunning(-1);
        showWarningToast(getString(R.string.search_canceled));
      }
    });
    progressDialog.setMessage(getString(R.string.searching_calendar, theCalendar.getName()));
    progressDialog.show();
  }

  // CALENDARS SEARCH COMPLETED
  public void onSearchCalendarsFinished(List<CalendarInfo> output) {
      Log.d(logTag, "onSearchCalendarsFinished");
      // A null or empty list ends the flow with an error, and the stored calendars are left
      // unchanged.
      if (output == null || output.size() == 0) {
          Log.e(logTag, "did not find any calendars");
          showErrorDialog(this,getString(R.string.no_calendars));
      } else {
          List<CalendarInfo> existingCalendars = PrefsCalendars.getInstance().getCalendars();
          // Keeps the user's selections across reloads. Example: the stored list has id X
          // deselected, and the new list has X and Y. X becomes deselected, while Y keeps the
          // selection state the loader gave it.
          if (existingCalendars.size() > 0) {
              Log.i(logTag, "found existing calendars, migrating settings...");
              for (CalendarInfo fc : output) {
                  for (CalendarInfo ec : existingCalendars) {
                      if (fc.getId().equals(ec.getId())) {
                          fc.setSelected(ec.isSelected());
                          break;
                      }
                  }
              }
          }

          // The new list replaces the stored one, so calendars that no longer exist drop out of
          // later searches.
          PrefsCalendars.getInstance().setCalendars(output);

          switch (getSearchMode()) {
            case CALENDARS_THEN_EVENTS:
              if (output.size() > 0) {
                // Switching the mode to EVENTS before startSearch sends that call to the events
                // search; left as it was, the call would load calendars again.
                saveSearchMode(SearchMode.EVENTS);
                startSearch();
              } else {
                Log.e(logTag, "Did not get any calendars -> cannot search events");
                showErrorDialog(this, getString(R.string.no_calendars));
              }
              break;
            // CALENDARS_DIALOG only shows the dialog after the calendar list is loaded; no events
            // search follows.
            case CALENDARS_DIALOG:
                  showCalendarsDialog();
                  break;
              default:
                  break;
            }
        }
    }

  // EVENTS SEARCH COMPLETED
  @SuppressWarnings("ForLoopReplaceableByForEach")
  public void onSearchEventsFinished() {
    Log.d(logTag, "onSearchEventsFinished");

    List<CalendarInfo> calendars = PrefsCalendars.getInstance().getCalendars();
    int currentCalendar = viewModel.getCurrentCalendar();
    Globals globals = Globals.getInstance();

    // A stop while a calendar was loading ends the chain here, so results gathered so far are not
    // shown.
    if (stopped) {
      Log.w(logTag, "onSearchEventsFinished() ends, because app is stopped");
      return;
    }
    if (foundEvents == null) {
      Log.w(logTag, "onSearchEventsFinished() ends, because events is null");
      return;
    }

        Log.i(logTag, "Found: " + foundEvents.size());

        CalendarInfo theCalendar = calendars.get(currentCalendar);

        for (Event event : foundEvents) {
            // Timed events carry a dateTime; all-day events carry only a date, and isDateOnly
            // below records which one was used.
            DateTime start = event.getStart().getDateTime();
            if (start == null) {
                // All-day events don't have start times, so just use
                // the start date.
                start = event.getStart().getDate();
            }

            DateTime end = event.getEnd().getDateTime();
            if (end == null) {
                end = event.getEnd().getDate();
            }

            // Each entry takes the name and color of the calendar it came from, so results from
            // several calendars can be told apart.
            viewModel.getResults().add(new EventData(event.getSummary(), new Date(start.getValue()),
          new Date(end.getValue()), start.isDateOnly(),
          theCalendar.getName(), theCalendar.getColor(), event.getDescription(), event.getLocation()));
        }

      // Emptied after copying so that the same events are not added again.
      foundEvents.clear();

        // search in next calendar
      currentCalendar++;

        // skip deselected calendars
        while (currentCalendar < calendars.size() && !calendars.get(currentCalendar).isSelected()) {
          currentCalendar++;
        }
      viewModel.setCurrentCalendar(currentCalendar);

        // search next calendar
      if (currentCalendar < calendars.size()) {
        searchEvents(currentCalendar);
      } else {
            // all done
        if (viewModel.getResults().size() == 0) {
                Toast.makeText(MainActivity.this,
                        R.string.found_no_events, Toast.LENGTH_LONG).show();
                Log.d(logTag, "gotEvents() ends");
            }
            else {
          // The comparator gets true only for direction 0, the past-only search set in
          // onSearchButtonClicked.
          Collections.sort(viewModel.getResults(),
              new EventDataComparator(globals.getSearchDirection() == 0));
          openResultsActivity(viewModel.getResults());
            }
        }
    }

  /**
   * Reloads the calendar list and then opens the calendars dialog, through the CALENDARS_DIALOG
   * branch of onSearchCalendarsFinished.
   */
  public void restartWithCalendarsDialog() {
    saveSearchMode(SearchMode.CALENDARS_DIALOG);
    startSearch();
  }

  public void showExceptionDialog(Context context, Exception e) {
    // Falls back to the exception's class name when there is no localized message, so the dialog
    // is never empty.
    String errorMessage = e.getLocalizedMessage();
    if (errorMessage == null) {
      errorMessage = e.getClass().getName();
    }
    showErrorDialog(context, errorMessage);
  }

  public void showErrorDialog(final Context context, final String message) {
    Log.e(logTag, "showing ErrorDialog: " + message);

      String curTheme = ThemeManager.getCurrentTheme(this);
      int icon;
      // Theme "0" gets the black warning icon; every other theme value gets the white one.
      if (curTheme.equals("0")) {
          // black version
          icon = R.drawable.ic_warning_black;
      }
      else {
          // white version
          icon = R.drawable.ic_warning_white;
      }

      new AlertDialog.Builder(context)
                  .setTitle(R.string.error)
                  .setMessage(message)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(final DialogInterface dialog, final int which) {
                          dialog.dismiss();
                      }
            })
                  .setIcon(icon)
                  .show();
    }

  public void showWarningToast(final String message) {
    Log.w(logTag, "showing WarningToast: " + message);
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "onActivityResult: " + requestCode + " / " + resultCode + " / " + data);
        super.onActivityResult(requestCode, resultCode, data);
        // 105 and 103 restart the search on RESULT_OK. 101 is the account chooser started in
        // chooseAccount. The settings code recreates the activity when SettingsActivity returns
        // 109.
        switch (requestCode) {
        case 105:
            if (resultCode != RESULT_OK) {
              Log.e(logTag, "This app requires Google Play Services. Please install " +
                        "Google Play Services on your device and relaunch this app.");
                showErrorDialog(this, getString(R.string.no_google_play_services));
            } else {
                startSearch();
            }
            break;
        case 101:
            // A cancelled chooser, or one with no extras, leaves the search stopped without a
            // message.
            if (resultCode == RESULT_OK && data != null &&
                    data.getExtras() != null) {
                String accountName =
                        data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    SharedPreferences settings =
                            getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("accountName", accountName);
                    editor.apply();
                    // Setting the credential here means the account check in the prepare methods
                    // passes on the restarted search.
                    credential.setSelectedAccountName(accountName);
                    startSearch();
                }
            }
            break;
        case 103:
            if (resultCode == RESULT_OK) {
                startSearch();
            }
            break;
            case SETTINGS_REQUEST_CODE:
                if (resultCode == 109) {
                    ThemeManager.recreateActivity(this);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
      DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; only with the drawer closed does it leave the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "onCreate");
        created = true;
        // Prefs must be ready before updateSearchHistoryAdapter, further down, reads the search
        // history from it.
        Prefs.init(this);
        // The theme is applied before super.onCreate and setContentView, so the views are inflated
        // with it.
        ThemeManager.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewModel = new ViewModelProvider(this).get(MainViewModel.class);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

      AutoCompleteTextView searchTextField = findViewById(R.id.searchTextField);
      searchTextField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ((AutoCompleteTextView)v).showDropDown();
            }
        });


        googleHelper = new GoogleHelper(this);
      Globals.getInstance().init(this, savedInstanceState);

        updateSearchHistoryAdapter();

        credential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());

      // A fresh view model has no list yet; a recreated one keeps its results.
      if (viewModel.getResults() == null) {
        viewModel.setResults(new ArrayList<EventData>());
      }

      // A positive id means a load was running when the previous instance went away. initLoader
      // with the same id reconnects to that loader, and a new progress dialog replaces the one
      // owned by the old instance.
      int currentLoader = viewModel.getLoaderRunning();
      if (currentLoader > 0) {
        Log.i(logTag, "loaderRunning: " + currentLoader);
        if (currentLoader == 1) {
          showCalendarsProgressDialog();
          getSupportLoaderManager().initLoader(currentLoader, null, calendarsLoaderHandler);

        } else if (currentLoader == 2) {
          // Restores the account saved by onSaveInstanceState, because the credential object was
          // just rebuilt without a selected account.
          String accountName = savedInstanceState.getString("accountName");
          credential.setSelectedAccountName(accountName);
          showEventsProgressDialog();
          getSupportLoaderManager().initLoader(currentLoader, null, eventsLoaderHandler);
        }
      }
    }

    @Override
    protected void onDestroy() {
        Log.d(logTag, "onDestroy");
        // The dialog belongs to this activity instance, so it is closed here; onCreate builds a
        // new one if a loader is still running.
        if( progressDialog != null ) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
      created = false;
    }

    /**
     * Only the partial-search checkbox is handled; clicks from other views change nothing.
     */
    public void onGlobalsChanged(View view) {
      Log.d(logTag, "onGlobalsChanged() starts");
        Globals globals = Globals.getInstance();
        if (view.getId() == R.id.calendarPartialSearchCheckBox) {
            globals.setPartialSearch(((CheckBox)view).isChecked());
        }
      Log.d(logTag, "onGlobalsChanged() ends");
    }

    /**
     * Offers the stored history as a pick list. Choosing a term only fills the search field; it
     * does not start a search.
     */
    public void onHistoryButtonClicked(View view) {
      Log.d(logTag, "onHistoryButtonClicked() starts");
        final String[] history = Prefs.getStringArray("searchHistory");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pick_a_search_term);

        builder.setItems(history, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TextView textField = findViewById(R.id.searchTextField);
                textField.setText(history[which]);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
      Log.d(logTag, "onHistoryButtonClicked() ends");
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Log.d(logTag, "onNavigationItemSelected: " + id);

        // Opens the calendars dialog directly when calendars are already stored; otherwise it
        // loads them first in CALENDARS_DIALOG mode.
        if (id == R.id.nav_calendars) {
            if (PrefsCalendars.getInstance().getCalendars().size() > 0) {
              showCalendarsDialog();
            } else {
              saveSearchMode(SearchMode.CALENDARS_DIALOG);
                startSearch();
            }
        }
        else if (id == R.id.nav_settings) {
            startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS_REQUEST_CODE);
        }
        else if (id == R.id.nav_about) {
            showAboutDialog();
        }

      DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onPause() {
        Log.d(logTag, "onPause");
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        Log.d(logTag, "onPostResume");
        super.onPostResume();
    }

    @Override
    protected void onResume() {
        Log.d(logTag, "onResume");
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(logTag, "onSaveInstanceState");
        Globals.getInstance().saveState(outState);
        // Read back in onCreate when an events loader has to be reattached.
        outState.putString("accountName", credential.getSelectedAccountName());
        super.onSaveInstanceState(outState);
    }

    public void onSearchButtonClicked(View view) {
        Log.d(logTag, "onSearchButtonClicked");
        // Direction codes: 0 for the past button, 1 for the future button, and 2 for any other
        // view, which searches both.
        if (view.getId() == R.id.searchPastButton) {
          Globals.getInstance().setSearchDirection(0);
        }
        else if (view.getId() == R.id.searchFutureButton) {
          Globals.getInstance().setSearchDirection(1);
        }
        else {
            // search past AND future
          Globals.getInstance().setSearchDirection(2);
        }

      TextView searchTextField = findViewById(R.id.searchTextField);
      String searchText = searchTextField.getText().toString();
        Log.i(logTag, "Search text = " + searchText);
      Log.i(logTag, "Globals.searchDirection = " + Globals.getInstance().getSearchDirection());

      InputMethodManager imm = (InputMethodManager)getSystemService(
              INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchTextField.getWindowToken(), 0);
        }

      // Stored in Globals, where the events loader picks it up in onCreateLoader.
      Globals.getInstance().setSearchString(searchText);

        // save search terms in history
        if (searchText.length() > 0) {
            // History keeps the most recent term first, with no duplicates. Example: [a, b, c]
            // searched with "b" becomes [b, a, c]. A new term on a list of 20 gives 21 entries,
            // cut back to the first 20.
            List<String> history = Prefs.getList("searchHistory");
            //save search term in shared preferences
            if (history.contains(searchText)) {
                // remove and re-add to move to top of history
                history.remove(searchText);
            }
            history.add(0, searchText); // Add the search text to top of the log
            if (history.size() > 20) {
                // keep only the 20 most recent search terms
                history = history.subList(0, 20);
            }
            Prefs.putList("searchHistory", history);
          // Rebuilt so that the dropdown shows the updated order immediately.
          updateSearchHistoryAdapter();
        }

        //check if calendars list populated
        if (PrefsCalendars.getInstance().getCalendars().size() > 0) {
          // events->calendars
          saveSearchMode(SearchMode.EVENTS);
          startSearch();
        } else {
            // calendars->events
          saveSearchMode(SearchMode.CALENDARS_THEN_EVENTS);
          startSearch();
        }
      }

    @Override
    protected void onStart() {
        Log.d(logTag, "onStart");
        super.onStart();
      // Cleared so that searches may run again once the activity is visible.
      stopped = false;
    }

    @Override
    protected void onStop() {
        Log.d(logTag, "onStop");
        super.onStop();
      // Set so that an events search in progress stops at its next check.
      stopped = true;
    }

  /**
   * Stored by name in preferences; decides what startSearch does and what follows a calendar load.
   */
  enum SearchMode {
    EVENTS,
    CALENDARS_THEN_EVENTS,
    CALENDARS_DIALOG,
  }

  }
