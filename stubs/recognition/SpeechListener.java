// Stand-in for the pocketsphinx recognizer and microphone, which no registry serves.
package recognition;

import edu.cmu.pocketsphinx.Hypothesis;

/**
 * The callbacks of the recognizer (pocketsphinx's RecognitionListener).
 */
public interface SpeechListener {
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    /** A partial result is ready (onPartialResult without its hypothesis). */
    void onReady();

    /** The final result; null when nothing was recognized. */
    void onResult(Hypothesis hypothesis);

    void onError(Exception e);

    void onTimeout();
}
