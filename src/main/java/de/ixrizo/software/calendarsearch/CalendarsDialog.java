/*
 * Shows a dialog with one check box per stored calendar, its text tinted with the calendar's
 * color, so the user can choose which calendars are selected. Edits go to copies of the stored
 * CalendarInfo objects, so the stored list changes only when OK passes the copies to
 * PrefsCalendars.setCalendars; Cancel just dismisses. Refresh dismisses and calls
 * restartWithCalendarsDialog on the hosting MainActivity.
 */
package de.ixrizo.software.calendarsearch;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CalendarsDialog extends DialogFragment {

  private static final String calendarsDialogLogTag = "CalendarSearch-" + CalendarsDialog.class.getSimpleName();

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i(calendarsDialogLogTag, "onCreateView() starts");
    getDialog().setTitle(R.string.choose_calendars);
    View v = inflater.inflate(R.layout.calendars_view, container, false);

    LinearLayout calendarsLayout = v.findViewById(R.id.calendarsLayout);
    List calendars = PrefsCalendars.getInstance().getCalendars();
    final List copies = new ArrayList();
    for (Iterator it = calendars.iterator(); it.hasNext();) {
      CalendarInfo info = (CalendarInfo) it.next();
      // A copy rather than the cached object, so unchecking a box and then pressing Cancel leaves
      // the stored selection untouched.
      final CalendarInfo calendar = new CalendarInfo(info.getId(), info.getName(), info.getColor(), info.isSelected());
      copies.add(calendar);
      // Add a check box for the calendar
      CheckBox checkBox = new CheckBox(getActivity());
      checkBox.setText(calendar.getName());
      if (calendar.getColor() != null) {
        // The color string must be a form Color.parseColor accepts, such as #RRGGBB, or it throws
        // IllegalArgumentException.
        checkBox.setTextColor(Color.parseColor(calendar.getColor()));
      }
      checkBox.setChecked(calendar.isSelected());
      calendarsLayout.addView(checkBox);
      // Attached after setChecked, so setting the initial state fires no callback.
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          calendar.setSelected(isChecked);
        }
      });
    }

    // Watch for button clicks.
    Button okButton = v.findViewById(R.id.calendarsDialogOkButton);
    okButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        CalendarsDialog.this.dismiss();
        // Hands over the whole copy list, which both replaces the in-memory cache and persists it.
        PrefsCalendars.getInstance().setCalendars(copies);
      }
    });

    Button cancelButton = v.findViewById(R.id.calendarsDialogCancelButton);
    cancelButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        CalendarsDialog.this.dismiss();
      }
    });

    Button refreshButton = v.findViewById(R.id.calendarsDialogRefreshButton);
    refreshButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        CalendarsDialog.this.dismiss();

        ((MainActivity) CalendarsDialog.this.getActivity()).restartWithCalendarsDialog();
      }
    });

    Log.i(calendarsDialogLogTag, "onCreateView() starts");
    return v;
  }
}
