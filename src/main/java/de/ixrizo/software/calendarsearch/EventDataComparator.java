/*
 * Orders events by start time, earliest first, or latest first when built with descending true;
 * events with equal start times compare as 0 either way.
 */
package de.ixrizo.software.calendarsearch;

import java.util.Comparator;

public class EventDataComparator implements Comparator<EventData> {
  private boolean descending;

  public EventDataComparator(boolean descending) {
    this.descending = descending;
  }

  @Override
  public int compare(EventData item1, EventData item2) {
    int factor = (this.descending ? -1 : 1);
    if (item1.getStartTime().getTime() < item2.getStartTime().getTime()) {
      return -1 * factor;
    } else if (item1.getStartTime().getTime() > item2.getStartTime().getTime()) {
      return 1 * factor;
    }
    return 0;
  }
}
