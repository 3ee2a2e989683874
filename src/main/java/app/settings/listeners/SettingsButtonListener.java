/*
 * Handles three more settings buttons by action code. Action 0 flips the sound token and redraws
 * the list. Action 1 restores a backup through the fragment. Any other value shows a one-button
 * alert asking the user to allow mute, with a MutePermissionThread passed in as the button's
 * action. Restore errors are logged and shown as a toast. An out-of-memory error in the alert goes
 * to the logger's handler, or is rethrown when there is no logger.
 */
package app.settings.listeners;

import android.view.View;

import app.error.AppException;

import info.ellefen.utils.AlertWindow;
import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.R;
import info.ellefen.javaasanatimer.ui.settings.FragmentSettings;

import app.asana.voice.MutePermissionThread;

public final class SettingsButtonListener implements View.OnClickListener {
    /**
     * 0 toggles sound, 1 restores a backup, and any other value requests mute permission.
     */
    public final int action;
    public final FragmentSettings settings;

    public SettingsButtonListener(final FragmentSettings settings, final int action) {
        super();
        this.action = action;
        this.settings = settings;
    }

    @Override
    public final void onClick(final View v) {
        switch (action) {
            case 0:
                // The token defaults to true when absent, so the first click turns sound off; each
                // later click inverts the stored value.
                if (settings.activity.getTokens().getBoolean("TOKEN_SOUND", true)) {
                    settings.activity.getTokens().putBoolean("TOKEN_SOUND", false);
                } else {
                    settings.activity.getTokens().putBoolean("TOKEN_SOUND", true);
                }
                try {
                    settings.onRedraw(null);// Перерисуем список
                } catch (AppException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    settings.restoreBackup();
                } catch (Exception e) {
                    if (settings.logger != null)
                        settings.logger.logError(settings, e.toString());
                    if (settings.logger != null)
                        settings.logger.showToast("button_send_by_whats_up.OnClick()" + e.toString(), 2, true, true);
                }
                break;
            default:
                JavaAsanaVoiceTimerMainActivity parent = settings.activity;
                try {
                    // The activity fills both constructor parameters, and the thread is handed to
                    // the alert as the action of its close button.
                    MutePermissionThread l = new MutePermissionThread(parent, parent); //для получения прав доступа к режиму mute
                    String title = parent.getString(R.string.alert);
                    String message = parent.getString(R.string.text_please_allow_mute);
                    String close = parent.getString(R.string.close);
                    AlertWindow._createAlert_one_button(parent.logger, title, message, close, l)
                            .show(); //для получения прав доступа к режиму mute
                } catch (OutOfMemoryError e) {
                    String s = "requestMutePermissions(): \n" + e;
                    if (parent.logger != null)
                        parent.logger.handleOutOfMemory(e);
                    else
                        throw new OutOfMemoryError(s);
                } catch (Throwable e) {
                    // Other throwables are logged with the activity as the source and are not
                    // shown to the user.
                    String s = "requestMutePermissions(): \n" + e;
                    if (parent.logger != null)
                        parent.logger.logError(parent, s);
                }
        }
    }
}
