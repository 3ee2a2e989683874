// Stand-in for the pocketsphinx recognizer and microphone, which no registry serves.
package edu.cmu.pocketsphinx;

/**
 * The callbacks of the recognizer.
 */
public interface RecognitionListener {
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    /** A partial result is ready. */
    void onPartialResult(Hypothesis hypothesis);

    /** The final result; null when nothing was recognized. */
    void onResult(Hypothesis hypothesis);

    void onError(Exception e);

    void onTimeout();
}
