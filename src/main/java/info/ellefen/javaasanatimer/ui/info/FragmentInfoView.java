/*
 * Shows either a log file as plain text or a page in a WebView, chosen by values in the main
 * activity's token store, and handles the log menu commands. onCreateView inflates the layout into
 * rootView, and onResume needs that to have run first, since it looks up its views there. onResume
 * attaches to the activity, reads the "log", "path" and "title" tokens and fills whichever view
 * was chosen. onRedraw dispatches menu events to clearing, emailing or copying the log, and
 * refresh simply reruns onResume to reload the content.
 */
package info.ellefen.javaasanatimer.ui.info;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.base.BaseActivity;
import app.base.BaseFragment;

import app.error.AppException;
import app.error.AppRuntimeException;

import format.TimeFormatter;

import info.ellefen.utils.AlertWindow;
import info.ellefen.javaasanatimer.ActivityCallback;
import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import info.ellefen.logging.AppLogger;

import menu.MenuItemEvent;

import util.MessageFormatter;

/**
 * Information Screen Display Class
 */
public class FragmentInfoView extends BaseFragment {

    /**
     * Read from the "path" token on every resume; in log mode it is opened as a file, otherwise it
     * is handed to the WebView as a URL.
     */
    public String logPath; //путь к логу
    public JavaAsanaVoiceTimerMainActivity mainActivity;
    public AppLogger logger;  //ссылка для ведения лога

    public WebView webView; //ссылка для интерфейса WEB для отображения HTML
    public ScrollView logScrollView;  //ссылка для интерфейса пролистывания TEXT для отображения TEXT

    public View rootView; //корневой интерфейс, к которому иногда необходимо обращаться
    /**
     * Re-read from the "log" token on each resume; true shows the text view, false shows the
     * WebView.
     */
    public boolean isLogMode = false;
    public TextView logTextView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The logger is only assigned in onResume, so on a first creation the exception below is
        // built with a null logger.
        try {
            rootView = inflater.inflate(R.layout.fragment_infoview, container, false);
        } catch (Throwable e) {
            throw new AppRuntimeException(logger, MessageFormatter.format("FragmentInfoView::onCreateView(): \n", e));
        }

        return rootView;
    }

    /**
     * On fragment selected
     */
    @Override
    public final void onResume() {
        super.onResume();

        // setup main activity, connect it --------------------------------------------------------
        try {
            // The cast assumes the fragment is hosted by the main activity; every later step uses
            // this reference.
            mainActivity = (JavaAsanaVoiceTimerMainActivity) getActivity();  //получение ссылки на главную активность
            logger = mainActivity.getLogger();

            // Set fragment as reactor for events
            mainActivity.getTokens().putBoolean("TOKEN_NEW_ITEM", false); //поставим метку, что таймер не добавлялся при запуске
            mainActivity.registerFragment(this);
        } catch (AppException e) {
            throw new AppRuntimeException(MessageFormatter.format("Cannot connect MainActivity in FragmentSetting: \n", e));
        }
        mainActivity.refreshBottomMenu(); //elements of the main menu

        // A missing "log" token defaults to false, which selects the WebView branch.
        isLogMode = mainActivity.getTokens().getBoolean("log", false);
        logPath = mainActivity.getTokens().getString("path");    //получаем путь к файлу
        // Both the path and the title token must be present; if either is missing, setup stops
        // with a NullPointerException before any view is touched.
        if (logPath == null) {
            throw new NullPointerException("Не передан параметр TOKEN_PATH.");
        }
        else if (mainActivity.getTokens().getString("title") == null) {
            throw new NullPointerException("Не передан параметр TOKEN_PATH.");
        }

        // The logger is dereferenced right after this check, so a null logger is turned into an
        // AppRuntimeException here instead of a bare NullPointerException.
        if (logger == null) {
            throw new AppRuntimeException(logger, "logcat is null in: FragmentSettings::connectUI()");
        }
        // лог на это событие
        boolean loggerIsEnabled = logger.isEnabled();
        // Logging is switched off for the rest of setup; the finally block puts back the state
        // saved just above, even when setup throws.
        logger.setEnabled(false);
        logger.logTagged("FragmentSettings::connectUI()",
                "Started: FragmentSettings::connectUI()");
        try {
            // Each of the three views must exist in fragment_infoview; a missing one throws a
            // NullPointerException, which the Throwable catch below rethrows as an
            // AppRuntimeException.
            webView = rootView.findViewById(R.id.web_info); //Получаем интерфейс экрана HTML
            if (webView == null) {
                throw new NullPointerException("Не найден элемент интерфейса web_info.");
            }
            logScrollView = rootView.findViewById(R.id.scroll_text_info); //Получаем интерфейс экрана TEXT
            if (logScrollView == null) {
                throw new NullPointerException("Не найден элемент scroll_text_info.");
            }
            logTextView = rootView.findViewById(R.id.text_selected_genres_info);
            if (logTextView == null) {
                throw new NullPointerException("Не найден элемент text_info.");
            }
            webView.getSettings().setDefaultTextEncodingName("UTF-8");  //ставим кодировку экрана
            if (isLogMode) {
                // Show log as text.
                try {
                    // Открываем нужный файл TEXT

                    logScrollView.setVisibility(View.VISIBLE); //делаем видимым экран TEXT
                    webView.setVisibility(View.GONE); //делаем невидимым экран HTML

                    // формируем объект File, который содержит путь к файлу
                    File file=new File(logPath);

                    // A missing or unreadable file fails here; the catch below wraps it in an
                    // AppException, which then leaves onResume as an AppRuntimeException.
                    InputStream fstream = new FileInputStream(file);

                    // Decodes the file as UTF-8 whatever the platform default is.
                    InputStreamReader br = new InputStreamReader(fstream, "UTF-8");

                    // В объекте strLine собирается весь текст лога
                    String strLine = "";
                    // В объекте strCurrent находится очередная прочитанная строка
                    String strCurrent = "";
                    // objBufReader читает файл по строкам в кодировке UTF-8
                    BufferedReader objBufReader = new BufferedReader(br);
                    //в этом цикле собираем строки файла через перевод строки
                    do {
                        // получаем очередную строку файла
                        strCurrent = objBufReader.readLine();
                        if (strCurrent != null)
                        {
                            // The first non-null line is taken as is and later ones are joined
                            // with "\n", so the result has no trailing newline, e.g. lines "a" and
                            // "b" give "a\nb". Blank lines at the start leave strLine empty and
                            // are dropped, and an empty file gives "".
                            if (strLine.equals("")) {
                                strLine = strCurrent;
                            }
                            else {
                                strLine = strLine + "\n" + strCurrent;
                            }
                        }
                    }
                    while (strCurrent != null);
                    // закрываем поток
                    objBufReader.close();
                    fstream.close();
                    // выводим сформированный strLine на экран
                    String formattedLog = TimeFormatter.format(strLine);
                    logTextView.setText(formattedLog);
                } catch (Exception e) {
                    String message = "Ошибка при формировании содержимого лога: " + e;
                    // Any failure while building the text, including a failure in TimeFormatter,
                    // reaches the outer Throwable catch through this AppException.
                    throw new AppException(message);
                }
            } else {
                // not logMode
                logScrollView.setVisibility(View.GONE); //делаем невидимым экран TEXT
                webView.setVisibility(View.VISIBLE); //делаем видимым экран HTML
                // In page mode the same token value is loaded as the WebView's address.
                this.webView.loadUrl(logPath);
            }
        } catch (OutOfMemoryError e) {
            // Out-of-memory during setup is passed to the logger instead of being rethrown when a
            // logger exists.
            if (logger != null) {
                logger.handleOutOfMemory(e);
            } else {
                throw new OutOfMemoryError("The out of memory issue in connectUI: \n" + e);
            }
        } catch (Throwable e) {
            throw new AppRuntimeException(logger, "FragmentSettings::connectUI(). Error connectUI: \n" + e);
        } finally {
            if (logger != null) {
                logger.setEnabled(loggerIsEnabled);
            }
        }

    }

    /**
     * Обработка команд меню
     * @param event событие от меню
     */
    @Override
    public final void onRedraw(MenuItemEvent event) throws AppException {
        // A null event, such as the one sent after the clear-log dialog, skips all menu handling.
        if (event != null) {
            try {
                if (event.itemId == R.id.ClearLog) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    BaseActivity.Language language = BaseActivity.language;
                    // Builds a separate Resources object with the app-wide language, so the dialog
                    // title and message follow BaseActivity.language; the button labels come from
                    // getString and use the fragment's current configuration.
                    Configuration conf = new Configuration(requireContext().getResources().getConfiguration());
                    // The enum constant's name is used directly as the locale's language code.
                    conf.locale = new Locale(language.name());
                    DisplayMetrics metrics = new DisplayMetrics();
                    mainActivity.getWindowManager()
                            .getDefaultDisplay()
                            .getMetrics(metrics);
                    Resources resources = new Resources(mainActivity.getAssets(), metrics, conf);
                    // устанавливаем заголовок
                    builder.setTitle(resources.getString(R.string.text_attention));
                    // устанавливаем сообщение
                    builder.setMessage(resources.getString(R.string.text_clear_log_confirmation_message));
                    // добавляем кнопки
                    builder.setPositiveButton(getString(R.string.ellefen_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // A failure to clear or redisplay the log is only logged; the dialog
                            // is still dismissed afterwards.
                            try {
                                logger.clearLog(); //очистка лога
                                mainActivity.getLogView().refresh(); //отображение записанного на экране лога
                            } catch (Exception e) {
                                logger.logError(this, "Ошибка очистки лога: " + e);
                            }

                            //закрываем диалог
                            dialog.dismiss();

                            try {
                                // Called with null, so by the check at the top of onRedraw this
                                // returns without doing anything.
                                onRedraw(null);
                            } catch (AppException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Declining only closes the dialog and leaves the log untouched.
                    builder.setNegativeButton(getString(R.string.ellefen_no), new DismissOnClickListener());
                    // создаем диалог
                    AlertDialog dialog = builder.create();
                    // показываем диалог
                    dialog.show();
                } else if (event.itemId == R.id.SendLog) { //sending a log to email
                    logger.sendLogByEmail(false);
                } else if (event.itemId == R.id.copy_to_clipboard) { //copy to clipboard text from selected log item
                    // The confirmation alert is shown before the text is copied, and only when a
                    // logger exists; any exception in this block is logged, not rethrown.
                    try {
                        if (logger != null) {
                            new AlertWindow(logger)
                                    .createAlert(getString(R.string.ellefen_alert), getString(R.string.text_text_was_copied_to_clipboard))
                                    .show();
                        }
                        if (logTextView != null) {
                            // Copies whatever the text view currently shows, which is the
                            // formatted log text only if the last resume was in log mode.
                            logger.copyToClipboard(String.valueOf(logTextView.getText()));
                        }
                    } catch (Exception e){
                        if(logger!=null){
                            String message = "Ошибка открытия далога: \n" + e;
                            logger.logError(this, message);
                        }
                    }
                }
            } catch (IllegalStateException e) {
                if (logger != null) {
                    logger.logDebug(this, "FragmentInfoView::onRedraw(): \n" + e);
                }
            } catch (AppException e) {
                throw new AppRuntimeException(logger, MessageFormatter.format("FragmentInfoView::onRedraw(): \n", e));
            }
        }
    }

    /** Shows the log file again, e.g. after it was cleared. */
    public final void refresh() {
        // Reruns the whole resume sequence: it attaches to the activity again, re-reads the tokens
        // and reloads the file or page.
        onResume();
    }

    @Override
    public final void onCancel() {

    }


    @Override
    public final void onConfirm(ActivityCallback callback) {
        // There is nothing to confirm on this screen, so the callback proceeds at once.
        callback.proceed();
    }


    @Override
    public final boolean isSelectable() {
        // Returning false marks this screen as not selectable.
        return false;
    }

    @Override
    public final int getMenuResId() {
        // The toolbar menu for this screen.
        return R.menu.menu_log;
    }
}
