/*
 * AsyncTask that schedules a delayed Sphinx start: onPreExecute creates the shared
 * sphinxStartHandler, and doInBackground posts a DelayedTask with code 2, this task and the
 * description to it after 500 ms. The order matters, because doInBackground only reads the static
 * handler that onPreExecute stored.
 */
package app.asana.voice;

import android.os.AsyncTask;
import android.os.Handler;

import app.error.AppRuntimeException;

import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;

import info.ellefen.logging.AppLogger;

import tasks.DelayedTask;

public final class SphinxStartupTask extends AsyncTask<Void, Void, Void> {
	public static final int STATE_IDLE = 0;

	public final JavaAsanaVoiceTimerMainActivity activity;
	public final String description;

	public SphinxStartupTask(	final JavaAsanaVoiceTimerMainActivity activity,
								final String description) {
		super();
		this.activity = activity;
		this.description = description;
	}

	@Override
	public final void onPreExecute() {
		super.onPreExecute();
		try {
			// onPreExecute runs on the thread that called execute, so the handler binds to that
			// thread's looper and the delayed task runs there, not on the background thread.
			JavaAsanaVoiceTimerMainActivity.sphinxStartHandler = new Handler();
		} catch (final Exception ex) {
			AppLogger ln_logger = this.activity.logger;
			if (ln_logger != null) {
				ln_logger.logError(this, "JavaAsanaVoiceTimerMainActivity::onPreExecute(): \n" + ex);
			}
		}
	}

	@Override
	public final Void doInBackground(Void... voids) {
		try {
			final DelayedTask ln_task = new DelayedTask(2, this, this.description);
			final Handler ln_handler = JavaAsanaVoiceTimerMainActivity.sphinxStartHandler;
			if (ln_handler != null) {
				// If the handler is null, for instance because creating it failed above, the start
				// is logged and never scheduled.
				ln_handler.postDelayed(ln_task, 500L);
			} else {
				AppLogger ln_logger = this.activity.logger;
				if (ln_logger != null) {
					ln_logger.logError(this, "Handler to start sphinx not found!");
				}
			}
			return null;
		} catch (final Throwable thr) {
			throw new AppRuntimeException(
					this.activity.logger,
					"JavaAsanaVoiceTimerMainActivity::releaseGoogleRecognition()::doInBackground(): \n" + thr);
		}
	}

	@Override
	public final void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
	}
}
