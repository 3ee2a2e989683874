package app.asana.voice;

import actionbar.ActionBarHandle;

import errors.AppException;

import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;

import info.ellefen.logging.AppLogger;

import menu.BottomMenu;
import menu.BottomMenuItem;

/**
 * When a bottom item is chosen, the title is updated, the menu refreshed, and listening restarted
 * if Sphinx is idle.
 */
public final class BottomMenuListener implements BottomMenu.Listener {
	public final JavaAsanaVoiceTimerMainActivity activity;

	public BottomMenuListener(final JavaAsanaVoiceTimerMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemSelected(final BottomMenu menu, final BottomMenuItem item) {
		try {
			final ActionBarHandle ln_actionbar = this.activity.logger.getActivity().getActionBarHandle();
			ln_actionbar.setTitle(item.title);
			// An empty subtitle replaces any subtitle left from the previous item.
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
