// Stand-in for the pocketsphinx recognizer and microphone, which no registry serves.
package edu.cmu.pocketsphinx;

/**
 * What the recognizer heard.
 */
public final class Hypothesis {
    private final String hypstr;

    public Hypothesis(String hypstr) {
        this.hypstr = hypstr;
    }

    /** The recognized text. */
    public String getHypstr() {
        return hypstr;
    }
}
