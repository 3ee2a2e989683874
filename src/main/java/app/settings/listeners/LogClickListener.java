/*
 * Opens the error log from settings. If the logger's log file exists and is non-empty, its path, a
 * title and a log flag go into the activity's token store, and the app navigates to the info-view
 * destination. Otherwise a one-button dialog says that no errors were detected. Out-of-memory
 * errors go to the logger's handler, and other failures go to an alert or, failing that, to an
 * error log entry. Nothing happens when the fragment has no logger.
 */
package app.settings.listeners;

import android.view.View;

import app.fileutils.AccessibleFile;

import info.ellefen.utils.AlertWindow;
import info.ellefen.javaasanatimer.R;
import info.ellefen.javaasanatimer.ui.settings.FragmentSettings;

import info.ellefen.logging.AppLogger;

import java.io.File;

public final class LogClickListener implements View.OnClickListener {
    public final FragmentSettings settings;


    public LogClickListener(final FragmentSettings settings) {
        super();
        this.settings = settings;
    }

    // открытие информации лог файла с ошибками
    @Override
    public final void onClick(final View v) {
        if (settings.logger != null) {
            AccessibleFile logFile;
            // With no log file there is nothing to show, so the no-errors dialog is shown.
            File file = (logFile = settings.logger.logFile) != null ? new File(logFile.getPath(false)) : null;
            // log_details and logger are assigned only on the two paths that fall through to the
            // error log call at the end; every other path returns first.
            String log_details;
            AppLogger logger;
            if (file != null && file.exists() && file.length() > 0) {
                // При нажатии кнопки отображения окна логов мы устанавливаем в настройках путь к файлу логов и заголовок
                String absolutePath = file.getAbsolutePath();
                // The tokens are written before navigate is called, because navigate receives null
                // arguments and the tokens are the only data handed over.
                settings.activity.getTokens().putString("path", absolutePath);
                settings.activity.getTokens().putString("title", settings.logger.getApplication().getString(R.string.text_log));
                settings.activity.getTokens().putBoolean("log", true);

                // И вызываем фрагмент
                try {
                    settings.activity.getNavigator().navigate(R.id.goto_settings_to_infoview, null);
                    return;
                } catch (OutOfMemoryError e) {
                    // Out-of-memory is caught ahead of Throwable, so it goes to the logger's
                    // handler and not to the alert below.
                    settings.logger.handleOutOfMemory(e);
                    return;
                } catch (Throwable e) {
                    try {
                        new AlertWindow(settings.logger).createAlert(settings.logger.getApplication().getString(R.string.error),
                                "Ошибка отображения окна лога: " + e).show();
                        return;
                    } catch (OutOfMemoryError b) {
                        if (settings.logger != null) {
                            settings.logger.handleOutOfMemory(b);
                            return;
                        }
                        throw b;
                    } catch (Exception ex) {
                        log_details = "Ошибка вывода предупреждения об ошибке отображения окна лога: " + ex;
                        logger = settings.logger;
                        if (logger == null)
                            return;
                    }
                }
            } else {
                // лог файл не существует или пуст: выведем диалог о том, что ошибок не было
                String str2 = settings.getString(R.string.text_no_errors_detected);
                try {
                    AlertWindow._createAlert_one_button(settings.logger, settings.getString(R.string.ellefen_information),
                            str2, settings.getString(R.string.ellefen_close), new NoOpThread()).show();
                    return;
                } catch (OutOfMemoryError e) {
                    String s = "Open 1 button dialog: \n" + e;
                    if (settings.logger != null) {
                        settings.logger.handleOutOfMemory(e);
                        return;
                    }
                    // When no logger can handle it, a new OutOfMemoryError carrying the dialog
                    // context text is thrown.
                    throw new OutOfMemoryError(s);
                } catch (Throwable e) {
                    log_details = "open 1 button dialog: \n" + e;
                    logger = settings.logger;
                    if (logger == null)
                        return;
                }
            }
            // Shared exit for the failures that could not show any dialog; logger is non-null here
            // because both of those paths return when it is null.
            logger.logError(this, log_details);
        }
    }
}
