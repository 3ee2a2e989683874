package app.asana.voice;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import app.error.AppException;

import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;

import info.ellefen.logging.AppLogger;

/**
 * On every change of the shown screen, the title is updated, the menu refreshed, and listening restarted
 * if Sphinx is idle.
 */
public final class BottomMenuListener implements NavController.OnDestinationChangedListener {
	public final JavaAsanaVoiceTimerMainActivity activity;

	public BottomMenuListener(final JavaAsanaVoiceTimerMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDestinationChanged(final NavController controller, final NavDestination destination, final Bundle arguments) {
		try {
			final ActionBar ln_actionbar = this.activity.logger.getActivity().getSupportActionBar();
			ln_actionbar.setTitle(destination.getLabel());
			// An empty subtitle replaces any subtitle left from the previous screen.
			ln_actionbar.setSubtitle("");
		} catch (final AppException ex) {
			final AppLogger ln_logger = this.activity.logger;
			if (ln_logger != null) {
				ln_logger.logError(this, "Error to set action bar title: \n" + ex);
			}
		}
		this.activity.refreshBottomMenu();
		// Restarts only when Sphinx is not running, so an active session is not interrupted.
		if (!this.activity.sphinxRunning) {
			this.activity.restartRecognition("bottom menu pressed");
		}
	}
}
