/*
 * Searches one calendar's events through the Calendar API on a background thread and collects the
 * matches into a list that the caller may supply. Direction and partial matching come from
 * Globals, and page size and the per-calendar cap come from preferences read in the constructor.
 * fetchEventsFromApi pages through ordered results until the cap or the last page.
 * loadInBackground hands back a finished list instead of refetching, and errors are stored in
 * lastError and turned into UI reactions by onCanceled on the main thread.
 */
package de.ixrizo.software.calendarsearch;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SearchEventsLoader extends AsyncTaskLoader<List<Event>> {
    private final String logTag = "CalendarSearch-" + SearchEventsLoader.class.getSimpleName();
    
    private final int fetchSize;
    
    // this is a soft limit, we will get more results per calendar and then we will
    // strip some at the end
    private int maxResultsPerCalendar = 500;

    private WeakReference activityRef;
    private WeakReference helperRef;
    private final CalendarInfo calendarInfo;

    private List events;
    private String searchString;
    private Calendar calendarService = null;
    private Exception lastError = null;
    /**
     * Set once the first loadInBackground ends, whether it succeeded or failed; together with a
     * non-null events list it makes later starts reuse the list.
     */
    private boolean dataLoaded;

    SearchEventsLoader(GoogleAccountCredential credential, MainActivity activity, 
            GoogleHelper googleHelper, CalendarInfo calendarInfo, List events, String searchString) {
        
        super(activity);
        Log.d(logTag, "SearchEventsLoader");
        
        activityRef = new WeakReference<>(activity);
        helperRef = new WeakReference<>(googleHelper);
        this.calendarInfo = calendarInfo;
        // The caller's list object is mutated directly; a load without a list fills a new one.
        this.events = events;
        this.searchString = searchString;
        
        Log.i(logTag, "calendarInfo = " + calendarInfo);
        Log.i(logTag, "searchString = " + searchString);
        
        NetHttpTransport transport = new NetHttpTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        calendarService = new Calendar.Builder(transport, jsonFactory, credential)
                .setApplicationName("Calendar Search")
                .setRootUrl(Prefs.getSharedPreferences().getString(
                        activity.getString(R.string.pref_key_api_root_url),
                        activity.getString(R.string.pref_default_api_root_url)))
                .build();

        SharedPreferences prefs = Prefs.getSharedPreferences();

        int tempInt;
        try {
            // XML stores numbers as strings
            tempInt = Integer.parseInt(prefs.getString(
                    activity.getString(R.string.pref_key_api_fetch_size),
                    activity.getString(R.string.pref_default_api_fetch_size)));
            
        } catch (NumberFormatException error) {
            // use defaults
            tempInt = 300;
        }
        
        // A non-numeric preference falls back to 300 per request; any parsed integer is taken
        // unchanged.
        fetchSize = tempInt;

        try {
            // XML stores numbers as strings
            tempInt = Integer.parseInt(prefs.getString(
                    activity.getString(R.string.pref_key_max_results_per_calendar),
                    activity.getString(R.string.pref_default_max_results_per_calendar)));

        } catch (NumberFormatException error) {
            // use defaults
            tempInt = 500;
        }

        maxResultsPerCalendar = tempInt;
    }

    private List fetchEventsFromApi() throws IOException {
        Log.d(logTag, "getEventsFromApi");
        
        Log.i(logTag, "searchString = " + searchString);

        int searchDirection = Globals.getInstance().getSearchDirection();
        Log.i(logTag, "searchDirection = " + searchDirection);

        boolean partialSearch = Globals.getInstance().isPartialSearch();
        Log.i(logTag, "calendarPartialSearch = " + partialSearch);

        Calendar.Events.List command = calendarService.events().list(calendarInfo.getId());
        
        // Without partial search, the text goes to the API's q parameter for server-side matching.
        // With partial search, no query is sent, every event in range is fetched, and the search
        // string is lowercased here for the case-insensitive substring tests below, overwriting
        // the field.
        if (!partialSearch) {
            command.setQ(searchString);
        } else {
            // do partial search ourselves
            Log.d(logTag, "using partial search");            
            searchString = searchString.toLowerCase();
        }
        
        // The API requires single expanded instances for ordering by startTime, which makes each
        // page and the final list chronological.
        command.setSingleEvents(true);
        command.setOrderBy("startTime");
        command.setMaxResults(fetchSize);
        
        // The current instant: direction 1 uses it as the server-side lower bound, direction 0 as
        // a client-side upper bound on start times, and any other direction applies no time
        // filter.
        DateTime utcNow = new DateTime(new Date(), TimeZone.getDefault());
        
        // direction 1: future events only
        if (searchDirection == 1) {
            command.setTimeMin(utcNow);
        }

        int batchNum = 1;
        
        // loop through batches to get past the API limit
        for (String pageToken = null; ; ) {
            // A null token requests the first page; each later pass asks for the page named by the
            // previous response.
            command.setPageToken(pageToken);

            Log.i(logTag, "searching events, batch #" + batchNum);
            Events eventsAtom = command.execute();
            
            if (eventsAtom != null && eventsAtom.getItems() != null) {

                int found = 0;
                
                for (Event event : eventsAtom.getItems()) {
                    
                    // An event is kept if its summary, location or description contains the
                    // lowercased text, and a null field counts as no match; "Dent" becomes "dent"
                    // and matches a summary "Dentist" or a description "accident report".
                    if (partialSearch && 
                       (event.getSummary() == null || !event.getSummary().toLowerCase().contains(searchString)) && 
                       (event.getLocation() == null || !event.getLocation().toLowerCase().contains(searchString)) && 
                       (event.getDescription() == null || !event.getDescription().toLowerCase().contains(searchString))) {
                            
                        continue;
                    }

                    if (events != null) {

                        // direction 0: past events only, so events starting after now are skipped
                        long eventStartTime = (event.getStart().getDate() != null) 
                                ? event.getStart().getDate().getValue() 
                                : event.getStart().getDateTime().getValue();

                        // All-day events carry only a date and timed events a dateTime, so
                        // whichever is set gives the start in epoch milliseconds; under direction
                        // 0 an event starting at utcNow is kept, and one starting a minute later
                        // is skipped.
                        if (searchDirection != 0 || eventStartTime <= utcNow.getValue()) {

                            events.add(event);
                            found++;
                        }
                    }
                }
                
                Log.i(logTag, "batch #" + batchNum + " retrieved " + eventsAtom.getItems().size() + " events, found " + found);
                pageToken = eventsAtom.getNextPageToken();
            
            } else {
                // A null response or one without items ends the paging by clearing the token.
                pageToken = null;
            }
            
            batchNum++;
            
            // The cap is checked only after a whole page is added, so the list can overshoot: with
            // fetchSize 300 and a cap of 500, two full pages give 600 events before the loop
            // stops.
            if (pageToken == null || 
                isAbandoned() || 
                isReset() || 
                (events == null || events.size() >= maxResultsPerCalendar)) {
            
                break;
            }
        }
        
        // An interrupted search returns whatever was gathered so far, untrimmed.
        if (isAbandoned() || isReset() || events == null) {
            Log.i(logTag, "search interrupted");
            return events;
            
        } else {
            
            // Trimming keeps the first maxResultsPerCalendar events, the earliest by start time,
            // such as 500 of the 600 above; the list is refilled in place, so a list passed in by
            // the caller ends up holding the trimmed result.
            if (events.size() > maxResultsPerCalendar) {
                
                List tempList = new ArrayList();
                int i = 0;
                for (Object item : events) {
                
                    tempList.add(item);
                    
                    i++;
                    
                    if (i == maxResultsPerCalendar)
                        break;
                }
                
                events.clear();
                events.addAll(tempList);
            }
                
            Log.i(logTag, "found " + events.size() + " total events");
            return events;
        }
    }

    private void releaseResources(List data) {
        Log.d(logTag, "onReleaseResources");
    }
    
    @Override
    public void deliverResult(List data) {
        Log.d(logTag, "deliverResult: " + data);
        if (isReset()) {
            // If we have a query in progress and the reset was requested, cleanup.
            releaseResources(data);
            return;
        }

        List oldEvents = events;
        events = data;

        if (isStarted()) {
            // The loader is started, so deliver the results.
            super.deliverResult(data);
        }

        if (oldEvents != null && oldEvents != data) {
            // The old data is not needed anymore, this an opportune time to make sure
            // any resources related to it are released.
            releaseResources(oldEvents);
        }
    }

    @Override
    public List loadInBackground() {
        Log.d(logTag, "loadInBackground");
        
        try {
            // A finished list is returned as is, and no API call is made.
            if (dataLoaded && events != null) {
                Log.i(logTag, "returning existing data");
                return events;
            }
            
            // Otherwise the existing list is emptied in place, so a caller-supplied list is
            // reused, or a new one is created.
            if (events != null)
                events.clear();
            else
                events = new ArrayList();
            
            return fetchEventsFromApi();
        } catch (Exception error) {
            Log.e(logTag, "error getting events", error);
            lastError = error;
            // Called here on the worker thread to report lastError. The null list then forces a
            // fresh fetch into a new list on the next start.
            onCanceled(events);
            events = null;
            return null;
        } finally {
            // Set in finally, so it is true after a failed load as well; the null events list is
            // what then forces a refetch.
            dataLoaded = true;
        }
    }
    
    @Override
    public void onCanceled(List data) {
        if (data != null) {
            Log.d(logTag, "onCanceled, data size = " + data.size());
        } else {
            Log.d(logTag, "onCanceled, data is null");
        }
        
        super.onCanceled(data);

        MainActivity mainActivity = (MainActivity) activityRef.get();
        GoogleHelper googleHelper = (GoogleHelper) helperRef.get();
        
        // The reaction is posted to the UI thread only while the activity reports isCreated and
        // the helper is alive. Play Services errors show a dialog with their status code,
        // recoverable auth errors launch their intent with request code 103, interrupted I/O shows
        // a canceled toast, and other errors an exception dialog.
        if (mainActivity != null && mainActivity.isCreated() && googleHelper != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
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
            // When the reaction is dropped, each reference is logged so the missing one can be
            // seen.
            Log.i(logTag, "MainActivity is gone:");
            Log.i(logTag, "mainActivity = " + mainActivity);
            if (mainActivity != null)
                Log.i(logTag, "mainActivity.alive = " + mainActivity.isCreated());
            Log.i(logTag, "googleHelper = " + googleHelper);
        }
        
        releaseResources(data);
    }

    @Override
    protected void onAbandon() {
        Log.d(logTag, "onAbandon");
        super.onAbandon();
    }
    
    @Override
    protected void onReset() {
        Log.d(logTag, "onReset");
        // Reset cancels a running load and drops the list; with events null, the next start
        // fetches again even though dataLoaded stays true.
        onStopLoading();

        if (events != null) {
            releaseResources(events);
            events = null;
        }
    }
    
    @Override
    protected void onStartLoading() {
        Log.d(logTag, "onStartLoading");
        // A completed list is delivered and no new load is started; only a missing list triggers
        // forceLoad.
        if (dataLoaded && events != null) {
            deliverResult(events);
            return;
        }
        
        forceLoad();
    }
    
    @Override
    protected void onStopLoading() {
        Log.d(logTag, "onStopLoading");
        cancelLoad();
    }
}
