// Stand-in for the pocketsphinx recognizer and microphone, which no registry serves.
package edu.cmu.pocketsphinx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The keyword recognizer. Instead of a microphone it is given what it hears through hear(): while it
 * listens, a heard text that contains the active search's keyphrase is reported as that keyphrase,
 * with the callbacks the recognizer makes.
 */
public final class SpeechRecognizer {
    private final Decoder decoder = new Decoder();
    private final List<RecognitionListener> listeners = new ArrayList<>();
    private String searchName = null;
    /** Counts starts and stops, so the callbacks of one speech end when listening stops or restarts. */
    private int session = 0;

    public Decoder getDecoder() {
        return decoder;
    }

    public synchronized void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    /** Starts listening on the keyphrase search named searchName. */
    public synchronized void startListening(String searchName) {
        this.searchName = searchName;
        session++;
    }

    /** Stops listening. */
    public synchronized void stop() {
        // Unlike pocketsphinx, whose stop gives listeners any final result through onResult, this
        // stub's stop makes no callback.
        searchName = null;
        session++;
    }

    /** Stops listening. */
    public synchronized void cancel() {
        stop();
    }

    /** Stops listening and lets go of the listeners. */
    public synchronized void shutdown() {
        stop();
        listeners.clear();
    }

    /**
     * Hears spoken text. Only while listening: speech begins; if the text contains the search's
     * keyphrase (case-insensitive) that keyphrase is the result; speech ends. Once a listener stops
     * or restarts listening, this speech makes no further callbacks.
     */
    public void hear(String phrase) {
        String search;
        int heardIn;
        List<RecognitionListener> targets;
        synchronized (this) {
            search = searchName;
            heardIn = session;
            targets = new ArrayList<>(listeners);
        }
        if (search == null) {
            return;
        }
        for (RecognitionListener listener : targets) {
            if (listensIn(heardIn)) {
                listener.onBeginningOfSpeech();
            }
        }
        String keyphrase = decoder.getKeyphrase(search);
        boolean found = keyphrase != null && phrase != null
                && phrase.toLowerCase(Locale.ROOT).contains(keyphrase.toLowerCase(Locale.ROOT));
        if (found) {
            Hypothesis hypothesis = new Hypothesis(keyphrase);
            for (RecognitionListener listener : targets) {
                if (listensIn(heardIn)) {
                    listener.onPartialResult(hypothesis);
                }
            }
            for (RecognitionListener listener : targets) {
                if (listensIn(heardIn)) {
                    listener.onResult(hypothesis);
                }
            }
        }
        for (RecognitionListener listener : targets) {
            if (listensIn(heardIn)) {
                listener.onEndOfSpeech();
            }
        }
    }

    private synchronized boolean listensIn(int heardIn) {
        return searchName != null && session == heardIn;
    }
}
