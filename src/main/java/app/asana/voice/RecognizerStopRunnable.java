/*
 * Runs one stop action chosen by its code: 0 stops all voice recognition, 1 finishes the activity,
 * 2 stops Sphinx, and any other value stops Google recognition. The Sphinx and Google cases act
 * only when the activity's sphinxRunning or googleRunning flag is set, and after a stop attempt
 * they call resetRecognitionState.
 */
package app.asana.voice;

import app.error.AppException;
import app.error.AppRuntimeException;

import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;

import info.ellefen.logging.AppLogger;

import edu.cmu.pocketsphinx.SpeechRecognizer;

public final class RecognizerStopRunnable implements Runnable {
	public final JavaAsanaVoiceTimerMainActivity activity;
	public final int action;

	public RecognizerStopRunnable(final JavaAsanaVoiceTimerMainActivity activity, int action){
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void run() {
		switch (this.action) {
			case 0: {
				try {
					// any action other than 0, 1 and 2 stops Google recognition
					this.activity.runOnUiThread(new RecognizerStopRunnable(this.activity, 3));
					// If this already runs on the UI thread, runOnUiThread ran the Google stop
					// immediately; otherwise that stop is queued and may run after
					// stopVoiceEngine.
					this.activity.stopVoiceEngine();
					this.activity.logger.setEnabled(false);
					final AppLogger ln_logger = this.activity.logger;
					if (ln_logger != null) {
						ln_logger.logDebug(this.activity, "Voice recognition stoped");
					}
					return;
				} catch (final Throwable thr) {
					// Any failure in this case is rethrown as an AppRuntimeException carrying the
					// logger and the cause text.
					throw new AppRuntimeException(this.activity.logger, "stopVoice(): \n" + thr);
				}
			}

			case 1: {
				this.activity.finish();
				return;
			}

			case 2: {
				if (this.activity.sphinxRunning) {
					try {
						final SpeechRecognizer ln_recognizer = this.activity.recognizer;
						if (ln_recognizer == null) {
							throw new AppException("No recognizer");
						}
						ln_recognizer.stop();
						this.activity.sphinxRunning = false;
						final AppLogger ln_logger = this.activity.logger;
						if (ln_logger != null) {
							ln_logger.logDebug(this.activity, "Sphinx recognizion stoped");
						}
					} catch (final AppException ex) {
						final AppLogger ln_logger = this.activity.logger;
						if (ln_logger != null) {
							ln_logger.logError(this.activity, "stopSphinxRecognizion: \n" + ex.toString());
						}
					}
					// Runs even when the stop failed, because an AppException for a missing
					// recognizer is only logged; in that case sphinxRunning keeps its true value.
					this.activity.resetRecognitionState();
				} else {
					this.activity.logger.setEnabled(false);
					final AppLogger ln_logger = this.activity.logger;
					if (ln_logger != null) {
						ln_logger.logDebug(this.activity, "Cannot stop sphinx recogniton - not working");
					}
				}
				return;
			}

			default: {
				// The flag is cleared before stopListening, so a later stop request takes the
				// not-running branch.
				if (this.activity.googleRunning) {
					this.activity.googleRunning = false;
					this.activity.googleRecognizer.stopListening();
					this.activity.resetRecognitionState();
				} else {
					this.activity.logger.setEnabled(false);
					final AppLogger ln_logger = this.activity.logger;
					if (ln_logger != null) {
						ln_logger.logDebug(this.activity, "Cannot stop google recognition - not working");
					}
				}
				return;
			}
		}
	}
}
