/*
 * Holds one calendar event's summary, start and end times, all-day flag, calendar name and color,
 * description and location, all set by a constructor and exposed only through getters. The public
 * constructor takes every field; the private one rebuilds the fields from a Parcel in a fixed
 * order and is reached through CREATOR. Instances are Serializable.
 */
package de.ixrizo.software.calendarsearch;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

/**
 * Instances of this class represent events.
 */
public class EventData implements Serializable {
  private boolean allDay;
  private String calendarColor;
  private String calendarName;
  private String description;
  private String summary;
  private String location;
  private Date startTime;
  private Date endTime;

  public String getCalendarColor() {
    return calendarColor;
  }

  public String getCalendarName() {
    return calendarName;
  }

  public String getDescription() {
    return description;
  }

  public Date getEndTime() {
    return endTime;
  }

  public String getLocation() {
    return location;
  }

  public Date getStartTime() {
    return startTime;
  }

  public String getSummary() {
    return summary;
  }

  public boolean isAllDay() {
    return allDay;
  }

  @Override
  public String toString() {
    return "EventData{" +
      "summary='" + summary + '\'' +
      ", startTime=" + startTime +
      ", endTime=" + endTime +
      ", allDay=" + allDay +
      ", calendarName='" + calendarName + '\'' +
      ", calendarColor='" + calendarColor + '\'' +
      ", description='" + description + '\'' +
      ", location='" + location + '\'' +
      '}';
  }

  public EventData(String summary, Date startTime, Date endTime, boolean allDay, String calendarName, String calendarColor, String description, String location) {
    this.summary = summary;
    this.startTime = startTime;
    this.endTime = endTime;
    this.allDay = allDay;
    this.calendarName = calendarName;
    this.calendarColor = calendarColor;
    this.description = description;
    this.location = location;
  }

  /**
   * Builds instances from a Parcel through the private constructor and sizes arrays for typed
   * unparceling.
   */
  public static final Parcelable.Creator CREATOR =
    new Parcelable.Creator<EventData>() {
      @Override
      public EventData createFromParcel(Parcel in) {
        return new EventData(in);
      }

      @Override
      public EventData[] newArray(int size) {
        return new EventData[size];
      }
    };

  /**
   * Fields are read in this exact order: summary, start millis, end millis, all-day byte, calendar
   * name, color, description, location; whatever writes the Parcel must use the same order and
   * types.
   */
  private EventData(Parcel in) {
    this.summary = in.readString();
    this.startTime = new Date(in.readLong());
    this.endTime = new Date(in.readLong());
    // Only a byte of exactly 1 means all day; any other value reads as false.
    this.allDay = in.readByte() == 1;
    this.calendarName = in.readString();
    this.calendarColor = in.readString();
    this.description = in.readString();
    this.location = in.readString();
  }
}
