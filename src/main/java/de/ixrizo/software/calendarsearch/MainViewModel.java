/*
 * Stores the current calendar position, a loader-running value and the search results in a
 * SavedStateHandle, so they are kept with the activity's saved state. Both int getters return -1
 * when nothing has been stored, and getResults returns null until setResults runs.
 */
package de.ixrizo.software.calendarsearch;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

public class MainViewModel extends ViewModel {

  private final SavedStateHandle savedStateHandle;

  public MainViewModel(SavedStateHandle savedStateHandle) {
    this.savedStateHandle = savedStateHandle;
  }

  public int getCurrentCalendar() {
    final Integer currentCalendar = this.savedStateHandle.get("currentCalendar");
    return (currentCalendar != null) ? currentCalendar : -1;
  }

  public int getLoaderRunning() {
    final Integer loaderRunning = this.savedStateHandle.get("loaderRunning");
    return (loaderRunning != null) ? loaderRunning : -1;
  }

  public ArrayList getResults() {
    return this.savedStateHandle.get("results");
  }

  public void setCurrentCalendar(int currentCalendarPos) {
    this.savedStateHandle.set("currentCalendar", currentCalendarPos);
  }

  public void setLoaderRunning(int loaderRunning) {
    this.savedStateHandle.set("loaderRunning", loaderRunning);
  }

  /**
   * Items in the list must be types a Bundle can hold, such as Serializable ones, for the state to
   * be saved.
   */
  public void setResults(ArrayList results) {
    this.savedStateHandle.set("results", results);
  }
}
