/*
 * Loads the user's calendar list from the Calendar API on a background thread and hands it to the
 * loader framework as CalendarInfo objects. The constructor builds the API client,
 * loadInBackground fetches, and deliverResult caches and publishes. Any exception is stored in
 * lastError and reported through onCanceled, which posts a UI-thread reaction to MainActivity. The
 * activity and helper are held weakly, so the loader does not keep them alive.
 */
package de.ixrizo.software.calendarsearch;

import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.ColorDefinition;
import com.google.api.services.calendar.model.Colors;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchCalendarsLoader extends AsyncTaskLoader<List<CalendarInfo>> {
    private final String logTag = "CalendarSearch-" + SearchCalendarsLoader.class.getSimpleName();
    
    /**
     * Weak references; onCanceled checks both for null before touching the UI.
     */
    private WeakReference activityRef;
    private WeakReference helperRef;

    /**
     * Last list fetched or delivered; reused by onStartLoading and dropped on reset or error.
     */
    private List calendars;
    private Calendar calendarService = null;
    private Exception lastError = null;

    SearchCalendarsLoader(GoogleAccountCredential credential, MainActivity activity, GoogleHelper googleHelper) {
        super(activity);
        Log.d(logTag, "SearchCalendarsLoader");
        
        activityRef = new WeakReference<>(activity);
        helperRef = new WeakReference<>(googleHelper);
        
        NetHttpTransport transport = new NetHttpTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        // The API root URL comes from shared preferences with a resource default, so Prefs must be
        // initialised before a loader is built.
        calendarService = new Calendar.Builder(transport, jsonFactory, credential)
                .setApplicationName("Calendar Search")
                .setRootUrl(Prefs.getSharedPreferences().getString(
                        activity.getString(R.string.pref_key_api_root_url),
                        activity.getString(R.string.pref_default_api_root_url)))
                .build();                
    }

    private List fetchCalendarsFromApi() throws IOException {
        Log.d(logTag, "getCalendarsFromApi");

        List result = new ArrayList();
        
        // get the list of colors first to translate them to RGB colors
        Colors colors = calendarService.colors().get().execute();
        
        Map<String, ColorDefinition> calendarColors = colors.getCalendar(); 
        
        Calendar.CalendarList.List command = calendarService.calendarList().list();
        // Limiting the fields to items trims the response to the calendar entries themselves.
        command.setFields("items");
        CalendarList calendars = command.execute();

        // If the loader was abandoned meanwhile, no entries are added and an empty list is
        // returned.
        if (!isAbandoned() && calendars.getItems() != null) {
            for (CalendarListEntry calendar : calendars.getItems()) {
                
                String calendarColor = null;
                
                // if the color id is not specified, this is the default color
                if (calendar.getColorId() != null)
                    calendarColor = calendarColors.get(calendar.getColorId()).getBackground();
                
                Log.i(logTag, calendar.getSummary() + "/" + calendar.getId() + "/" + calendarColor);
                result.add(new CalendarInfo(calendar.getId(), calendar.getSummary(), calendarColor, true));
            }
        }

        // The cache is set here on the worker thread, and deliverResult assigns it again on the
        // main thread.
        this.calendars = result;
        
        return result;
    }
    
    private void releaseResources(List data) {
        Log.d(logTag, "onReleaseResources");
    }
    
    @Override
    public void deliverResult(List data) {
        Log.d(logTag, "deliverResult: " + data);
        if (isReset()) {
            releaseResources(data);
            return;
        }

        List oldCalendars = calendars;
        calendars = data;

        // Results reach the callbacks only while started; a stopped loader still caches them for
        // the next onStartLoading.
        if (isStarted())
            super.deliverResult(data);

        if (oldCalendars != null && oldCalendars != data)
            releaseResources(oldCalendars);
    }

    @Override
    public List loadInBackground() {
        Log.d(logTag, "loadInBackground");
        try {
            return fetchCalendarsFromApi();
        } catch (Exception error) {
            // The error is recorded before onCanceled runs, because the runnable it posts reads
            // lastError to choose the reaction; the cache is then cleared and null returned.
            lastError = error;
            onCanceled(calendars);
            calendars = null;
            return null;
        }
    }
    
    @Override
    public void onCanceled(List data) {
        Log.d(logTag, "onCanceled: " + data);
        super.onCanceled(data);

        MainActivity mainActivity = (MainActivity) activityRef.get();
        GoogleHelper googleHelper = (GoogleHelper) helperRef.get();
        
        // The UI reaction is posted only if the activity still exists and reports isCreated and
        // the helper is alive; otherwise it is dropped and logged.
        if (mainActivity != null && mainActivity.isCreated() && googleHelper != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Play Services availability errors show the services dialog with their status
                    // code, recoverable auth errors launch their carried intent with request code
                    // 103, interrupted I/O shows a canceled toast, and anything else an exception
                    // dialog; with no recorded error this was a plain cancel.
                    if (lastError != null) {
                        Log.w(logTag, "onCanceled, lastError: " + lastError);

                        if (lastError instanceof GooglePlayServicesAvailabilityIOException) {
                            googleHelper.showPlayServicesErrorDialog(((GooglePlayServicesAvailabilityIOException) lastError)
                                    .getConnectionStatusCode());

                        } else if (lastError instanceof UserRecoverableAuthIOException) {
                            googleHelper.launchForResult(((UserRecoverableAuthIOException) lastError).getIntent(), 103);

                        } else if (lastError instanceof InterruptedIOException) {
                            mainActivity.showWarningToast(mainActivity.getString(R.string.search_canceled));
                        
                        } else {
                            mainActivity.showExceptionDialog(mainActivity, lastError);
                        }
                    } else {
                        Log.i(logTag, "Request canceled");
                    }
                }
            });
        } else {
            Log.i(logTag, "MainActivity is gone");
        }
        
        releaseResources(data);
    }

    @Override
    protected void onReset() {
        Log.d(logTag, "onReset");
        // Reset stops any running load and drops the cache, so the next start fetches from
        // scratch.
        onStopLoading();

        if (calendars != null) {
            releaseResources(calendars);
            calendars = null;
        }
    }

    @Override
    protected void onStartLoading() {
        Log.d(logTag, "onStartLoading");
        // A cached list is delivered at once, and forceLoad still follows, so the calendars are
        // refetched on every start.
        if (calendars != null) {
            deliverResult(calendars);
        }

        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        Log.d(logTag, "onStopLoading");
        cancelLoad();
    }
}
