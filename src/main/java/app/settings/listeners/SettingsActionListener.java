/*
 * Handles three settings buttons, chosen by the action code given at construction. Action 0
 * toggles the speech-recognition token, then makes the activity update recognition and redraws the
 * settings list. Action 1 zips the timers and settings files into the archive file and sends it
 * through a share intent with a FileProvider URI. Any other action builds the same archive and
 * then asks the fragment to create a backup document.
 */
package app.settings.listeners;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import app.error.AppException;
import app.error.ArchiveException;

import app.fileutils.AccessibleFile;
import app.fileutils.FileUtils;

import info.ellefen.utils.AlertWindow;
import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.R;
import info.ellefen.javaasanatimer.ui.settings.FragmentSettings;

import java.io.File;
import java.io.IOException;

public final class SettingsActionListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 toggles recognition, 1 shares the archive, and any other
     * value makes a backup.
     */
    public final int action;
    public final FragmentSettings settings;

    public SettingsActionListener(final FragmentSettings settings, final int action) {
        super();
        this.action = action;
        this.settings = settings;
    }

    @Override
    public final void onClick(final View v) {
        switch (action) {
            case 0:
                // The token defaults to true when absent, so the first click on an empty store
                // switches recognition off.
                if (settings.activity.getTokens().getBoolean("TOKEN_RECOGNITION", true)) {
                    settings.activity.getTokens().putBoolean("TOKEN_RECOGNITION", false);
                } else {
                    // Recognition is switched on only when the activity reports it as available;
                    // otherwise the token is forced to false and a toast is shown.
                    if (settings.activity.isSpeechRecognitionAvailable()) {
                        settings.activity.getTokens().putBoolean("TOKEN_RECOGNITION", true);
                        try {
                            if (settings.logger != null) {
                                String message_info = settings.getString(R.string.ellefen_information);
                                String message_warn = settings.getString(R.string.message_about_system_language_for_audio_recognition);
                                // The language warning is shown only when a logger exists, because
                                // AlertWindow is built from it.
                                new AlertWindow(settings.logger).createAlert(message_info, message_warn).show();
                            }
                        } catch (Exception e) {
                            if (settings.logger != null) {
                                String message = "Ошибка открытия далога: \n" + e;
                                settings.logger.logError(settings, message);
                            }
                        }
                    } else {
                        settings.activity.getTokens().putBoolean("TOKEN_RECOGNITION", false);
                        if (settings.activity.logger != null) {
                            String message = settings.activity.getString(R.string.google_now_not_installed);
                            settings.activity.logger.showToast(message, 2,
                                    false, true);
                        }
                    }
                }
                // Runs on every path of action 0, so the activity re-reads the token after any
                // change.
                settings.activity.updateRecognition();
                try {
                    // A redraw failure is only printed as a stack trace; the token change is
                    // already stored by then.
                    settings.onRedraw(null);// Перерисуем список
                } catch (AppException e) {
                    e.printStackTrace();
                }
                break;
            case 1:

                try {
                    AccessibleFile timersFile = settings.activity.getTimersFile();
                    AccessibleFile settingsFile = settings.activity.getSettingsFile();
                    AccessibleFile archiveFile = settings.activity.getArchiveFile();
                    // Example: timers length 0 plus settings length 0 gives 0, so only a toast is
                    // shown; one non-empty file is enough to go on and build the archive.
                    if (timersFile.length() + settingsFile.length() == 0L) {
                        if (settings.logger != null)
                            settings.logger.toast("No data to share");
                    } else {
                        // Both files are written first, so that neither is missing from the archive.
                        settings.activity.saveSettings();
                        // Flushing comes after saving and before the active files are resolved,
                        // because the zip step reads those files from disk.
                        settings.activity.flushSettings();
                        File timersJsonFile = timersFile.getActiveFile();
                        File settingsJsonFile = settingsFile.getActiveFile();
                        try {
                            String[] filePaths = new String[]{timersJsonFile.getAbsolutePath(),
                                    settingsJsonFile.getAbsolutePath()};
                            // A zero-length archive raises ArchiveException; if that is not an
                            // IOException, the outer Throwable catch logs it and no share is
                            // started.
                            FileUtils.zipFiles(filePaths, archiveFile.getActiveFile().getAbsolutePath());
                            if (archiveFile.length() == 0L)
                                throw new ArchiveException("Cannot create ZIP file for YAK");
                        } catch (IOException e) {
                            // A zip IOException is logged and ends the click without sharing.
                            if (settings.logger != null)
                                settings.logger.logError(settings, e.toString());
                            return;
                        }
                        JavaAsanaVoiceTimerMainActivity activity = settings.activity;
                        File active = archiveFile.getActiveFile();
                        // The authority is the package name plus ".fileprovider", and FileProvider
                        // requires it to match a declared provider; the receiving app reads the
                        // archive through this content URI and the read-permission flag.
                        Uri uri = FileProvider.getUriForFile(activity,
                                settings.activity.getPackageName() + ".fileprovider", active);
                        Intent share = new Intent();
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.setAction(Intent.ACTION_SEND);
                        share.setType("application/yat");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        settings.activity.startActivity(share);
                    }
                } catch (Throwable e) {
                    // Throwable is caught so that failures from FileProvider or startActivity,
                    // such as ActivityNotFoundException when no app accepts the share, are logged
                    // and not thrown out of the click.
                    if (settings.logger != null)
                        settings.logger.logError(settings, e.toString());
                    e.printStackTrace();
                }
                break;
            default:
                try {
                    AccessibleFile timersFile = settings.activity.getTimersFile();
                    AccessibleFile settingsFile = settings.activity.getSettingsFile();
                    AccessibleFile archiveFile = settings.activity.getArchiveFile();

                    // Unlike the share branch, this branch saves and flushes before the empty
                    // check, so the lengths tested below are read after the save.
                    settings.activity.saveSettings();
                    settings.activity.flushSettings();

                    if (timersFile.length() + settingsFile.length() == 0L) {
                        if (settings.logger != null)
                            settings.logger.toast("No data to save");
                        // Returning here skips createBackupDocument, so no backup is started when
                        // both files are empty.
                        return;
                    } else {
                        File timersJsonFile = timersFile.getActiveFile();
                        File settingsJsonFile = settingsFile.getActiveFile();
                        try {
                            String[] filePaths = new String[]{timersJsonFile.getAbsolutePath(),
                                    settingsJsonFile.getAbsolutePath()};
                            FileUtils.zipFiles(filePaths, archiveFile.getActiveFile().getAbsolutePath());
                            if (archiveFile.length() == 0L)
                                throw new ArchiveException("Cannot create ZIP file for YAK");
                        } catch (IOException e) {
                            if (settings.logger != null)
                                settings.logger.logError(settings, e.toString());
                            return;
                        }
                    }
                    // Reached only after zipping finished without an IOException and produced a
                    // non-empty archive.
                    settings.createBackupDocument();
                } catch (Exception e) {
                    // Failures here are both logged and shown to the user as a toast carrying the
                    // exception text.
                    if (settings.logger != null)
                        settings.logger.logError(settings, e.toString());
                    if (settings.logger != null)
                        settings.logger.showToast("button_send_by_whats_up.OnClick()" + e.toString(), 2, true, true);
                }
        }
    }
}
