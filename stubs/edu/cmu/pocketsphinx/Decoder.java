// Stand-in for the pocketsphinx recognizer and microphone, which no registry serves.
package edu.cmu.pocketsphinx;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the keyphrase of each keyword search.
 */
public final class Decoder {
    private final Map<String, String> keyphrases = new HashMap<>();

    /** Sets the phrase the search named searchName listens for. */
    public synchronized void setKeyphrase(String searchName, String phrase) {
        keyphrases.put(searchName, phrase);
    }

    /** The phrase of the search named searchName, or null when it has none. */
    public synchronized String getKeyphrase(String searchName) {
        return keyphrases.get(searchName);
    }
}
