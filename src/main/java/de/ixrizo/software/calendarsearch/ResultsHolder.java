package de.ixrizo.software.calendarsearch;

import java.util.ArrayList;

// holds the results statically so they can be handed over to the ResultsActivity;
// the ResultsActivity takes them and clears the holder afterwards
public abstract class ResultsHolder {
    private static ArrayList results = null;
    
    public static ArrayList getResults() {
        return results;
    }
    
    public static void setResults(ArrayList results) {
        ResultsHolder.results = results;
    }
}
