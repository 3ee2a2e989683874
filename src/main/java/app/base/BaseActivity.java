/*
 * Shared base for the app's activities. onCreate gets a logger from the subclass's createLogger,
 * loads its config, sets the global AppLogger.LOGLEVEL from the external-storage write permission,
 * and installs a CrashReporter as the default uncaught-exception handler. onResume reloads the
 * config, and onPause writes debug lines with logging state and colour saved and restored. The
 * helpers for the toolbar, the context-menu header and the alert pass OutOfMemoryError to
 * logger.handleOutOfMemory before rethrowing it, and wrap or log other failures. The chosen
 * language is kept in a static field, so all instances share it.
 */
package app.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import info.ellefen.utils.AlertWindow;
import info.ellefen.javaasanatimer.R;
import info.ellefen.logging.AppLogger;

import java.util.Locale;

import app.asana.voice.MainActivityLogger;
import app.error.AppException;
import app.error.AppRuntimeException;

/**
 * Base for the app's activities: owns the logger built by createLogger(), the shared language
 * setting and the toolbar setup, and installs a crash handler in onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * DEFAULT (code 0) makes setLanguage return without touching the locale. The -1 initializer
     * runs before the constructor body, so each constant's code ends up as the value passed in;
     * for example, HE gets 3.
     */
    public enum Language {
        RU(1), EN(2), HE(3), DEFAULT(0);
        Language(int val) { this.code = val; }
        public Integer code = -1;
    }

    public final BaseActivity activity = this;
    public AppLogger logger;
    /**
     * Static, so a language set through any activity is seen by every later one.
     */
    public static Language language = Language.DEFAULT;
    /**
     * Filled by setupToolbar. It stays null until then, or if the lookup fails.
     */
    public Toolbar toolbar = null;

    /**
     * Inflates the header layout with no parent, sets its title from the string resource id
     * menu_name and gives it the gradient background. Any failure other than running out of
     * memory, including a bad resource id, becomes an AppException carrying only the cause's text.
     */
    public final View buildContextMenuHeader(int menu_name) throws AppException {
        try {
            View inflate = this.getLayoutInflater().inflate(R.layout.ellefen_context_menu_header_layout, (ViewGroup)null);
            ((TextView)inflate.findViewById(R.id.text_title)).setText(this.getResources().getString(menu_name));
            ((ConstraintLayout)inflate.findViewById(R.id.ellefen_context_menu_title))
                    .setBackground(this.getResources().getDrawable(R.drawable.gradient_app_bar));
            return inflate;
        } catch (OutOfMemoryError e) {
            String msg = "Out of memory with form context menu header: \n" + e;
            if (logger != null) {
                logger.handleOutOfMemory(e);
            }
            // The new error keeps the message but not the original error as its cause.
            throw new OutOfMemoryError(msg);
        } catch (Throwable e) {
            String fmt = "Error generate contex menu header : \n" + e;
            throw new AppException(fmt);
        }
    }

    /**
     * Maps the enum to a Locale, makes it the JVM default and pushes it into the base context's
     * resource configuration. When create_flag is true, the activity is recreated so its views are
     * inflated again with the new resources. Every failure, including a null language, which makes
     * the switch throw, is rethrown as AppRuntimeException.
     */
    public void setLanguage(final Language language, final boolean create_flag) {
        Locale locale;
        try {
            switch (language) {
                case RU:
                    locale = new Locale("ru", "RU");
                    break;
                case EN:
                    locale = new Locale("en", "EN");
                    break;
                case HE:
                    locale = new Locale("iw", "HE");
                    break;
                case DEFAULT:
                    return;
                // Reached only by a constant with no case above. The AppException thrown here is
                // caught below and wrapped.
                default:
                    throw new AppException("Unknown language: "
                            + Language.class.toString());
            }
            Locale.setDefault(locale);
            android.content.res.Configuration config = new android.content.res.Configuration();
            config.locale = locale;
            getBaseContext().getResources()
                    .updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            // Writes the static field through the instance, so all activities see the change.
            this.language = language;
            if (create_flag) {
                this.recreate();
            }
        } catch (Throwable e) {
            String msg = "Error to set locale setting: " + e.toString();
            throw new AppRuntimeException(msg);
        }

    }

    /**
     * If building or showing the dialog fails for any reason other than memory, the error is only
     * logged (when a logger exists), no dialog appears and the caller gets no exception.
     */
    public final void showOneButtonAlert(String message, Runnable onClose) {
        try {
            AlertWindow._createAlert_one_button(this.logger, getString(R.string.ellefen_alert), message,
                    getString(R.string.ellefen_close), onClose).show();
        } catch (OutOfMemoryError e) {
            String msg = "Open 1 button dialog: \n" + e;
            if (logger != null) {
                logger.handleOutOfMemory(e);
            }
            throw new OutOfMemoryError(msg);
        } catch (Throwable e) {
            String msg = "open 1 button dialog: \n" + e;
            if (logger != null) {
                logger.logError(this, msg);
            }
        }
    }

    /**
     * Called from onCreate before super.onCreate, so the implementation must not depend on state
     * that super.onCreate sets up. A null result aborts onCreate.
     */
    public abstract MainActivityLogger createLogger();

    public BaseActivity() { ; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            this.logger = this.createLogger();
            if (this.logger == null) {
                // Turning null into an exception sends both a null result and a thrown error
                // through the same wrapping below. The AppRuntimeException may then receive a null
                // logger.
                throw new NullPointerException();
            }
        } catch (Exception e) {
            throw new AppRuntimeException(this.logger,
                                "Не возможно создать объект логирование в активности: " + activity);
        }
        // The parent onCreate runs only after the logger exists, so the logging helpers can use
        // it.
        super.onCreate(savedInstanceState);
        try {
            // A config failure here aborts activity creation.
            this.logger.createConfig();
        } catch (AppException e) {
            String msg =
                    "Невозможно инициализировать блок настроек при создании активности: " + '\n' + e;
            throw new AppRuntimeException(this.logger, msg);
        }
        boolean prev_state_logger = false;
        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        try {
            if (logger != null) {
                prev_state_logger = logger.isEnabled();
                // Logging is off during the permission check, and the finally block restores the
                // earlier state even when an exception escapes.
                logger.setEnabled(false);
                logger.logDebug(this, "Запущена функция testExternalSDPermission");
            }
            permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } catch (AppRuntimeException e) {
            throw e;
        } catch (OutOfMemoryError e) {
            if (logger != null) {
                logger.handleOutOfMemory(e);
            }
            throw e;
        } catch (Exception e) {
            String msg = "Ошибка во время проверки разрешения работы с внешними картами: " + e;
            throw new AppRuntimeException(logger, msg);
        } finally {
            if (logger != null) logger.setEnabled(prev_state_logger);
        }
        // the log level depends on whether writing to external storage is permitted
        synchronized (AppLogger.class) {
            // Locking AppLogger.class serializes this write with other blocks that lock the same
            // class. Granted gives level 1 and denied gives 2.
            AppLogger.LOGLEVEL = (permissionCheck == PackageManager.PERMISSION_GRANTED) ? 1 : 2;
        }

        try {
            // Every onCreate installs a new handler; it replaces a recreated activity's handler.
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
        } catch (Exception ex) {
            // A failed registration is only logged, and onCreate finishes normally.
            if (logger != null) logger.logError(this, "Ошибка регистрации");
        }
    }

    @Override
    public void onResume() {
        // Config is reloaded before super.onResume. With no logger, the step is skipped rather
        // than failing.
        try {
            if (logger != null) {
                this.logger.createConfig();
            }
        } catch (AppException e) {
            if (logger != null) {
                String expt_msg =
                        "Не возможно инициализировать настройки приложения при продолжении активности: " +
                                '\n' + e;
                throw new AppRuntimeException(this.logger, expt_msg);
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLogger log = logger;
        if (log == null) {
            // A missing logger is fatal here, even though the parent onPause has already run.
            throw new AppRuntimeException(log,
                    ("Невозможно использовать объект ЛОГИРОВАНИЕ в функции stop_pool"));
        }
        boolean log_status = this.logger.isEnabled();
        this.logger.setEnabled(false);
        // setTextColor returns the previous colour, which the finally block puts back together
        // with the enabled flag.
        String last_condition = this.logger.setTextColor("blue");
        this.logger.logDebug(this, "Запущена функция stop_pool");
        try {
            AppLogger poolLog = this.logger;
            if (poolLog != null) {
                poolLog.logDebug(this, "Нет необходимости завершать пул.");
            }
        } catch (OutOfMemoryError e) {
            String expt_msg = "Нехватка памяти при " +
                    "Попытка остановить задачи в пуле выполнения: " + '\n' + e;
            if (logger != null) {
                logger.handleOutOfMemory(e);
            }
            throw new OutOfMemoryError(expt_msg);
        } catch (Throwable e) {
            String expt_msg = "Ошибка при попытке остановить задачи в пуле выполнения: " + '\n' + e;
            throw new AppRuntimeException(logger, expt_msg);
        } finally {
            this.logger.setEnabled(log_status);
            this.logger.setTextColor(last_condition);
        }

    }

    /**
     * Checked alternative to reading the public field: throws AppException instead of returning
     * null.
     */
    public final AppLogger getLogger() throws AppException {
        if (logger == null) {
            throw new AppException("Не обнаружен связанный с активностью объект логирования.");
        }
        return logger;
    }

    /**
     * Must be called after a content view containing R.id.tool_bar is set. A missing toolbar
     * raises NullPointerException, which the inner catch turns into AppException. The outer catch
     * then wraps that AppException again, so the final message nests both texts. The title is set
     * to the literal "title", and the Up button is enabled. The logging state is restored in
     * finally on every exit.
     */
    public final Toolbar setupToolbar() throws AppException {
        boolean current_log_status = false;

        try {
            try {
                if (logger != null) {
                    current_log_status = logger.isEnabled();
                    logger.setEnabled(false);
                    logger.logDebug(this, "Запущена функция setup_toolbar");
                }
                // Cleared first, so if the lookup throws, the field holds no toolbar from an
                // earlier call.
                toolbar = null;
                try {
                    toolbar = findViewById(R.id.tool_bar);

                    if (toolbar != null) {
                        this.getDelegate().setSupportActionBar(toolbar);
                        this.getSupportActionBar().setTitle("title");
                    } else {
                        String s = "Неудалось найти ресурс панели команд.";
                        throw new NullPointerException(s);
                    }
                    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    this.getSupportActionBar().show();
                } catch (OutOfMemoryError e) {
                    if (logger != null) {
                        logger.handleOutOfMemory(e);
                    }
                    throw e;
                } catch (Exception e) {
                    throw new AppException("Ошибка инициализации панели команд: " + e);
                }
                return toolbar;
            } catch (OutOfMemoryError e) {
                if (logger != null) {
                    logger.handleOutOfMemory(e);
                }
                throw e;
            } catch (Throwable e) {
                throw new AppException("Ошибка подключения панели команд: " + e);
            }
        } finally {
            if (logger != null) {
                logger.setEnabled(current_log_status);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // The parent's result is returned even when the home item also triggers back navigation.
        boolean result = super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return result;
    }

    /**
     * Обработчик ошибок приложения (см Thread.UncaughtExceptionHandler)
     */
    public final class CrashReporter implements Thread.UncaughtExceptionHandler {
        /**
         * Captured at construction: the handler installed before this one, or the one an earlier
         * CrashReporter passed on to.
         */
        public Thread.UncaughtExceptionHandler defaultHandler;

        /**
         * Unwrapping one level keeps the chain flat. Because each new reporter takes over its
         * predecessor's saved handler, recreating the activity never stacks reporters: the saved
         * handler stays the one that was present before the first reporter.
         */
        public CrashReporter() {
            defaultHandler=Thread.getDefaultUncaughtExceptionHandler();
            if (defaultHandler instanceof CrashReporter) {
                defaultHandler=((CrashReporter) defaultHandler).defaultHandler;
            }
        }

        @Override
        public final void uncaughtException(Thread t, Throwable e) {
            StackTraceElement[] stack_elements_array = e.getStackTrace();
            String delim = "<BR //>";
            String stack_trace = e.toString() + delim;
            stack_trace = stack_trace + delim + "--------- Stack trace ---------" + delim;
            for (int i = 0; i < stack_elements_array.length; i++) {
                stack_trace += delim + "    "+ stack_elements_array[i].toString();
            }
            stack_trace += delim + "-------------------------------" + delim;

            if (logger != null) {
                String expt = delim + "КРИТИЧЕСКИЙ СБОЙ ПРИЛОЖЕНИЯ" + delim + stack_trace;

                logger.logError(this, expt);
            }

            this.defaultHandler.uncaughtException(t, e);
        }
    }
}
