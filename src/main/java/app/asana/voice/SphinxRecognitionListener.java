/*
 * Receives PocketSphinx callbacks and keeps the activity's listening loop going: timeouts and end
 * of speech restart recognition while sphinxRunning is set, and errors schedule a retry two
 * seconds later. Each final result is shown in the activity's text view and, when it contains
 * keyPhrase, hands over to Google recognition. All shared state lives on the activity, which this
 * listener reads but never assigns directly.
 */
package app.asana.voice;

import android.os.Handler;
import android.widget.TextView;

import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;

import app.error.AppRuntimeException;

import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.R;

import info.ellefen.logging.AppLogger;

import fragment.violation.FragmentTaskRunnable;

public final class SphinxRecognitionListener implements RecognitionListener {
	public final JavaAsanaVoiceTimerMainActivity activity;

	public SphinxRecognitionListener(final JavaAsanaVoiceTimerMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPartialResult(final Hypothesis hypothesis) {
	}

	@Override
	public final void onTimeout() {
		this.activity.logger.setEnabled(false);
		final AppLogger ln_logger = this.activity.logger;
		if (ln_logger != null) {
			ln_logger.logDebug(this, "SphinxRecognizion::TimeOut()");
		}

		if (this.activity.sphinxRunning) {
			this.activity.restartRecognition("on sphinx timeout");
		}
	}

	@Override
	public final void onError(final Exception ex) {
		try {
			final AppLogger ln_logger = this.activity.logger;
			if (ln_logger != null) {
				ln_logger.logError(this, "SphixRecognision::onError: \n" + ex);
			}

			try {
				// Handler() binds to the calling thread's looper and throws if there is none; that
				// failure becomes an AppRuntimeException caught by the outer catch.
				new Handler().postDelayed(new FragmentTaskRunnable(2, this, ex), 2000L);
			} catch (final Throwable thr) {
				throw new AppRuntimeException(this.activity.logger,
						"SphixRecognision::onError()::unable to restart sphinx: \n" + ex);
			}
		} catch (final Throwable thr) {
			final AppLogger ln_logger = this.activity.logger;
			if (ln_logger != null) {
				ln_logger.logError(this, thr.toString());
			}
			// Reached when logging or scheduling the retry fails, so recognition is cancelled and
			// reset rather than retried.
			this.activity.cancelSphinxRecognition();
			this.activity.resetRecognitionState();
		}
	}

	@Override
	public final void onEndOfSpeech() {
		// State is reset before the restart check, so a restart begins from a cleared recognition
		// state.
		this.activity.resetRecognitionState();
		if (this.activity.sphinxRunning) {
			this.activity.restartRecognition("End of sphinx speech");
		}
	}

	@Override
	public final void onBeginningOfSpeech() {
		if (this.activity.sphinxRunning) {
			this.activity.setStatusTextColor(R.color.ellefen_red);
		}
	}

	@Override
	public final void onResult(final Hypothesis hypothesis) {
		// A null hypothesis leaves no text to show or match, so the callback does nothing.
		if (hypothesis == null) {
			return;
		}

		try {
			final String ls_hypothesis = hypothesis.getHypstr();

			if (this.activity.logger.hasActivity()) {
				try {
					final TextView ln_view = this.activity.textView;
					if (ln_view != null) {
						ln_view.setText(ls_hypothesis);
					}
				} catch (final Throwable thr) {
					final AppLogger ln_logger = this.activity.logger;
					if (ln_logger != null) {
						ln_logger.logError(this, "Toast's error: " + thr);
					}
				}
			}

			// A plain substring test, so keyPhrase anywhere in a longer hypothesis also starts
			// Google recognition.
			if (ls_hypothesis.contains(JavaAsanaVoiceTimerMainActivity.keyPhrase)) {
				this.activity.logger.setEnabled(false);
				final AppLogger ln_logger = this.activity.logger;
				if (ln_logger != null) {
					ln_logger.logDebug(this, "Sphinx found keyphrase and starting google now...");
				}

				JavaAsanaVoiceTimerMainActivity.startGoogleRecognition(this.activity);
			}
		} catch (final OutOfMemoryError er) {
			final String ls_error_message = "Out of memory start google Recognizion: \n" + er;
			final AppLogger ln_logger = this.activity.logger;
			if (ln_logger != null) {
				ln_logger.handleOutOfMemory(er);
			}
			throw new OutOfMemoryError(ls_error_message);
		} catch (final Throwable thr) {
			throw new AppRuntimeException(this.activity.logger,
					"\u041e\u0448\u0438\u0431\u043a\u0430 start google Recognizion: \n" + thr);
		}
	}
}
