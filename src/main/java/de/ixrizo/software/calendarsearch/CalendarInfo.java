/*
 * Holds one calendar's id, display name, color string and selected flag; instances sort by name
 * using case-sensitive String order, and toString gives just the name.
 */
package de.ixrizo.software.calendarsearch;

class CalendarInfo implements Comparable<CalendarInfo> {
  String color;
  String id;
  String name;
  boolean selected;

  CalendarInfo(String id, String name, String color, boolean selected) {
    this.id = id;
    this.name = name;
    this.color = color;
    this.selected = selected;
  }

  @Override
  public int compareTo(CalendarInfo another) {
    return name.compareTo(another.name);
  }

  public String getColor() {
    return color;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * The only setter; CalendarsDialog flips it on its copies as boxes are checked.
   */
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  @Override
  public String toString() {
    return name;
  }
}
