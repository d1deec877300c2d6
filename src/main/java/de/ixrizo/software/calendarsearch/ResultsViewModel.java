/*
 * Keeps the result list in a SavedStateHandle under the key "results", so it outlives
 * configuration changes; getResults returns null until setResults has run.
 */
package de.ixrizo.software.calendarsearch;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

public class ResultsViewModel extends ViewModel {

    private final SavedStateHandle savedStateHandle;

    public ResultsViewModel(SavedStateHandle savedStateHandle) {
        this.savedStateHandle = savedStateHandle;
    }

    public ArrayList getResults() {
        return savedStateHandle.get("results");
    }

    public void setResults(ArrayList results) {
        savedStateHandle.set("results", results);
    }
}
