/*
 * Shows a list of event search results and opens a chosen event in another app. The list reaches
 * the activity once through the static ResultsHolder and is moved into ResultsViewModel in
 * onPostCreate. From then on the ViewModel holds the one copy that both the EventAdapter and the
 * click handlers read. A short tap opens the device calendar at the event's start time, and a long
 * tap opens the web day view for that date; a failure while building or firing either intent shows
 * an error dialog.
 */
package de.ixrizo.software.calendarsearch;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ResultsActivity extends AppCompatActivity {

    private final String logTag = "CalendarSearch-" + ResultsActivity.class.getSimpleName();
    private ResultsViewModel viewModel;
    
    /**
     * Stores the list in the ViewModel first and then binds a new EventAdapter over the same list,
     * so the click handlers, which index into the ViewModel copy, see exactly the rows on screen.
     * Needs viewModel to be set, so it can only run after onCreate.
     */
    public void updateResultsList(ArrayList results) {
        Log.d(logTag, "updateResultsList() starts");
        Log.i(logTag, "results: " + results.size());

        viewModel.setResults(results);

        EventAdapter resultsAdapter = new EventAdapter(this, results);
        ListView resultsListView = findViewById(R.id.resultsList);
        resultsListView.setAdapter(resultsAdapter);
        
        Log.d(logTag, "updateResultsList() ends");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "onCreate() starts");
        
        // initialize settings
        Prefs.init(this);
        
        // set theme as early as possible
        ThemeManager.applyTheme(this);
        
        // super.onCreate and setContentView follow the preference and theme steps, so the layout
        // is inflated only after both have run.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);
        
        // Scoped to this activity, the provider returns the same ResultsViewModel across
        // configuration changes such as rotation; its SavedStateHandle argument comes from the
        // activity's default factory.
        viewModel = new ViewModelProvider(this).get(ResultsViewModel.class);
        
        Log.d(logTag, "onCreate() ends");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d(logTag, "onPostCreate() starts");
        
        Toolbar toolbar = findViewById(R.id.resultsToolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // see if our ViewModel has any results saved from screen rotations or for any other reasons
        ArrayList results = viewModel.getResults();
        // The holder is read only while the ViewModel is empty, which is on first creation. It is
        // cleared after the copy, so later recreations take the ViewModel path. If both are null,
        // the list stays empty.
        if (results == null) {
            Log.d(logTag, "ViewModel has no results");
            results = ResultsHolder.getResults();
            if (results != null) {
                viewModel.setResults(results);
                ResultsHolder.setResults(null);
            }
        }
        
        if (results != null) {
            updateResultsList(results);
        }
        
        Log.d(logTag, "onPostCreate() ends");
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(logTag, "onSaveInstanceState() starts");

        super.onSaveInstanceState(savedInstanceState);
        Log.d(logTag, "onSaveInstanceState() ends");
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Log.d(logTag, "onStart() starts");
        
        ListView resultsList = findViewById(R.id.resultsList);
        // The listeners are set on every onStart; each call replaces the previous listener on the
        // same ListView, so they do not pile up.
        resultsList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                // launch the calendar app at the event's start time

                ArrayList results = viewModel.getResults();
                // The adapter's row id is used as the index into the ViewModel list, so ids must
                // equal list positions.
                int eventIndex = (int) id;
                
                // The summary is only used for logging; a null one is logged as an empty string.
                String summary = ((EventData) results.get(eventIndex)).getSummary();
                if (summary == null)
                    summary = "";
                
                Log.i(logTag, "summary = " + summary);
                
                try {
                    // Builds the calendar provider's time URI, the content authority followed by
                    // /time/ and the start in epoch milliseconds, which a calendar app opens via
                    // ACTION_VIEW.
                    Uri.Builder uriBuilder = CalendarContract.CONTENT_URI.buildUpon();
                    uriBuilder.appendPath("time");
                    
                    Date startTime = ((EventData) viewModel.getResults().get(eventIndex)).getStartTime();
                    Log.i(logTag, "startTime = " + startTime);

                    ContentUris.appendId(uriBuilder, startTime.getTime());

                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setData(uriBuilder.build());

                    startActivity(intent);

                } catch (Throwable error) {
                    // Catching Throwable covers a missing handler app (ActivityNotFoundException
                    // from startActivity) as well as a null start time; both end in the same
                    // OK-only dialog.
                    Log.e(logTag, "error in onItemClick()", error);
                    new AlertDialog.Builder(ResultsActivity.this)
                            .setTitle(R.string.error)
                            .setMessage(R.string.unable_to_launch_calendar_app)
                            .setNeutralButton(android.R.string.ok, null)
                            .create()
                            .show();
                }
            }
        });
        
        resultsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                
                // launch Google Calendar app and switch to the day view

                ArrayList results = viewModel.getResults();
                int eventIndex = (int) id;
                
                String summary = ((EventData) results.get(eventIndex)).getSummary();
                if (summary == null)
                    summary = "";
                
                Log.i(logTag, "summary = " + summary);
                
                try {
                    Uri.Builder uriBuilder = Uri.parse("https://calendar.google.com/calendar/u/0/r/day").buildUpon();
                    
                    Date startTime = ((EventData) viewModel.getResults().get(eventIndex)).getStartTime();
                    Log.i(logTag, "startTime = " + startTime);
                    
                    // GregorianCalendar uses the device's default time zone, so the path follows
                    // the local calendar day; a start on the fifth day of the third month adds the
                    // segments year, 3, 5 after the day-view path.
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(startTime);
                    
                    uriBuilder.appendPath(String.valueOf(calendar.get(Calendar.YEAR)));

                    // January has 0 for Calendar month but we want it to be 1
                    uriBuilder.appendPath(String.valueOf(calendar.get(Calendar.MONTH) + 1));
                    uriBuilder.appendPath(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));

                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setData(uriBuilder.build());

                    startActivity(intent);

                } catch (Throwable error) {
                    Log.e(logTag, "error in onItemLongClick()", error);
                    new AlertDialog.Builder(ResultsActivity.this)
                            .setTitle(R.string.error)
                            .setMessage(R.string.unable_to_launch_calendar_app)
                            .setNeutralButton(android.R.string.ok, null)
                            .create()
                            .show();
                }
                // Returning true marks the long press as handled, so the list does not also fire
                // the short-tap handler.
                return true; // consume event
            }
        });
        
        Log.d(logTag, "onStart() ends");
    }
}
