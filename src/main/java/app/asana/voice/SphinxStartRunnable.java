/*
 * Starts Sphinx recognition in two steps chosen by action: with 0 it reposts itself with action 1
 * on the shared sphinxStartHandler after 250 ms, and any other action launches Sphinx unless
 * Google recognition is running. The message passes unchanged through both steps and serves as the
 * description in log lines and in launchSphinxRecognition.
 */
package app.asana.voice;

import android.os.Handler;

import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;

import info.ellefen.logging.AppLogger;

public final class SphinxStartRunnable implements Runnable {
	public final JavaAsanaVoiceTimerMainActivity activity;
	public final String message;
	public final int action;

	public SphinxStartRunnable(	final JavaAsanaVoiceTimerMainActivity activity,
								final String message,
								int action){
		this.action = action;
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final void run() {
		switch (this.action) {
			case 0: {
				final Handler ln_handler = JavaAsanaVoiceTimerMainActivity.sphinxStartHandler;
				if (ln_handler != null) {
					ln_handler.postDelayed(new SphinxStartRunnable(this.activity, this.message, 1), 250L);
				} else {
					final AppLogger ln_logger = this.activity.logger;
					if (ln_logger != null) {
						ln_logger.logError(this.activity, "Cannot post on handler_start_sphinx");
					}
				}
				return;
			}

			default: {
				try {
					this.activity.logger.setEnabled(false);
					// While googleRunning is set, the start request is logged and dropped, not
					// retried later.
					if (this.activity.googleRunning) {
						this.activity.logger.setEnabled(false);
						final AppLogger ln_logger = this.activity.logger;
						if (ln_logger != null) {
							ln_logger.logDebug(this.activity,
									"Cannot start sphinx recognition - google is working. Description: " + this.message);
						}
					} else {
						final AppLogger ln_logger = this.activity.logger;
						if (ln_logger != null) {
							ln_logger.logDebug(this.activity, "Handler starting sphinx: " + this.message);
						}
						this.activity.launchSphinxRecognition(this.message);
					}
				} catch (final Exception ex) {
					final AppLogger ln_logger = this.activity.logger;
					if (ln_logger != null) {
						ln_logger.logError(this.activity,
								"JavaAsanaVoiceTimerMainActivity::startSphinxRecognition(" + this.message + "): \n" + ex);
					}
				}
				return;
			}
		}
	}
}
