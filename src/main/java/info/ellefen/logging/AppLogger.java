/*
 * Writes diagnostic messages as HTML fragments to the Android system log, and writes error entries
 * to a debug.log file in the app's data directory as well. The constructor finds that directory,
 * tries to make it writable, creates the file if it is missing and checks its size. Later
 * logMessage calls append to the file through appendToFile. Several helpers save the owner's
 * enabled flag, clear it while they run and restore it in a finally block, so their own logDebug
 * traces are dropped while owner is this logger. sendLogByEmail writes device, memory and
 * permission data through logError, reads the whole file and hands it to a mail app. Most methods
 * lock on the instance. The static logDirectory is shared by every instance.
 */
package info.ellefen.logging;

import util.MessageFormatter;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.base.BaseActivity;
import app.error.AppException;
import app.error.AppRuntimeException;
import app.error.ArchiveException;
import app.error.RootAccessException;
import app.fileutils.AccessibleFile;

import info.ellefen.utils.AlertWindow;
import info.ellefen.javaasanatimer.R;
import info.ellefen.utils.AUTH_STATUS;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;

import format.TimeFormatter;

/**
 * Ошибки записываются в системный лог и в файл debug.log в директории приложения,
 * отладочные сообщения выводятся только в системный лог.
 * Если файл лога больше 300000 байт, он пересоздаётся.
 */
public abstract class AppLogger implements Cloneable {

    public static int LOGLEVEL = Log.VERBOSE;
    /**
     * The logger through which this instance reports its own failures. The constructor sets it to
     * this, and many methods check it for null before use because the field is public.
     */
    public AppLogger owner;
    public String tag;
    public BaseActivity activity;
    public Application application;
    /**
     * When false, logColored and printTagged print nothing. logMessage, and so logError, ignore
     * this flag and always reach the system log.
     */
    public boolean enabled;
    /**
     * Passed to makeWritable when a locked directory or log file is opened. It is false until
     * checkRoot sets it.
     */
    public boolean rooted;
    /**
     * Gates every write to debug.log. appendToFile clears it while it checks access and sets it
     * back to true in a finally block.
     */
    public boolean fileLogEnabled;
    /**
     * Points at debug.log inside the log directory. It stays null if the constructor returns
     * before that step, for example when there is no application.
     */
    public AccessibleFile logFile = null;
    /**
     * Static, so it holds the directory found by whichever instance ran its constructor last.
     */
    public static AccessibleFile logDirectory;
    /**
     * Colour that logColored uses when a null colour is passed, as logDebug always does. A value
     * starting with "bold" also makes the entry bold.
     */
    public String textColor = "black";
    /**
     * Создание экземпляра объекта, когда известны только ссылки на контекст и активность. Владелец -- текущий экземпляр.
     *
     * @param app контекст приложения
     * @param ac активность, с которой связан контекст
     */
    public AppLogger(Application app, BaseActivity ac) {
        AUTH_STATUS authStatus = AUTH_STATUS.AUTH_IN_PROGRESS;
        // Set before anything else so that every later failure in the constructor can be reported
        // through owner.logError and owner.logDebug.
        owner = this;
        this.application = app;
        this.activity = ac;
        this.tag = "Crime";
        this.enabled = true;
        fileLogEnabled = true;
        synchronized (this) { rooted = false; }

        // This only checks that a preferences editor can be obtained. A failure is logged and
        // construction continues.
        if( application != null ) {
            try {
                final SharedPreferences.Editor ed = getSharedPrefs().edit();
                if( ed == null ) {
                    throw new AppException("Не доступен редактор ствойств приложения.");
                }
            }
            catch (AppException e) {
                if( owner != null ) {
                    owner.logError(this, e.toString());
                }
            }
        }

        // getApplication throws instead of returning null. The empty catch turns a missing
        // application into a null ctx, which ends construction early below.
        Application ctx = null;
        try {
            ctx = getApplication();
        }
        catch (Exception e) { }
        // Невозможно получить доступ к файлу лога, если нет доступа к контексту
        if( ctx == null ) {
            return;
        }

        try {
            AccessibleFile dir;
            try {
                dir = getLogDirectory();
                // Проверка существования и пересоздание директории сохранения лога
                try {
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                } catch (Exception e) {
                    String msg = "Сбой проеврки существования и пересозданиия " +
                            "директории сохранения:" + e;
                    owner.logDebug(this, msg);
                }
                // Any access level other than 2 triggers an attempt to open the directory, first
                // with makeWritable and then with a read-write check.
                if (dir.getAccessLevel() != 2) {
                    try {
                        if ( !dir.makeWritable(rooted) ) {
                            throw new RootAccessException("Не возможно открыть " + dir.getPath(false));
                        }
                        if( !dir.canReadWrite() ) {
                            throw new RootAccessException("Директория приложения не доступна для записи.");
                        }
                    }
                    catch (OutOfMemoryError e) {
                        throw e;
                    }
                    catch (Exception e) {
                        // Failures here are only logged, so construction goes on with a directory
                        // that may stay read-only. An OutOfMemoryError thrown just above passes
                        // through unchanged.
                        logError(this, "Нет возможности открыть директорию сохранения лога для записи: " + e);
                    }
                }
            }
            catch (IOException e) {
                // An IOException from getLogDirectory becomes an AppRuntimeException that carries
                // the original exception's text.
                final String msg = "Ошибка проверки прав доступа к директории записи лога: " + e;
                throw new AppRuntimeException(owner, msg);
            }

            // Stored in the static field, so appendToFile in every instance sees this directory.
            logDirectory = dir;
            // The file path comes from the string form of a second getLogDirectory() call, with
            // "/debug.log" appended.
            String logPath = getLogDirectory() + "/debug.log";
            logFile = new AccessibleFile(owner, logPath);
            // ensureLogFile treats an existing file as a failure, so it is called only when the
            // file is absent.
            if (!logFile.exists()) {
                ensureLogFile();
            }
            // Runs on every construction, so a file that grew too large during earlier runs is
            // replaced at startup.
            rotateLogIfNeeded();
        }
        catch (Exception e) {
            final String msg = MessageFormatter.format("Сбой создания объекта ЛОГИРОВАНИЕ: ", e);
            if (owner != null) {
                owner.logError(this, msg);
            }
        }
    }

    /**
     * Any Throwable other than OutOfMemoryError is wrapped in AppException, so callers deal with
     * one checked type. The owner's enabled flag is restored on every exit path.
     */
    public final SharedPreferences getSharedPrefs() throws AppException {
        if (owner == null) {
            throw new AppRuntimeException(owner,
                    "Невозможно использовать объект ЛОГИРОВАНИЕ в функции get_shared_prefs");
        }
        // With owner being this logger, clearing the flag first means the "started" trace on the
        // next lines is never printed.
        boolean prevEnabled = owner.isEnabled();
        owner.setEnabled(false);
        owner.logDebug(this, "Запущена функция get_shared_prefs");
        try {
            return PreferenceManager.getDefaultSharedPreferences(getApplication());
        }
        catch (OutOfMemoryError e) {
            if (owner != null) {
                owner.handleOutOfMemory(e);
            }
            throw new OutOfMemoryError("Нехватка памяти при извлечении общих свойств приложения: \n" + e);
        }
        catch (Throwable e) {
            // The message embeds the original throwable's text after a line break. logMessage
            // later turns that break into an HTML break.
            throw new AppException("Ошибка извлечении общих свойств приложения: \n" + e);
        }
        finally {
            if (owner != null) {
                owner.setEnabled(prevEnabled);
            }
        }
    }

    /**
     * Checks that the app's settings can be read and written; called on every start and resume.
     */
    public final void createConfig() throws AppException {
        if (getSharedPrefs().edit() == null) {
            throw new AppException("Не доступен редактор ствойств приложения.");
        }
    }

    /**
     * @return the colour used before, so that the caller can put it back
     */
    public final synchronized String setTextColor(String color) {
        String previous = textColor;
        textColor = color;
        return previous;
    }

    public final boolean isEnabled() {
        synchronized(this) {
            return enabled;
        }
    }

    public final void setEnabled(boolean enabled) {
        synchronized(this) {
            this.enabled = enabled;
        }
    }

    /**
     * Throws NullPointerException with a message instead of returning null. Callers such as the
     * constructor and getLogDirectory rely on this to stop early.
     */
    public final Application getApplication() {
        synchronized(this) {
            if (application == null) {
                throw new NullPointerException("Отсутствует application");
            }
            return application;
        }
    }

    /**
     * Unlike hasActivity, this turns a missing activity into a checked AppException.
     */
    public final BaseActivity getActivity() throws AppException {
        if(activity == null) {
            throw new AppException("Активность не доступна в объекте логирования.");
        }
        return activity;
    }

    public final boolean hasActivity() {
        return activity != null;
    }

    public final boolean isRooted() {
        synchronized(this) {
            return rooted;
        }
    }

    /**
     * rooted is reset to false first, so a check that throws leaves it false. The error is logged
     * through owner and the method returns false.
     */
    public final synchronized boolean checkRoot() {
        rooted = false;
        try {
            rooted = RootChecker.isRooted();
        }
        catch (Exception e) {
            owner.logError(this, "Ошибка проверки наличия ROOT прав: " + e);
        }
        return isRooted();
    }


    public final void rotateLogIfNeeded() throws IOException, ArchiveException {
        if( logFile == null ) { throw new NullPointerException("Файл лога не создан."); }
        final long len = logFile.length();
        // The file is kept when its length is up to 300000 bytes. For example, 300000 bytes is
        // kept and 300001 bytes triggers deletion and re-creation.
        if( len > 300000 ) {
            boolean deleted =  logFile.delete();
            if( !deleted ) {
                throw new IOException("Не возможно удалить старый файл лога");
            }
            // Creates a new empty file in place of the deleted one, so the logError call below
            // writes its note as the first entry.
            ensureLogFile();

            if (owner != null) {
                final Calendar now = Calendar.getInstance();
                String dateTimeStamp = "Неверный формат даты.";
                try {
                    // The stamp holds the 24-hour hour and minute, the time-zone abbreviation, the
                    // day of the month, the full month name and the year, in the default locale.
                    // If formatting fails, the fallback text above is kept.
                    dateTimeStamp = String.format(Locale.getDefault()
                            , "%1$tH:%1$tM %1$tZ %1$td %1$tB %1$tY"
                            , now);
                }
                catch (Exception e) {
                }
                owner.logError(this, "Файл лога пересоздан " + dateTimeStamp + "\n");
            }
        }
    }


    public static void writeLine(FileOutputStream out, String line) throws ArchiveException {
        try {
            // The text is encoded as UTF-8 with a newline added, so each call writes exactly one
            // line.
            String newline = line + "\n";
            byte[] bytes = newline.getBytes("UTF-8");
            out.write(bytes);
            // The stream is closed here after one line, so each FileOutputStream passed in serves
            // a single write. Any failure, including a failed close, becomes an ArchiveException.
            out.close();
        }
        catch (Exception e) {
            throw new ArchiveException(MessageFormatter.format("Ошибка при попытке записи в лог: ", e));
        }
    }

    public final String nullToEmpty(String text) {
        synchronized(this) {
            String result = text;
            if (result == null)
                result = "";
            return result;
        }
    }

    /**
     * The source shown is the simple class name of obj, so obj must not be null. Entries written
     * this way reach the system log whatever the enabled flag says.
     */
    public final void logError(Object obj, final String message) {
        synchronized(this) {
            logMessage(obj.getClass().getSimpleName(), message);
        }
    }

    public final synchronized void logSourceError(String source, String message) {
        logMessage(source, message);
    }

    public final synchronized void logMessage(final String clazz, final String message) {
        // A null message or the literal text "null" becomes empty. clazz itself must not be null
        // because equals is called on it.
        String message1 = (message == null || message.equals("null")) ? "" : message;
        String clazz1 = clazz.equals("null") ? "<неизвестный класс>" : clazz;
        final Calendar now = Calendar.getInstance();
        String dateTimeStamp = "Неверный формат даты.";
        try {
            dateTimeStamp = String.format(Locale.getDefault()
                    , "%1$tH:%1$tM %1$tZ %1$td %1$tB %1$tY"
                    , now);
        }
        catch (Exception e) {

        }
        // Moves the text after "Exception: " onto its own line. For example, "java.io.IOException:
        // denied" becomes "java.io.IOException:" with "denied" on the next line, which turns into
        // an HTML break below.
        String strMessage = message1.replace("Exception: ", "Exception:\n");
        String logText =
                "<FONT color=\"red\">" +
                    "<B>" + dateTimeStamp + "</B> <BR //>" +
                    "Источник: " + clazz1 + "<BR //>" + strMessage +
                "</FONT>" +
                "<BR //><BR //>"
                ;

        // Every newline, including those added above, becomes an HTML break, so the system-log
        // entry is a single HTML fragment.
        logText = logText.replace("\n", "<BR //>");
        Log.e( tag, logText );

        // The debug.log write only happens when fileLogEnabled is true and an application is
        // present. Any failure in it is reported through Log.d and never rethrown, so logError and
        // logMessage never fail because the file could not be written.
        if (fileLogEnabled && application != null) {
            try {
                // The file entry adds the app version from getAppVersion to the date, source and
                // message. It also uses plain labels instead of the red FONT wrapper used for the
                // system log.
                String debugText =
                          "Дата: " + dateTimeStamp
                        + "<BR //>Версия: " + getAppVersion()
                        + "<BR //>Источник: " + clazz1
                        + "<BR //>Message: " + strMessage;

                // Ensures each file entry ends with a break, so consecutive entries do not run
                // together when the file is shown as HTML.
                if( ! debugText.endsWith("<BR //>") ) {
                    debugText = debugText + "<BR //>";
                }
                appendToFile(TimeFormatter.format(debugText));
            }
            catch (Exception e) {
                Log.d( tag, "Ошибка записи лога: " + e );
            }
        }
    }

    /**
     * Passes a null colour, so logColored falls back to textColor.
     */
    public final void logDebug(Object obj, final String message) {
        synchronized(this) {
            logColored(obj, message, null);
        }
    }

    public final synchronized void logTagged(String source, String message) {
        printTagged(source, message);
    }

    /**
     * This checks enabled without taking the lock itself. logTagged is the synchronized entry
     * point that wraps it.
     */
    public final void printTagged(String source, String message) {
        if (enabled) {
            Log.d(tag, "<p style=\"color:black;\">(" + source + "): " + message + "</p>");
        }
    }


    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public final Object clone() throws CloneNotSupportedException {
        // The super.clone() result is thrown away and only serves the Cloneable check. The
        // returned object is the activity's createLogger() result, not a copy of this logger. Any
        // failure, including a missing activity or a null config, becomes
        // CloneNotSupportedException.
        super.clone();
        try {
            BaseActivity ac = getActivity();
            String ownerTag = owner.tag;
            Object config = ac.createLogger();
            if (config == null) {
                throw new NullPointerException();
            }
            return config;
        }
        catch (Exception e) {
            throw new CloneNotSupportedException("Не возможно клонировать объект логирования.");
        }
    }



    /**
     * Callers reach this only after deleting the file or finding it absent, because a false result
     * from createNewFile is treated as failure. The file must also pass canReadWrite.
     */
    public final void ensureLogFile() throws IOException, ArchiveException {
        if( !logFile.createNewFile() ) {
            throw new IOException("Не удалось создать файл лога.");
        }
        if( !logFile.canReadWrite() ) {
            throw new IOException("Файл лога не доступен для записи.");
        }
    }

    /**
     * Formats with two decimals in the default locale, then replaces a comma decimal separator
     * with a dot so that Float.parseFloat accepts it. For example, 1.5f becomes "1,50" in a comma
     * locale, then "1.50", then 1.5f.
     */
    public static float roundMb(float memory) {
        String fmt = "%.02f";
        String t = String.format(fmt, memory).replace(",", ".");
        return Float.parseFloat(t);
    }


    /**
     * Reads versionName from the package manager. A NameNotFoundException is logged and the text
     * "Unknown" is returned instead.
     */
    public final String getAppVersion() {
        String ver;
        try {
            ver = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName.toString();
        }
        catch(PackageManager.NameNotFoundException e) {
            logError(this, "Ошибка извлечения версии" + e);
            e.printStackTrace();
            ver = "Unknown";
        }
        return ver;
    }


    /**
     * Returns null when there is no activity. Otherwise it builds an HTML block with the maker and
     * model, the SDK level and the display metrics. Logging is switched off while it runs and
     * restored in the finally block.
     */
    public final String getDeviceInfo() {
        String deviceModel = null;
        if (!hasActivity()) {
            return null;
        }
        // If an exception is caught below, deviceModel stays null and the returned string ends
        // with the text null.
        boolean prevEnabled = isEnabled();
        setEnabled(false);
        try {
            String device = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            DisplayMetrics metrics = new DisplayMetrics();
            if (owner == null) {
                final String msg = "Не передана активность.";
                throw new IllegalArgumentException(msg);
            }
            WindowManager wm = getActivity().getWindowManager();
            String screenDim =
                    activity.getString(R.string.text_unknown_display);
            if (wm != null) {
                wm.getDefaultDisplay().getMetrics(metrics);
                screenDim =
                        metrics.toString() + ". "
                                + "<BR //>"
                                + activity.getString(R.string.text_screen_class)
                                + ":" + activity.getResources().getString(R.string.dimention_id);
            }

            String androidVer = String.valueOf(android.os.Build.VERSION.SDK_INT);
            // Avoids repeating the maker. For example, maker "Maker" with model "Maker 7" gives
            // "Maker 7", while model "7" gives "Maker 7".
            deviceModel = model.startsWith(device) ? model : device + " " + model;
            deviceModel = deviceModel + "<BR //><BR //>"
                    + activity.getString(R.string.text_android)
                    + ": " + androidVer + "<BR //><BR //>"
                    + activity.getString(R.string.text_display)
                    + ": " + screenDim
            ;
        }
        catch (OutOfMemoryError e) {
            throw e;
        }
        catch (Exception e) {
            logError(this, "Ошибка получения модели устройства: " + e);
        }
        finally {
            setEnabled(prevEnabled);
        }
        // Prefixes the localized "device model" label and a break, so the result can be appended
        // directly to an HTML log entry.
        return "<BR //>" + getApplication().getString(R.string.text_device_model) + ": " + deviceModel;
    }

    /**
     * Tries the data directory from ApplicationInfo first. Any Throwable there, including a
     * missing or unreadable directory, switches to a path built from the system data directory and
     * the package name.
     */
    public final AccessibleFile getLogDirectory() throws AppException, IOException {
        // This call is outside the try, so a missing application ends the method with
        // NullPointerException instead of trying the second path.
        getApplication();
        AccessibleFile dir;
        try {
            String dataDir = getApplication().getApplicationContext().getApplicationInfo().dataDir;
            if (dataDir == null) {
                throw new AppException("Не удалось получить путь к директории приложения из контекста приложения.");
            }
            // The directory must exist and be readable. Otherwise an ArchiveException sends
            // control to the second path.
            dir = new AccessibleFile(owner, dataDir);
            if (!dir.exists()) {
                throw new ArchiveException("Полученная директория приложения не существует.");
            }
            if (!dir.canRead()) {
                throw new ArchiveException("Полученная директория приложения не доступна для чтения.");
            }
        }
        catch (Throwable e) {
            // Запасной путь: /data/data/<имя пакета>
            String msg = MessageFormatter.format(
                    "Не возможно получить дескриптор директории прилжения: \n", e);
            String absolutePath;
            try {
                // A null path or any exception here becomes an AppException, so the second path
                // stops at the first step it cannot complete.
                absolutePath = Environment.getDataDirectory().getAbsolutePath();
                if (absolutePath == null) {
                    throw new ArchiveException("Невозможно получить путь к директории приложеня.");
                }
            }
            catch (OutOfMemoryError e2) {
                throw e2;
            }
            catch (Exception e2) {
                throw new AppException(MessageFormatter.format("Сбой получения дескриптора системной папки /data : ", e2));
            }
            String packageName;
            try {
                packageName = application.getPackageName();
                if (packageName == null) {
                    throw new AppException("Не удалось прочитать имя пакета приложения.");
                }
            }
            catch (OutOfMemoryError e2) {
                throw e2;
            }
            catch (Exception e2) {
                throw new AppException(MessageFormatter.format("Сбой получения имени пакета: ", e2));
            }
            // If this directory is also missing or unreadable, the AppRuntimeException thrown
            // below carries the message about the first failure, not about this one.
            dir = new AccessibleFile(owner, absolutePath + "/data/" + packageName);
            if (!dir.exists() || !dir.canRead()) {
                throw new AppRuntimeException(owner, msg);
            }
        }
        return dir;
    }

    /**
     * Uses logDebug, so nothing appears while logging is disabled. Any Throwable, for example a
     * missing string resource, falls back to a banner without the app name and version.
     */
    public final void logWelcome() {
        try {
            if (hasActivity()) {
                final String name = getActivity().getResources().getString(R.string.app_name);
                owner.logDebug(
                        this,
                        "<HR /><CENTER>Welcome to the application:  "
                                + name
                                + " (version: " + owner.getAppVersion() + ")</CENTER><HR />"
                );
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
            owner.logDebug(this, "<HR /><CENTER>Welcome</CENTER><HR />");
        }
    }

    /**
     * Synchronized, so entries from different threads are appended one whole line at a time.
     */
    public final synchronized void appendToFile( final String text ) throws IOException, ArchiveException {
        if( !fileLogEnabled ) {
            // This does nothing when fileLogEnabled is false, which matches the guard in logMessage.
            return;
        }
        // This throws only when both paths are null. When logFile is set, the checks below use it
        // directly.
        if(logDirectory == null && logFile == null) {
            throw new IOException("Не заданы пути сохранения файла лога.");
        }
        // If the file is locked, one attempt is made to make it writable. If that fails, the error
        // is only logged and the write below is still tried. Errors logged during the check reach
        // the system log only, so they do not come back into this method.
        fileLogEnabled = false;
        try {
            if(!logFile.canReadWrite()) {
                owner.logError(this, "Обнаружено, что директория лога заблокирована. Пытаюсь открыть.");
                try {
                    if( !logFile.makeWritable(rooted) ) {
                        throw new AppException("Не удалось открыть файл лога на запись.");
                    }
                }
                catch (OutOfMemoryError e) {
                    throw e;
                }
                catch (Exception e) {
                    logDebug(this, "Нет возможности открыть доступ на запись к файлу лога: " + e);
                }
            }
        }
        finally {
            fileLogEnabled = true;
        }
        // The true flag opens the file in append mode, so each entry is added to the end and
        // earlier entries are kept.
        FileOutputStream out = new FileOutputStream(logFile.getPath(false), true);
        try {
            // writeLine also closes the stream. The close in the finally block still runs if
            // writeLine throws before reaching its own close.
            writeLine(out, text);
        }
        finally {
            out.close();
        }
    }

    /**
     * Does nothing while enabled is false. Entries go only to the system log at debug level, never
     * to debug.log.
     */
    public final void logColored(Object source, String message, String color) {
        synchronized(this) {
            if (!enabled) {
                return;
            }
            String localTag = tag;
            // A null source is replaced by a plain Object, so the entry shows "Object" as its
            // source instead of failing.
            if (source == null)
                source = new Object();

            String text = message;
            if (color == null) {
                color = textColor;
            }

            boolean bold = false;
            // A colour such as "boldred" becomes "red" and the whole entry is wrapped in bold
            // tags.
            if (color.startsWith("bold")) {
                bold = true;
                color = color.replace("bold", "");
            }

            // Empty or whitespace-only text is treated like null and replaced by the placeholder
            // text below.
            if (text != null && text.trim().equals("")) {
                text = null;
            }
            synchronized(this) {
                if (text == null)
                    text = "<LogD не получил текст сообщения!>";
            }

            // The colour goes into the FONT tag without quotes. The source's simple class name
            // comes first, followed by a break and then the text.
            String logText =
                    "<FONT color=" + color + ">"
                            + "(" + source.getClass().getSimpleName() + "): "
                            + "<BR //>"
                            + text
                            + "</FONT>"
                            + "<BR //><BR //>";

            if (bold)
                logText = "<B>" + logText + "</B>";

            Log.d(localTag, logText);
        }
    }

    /**
     * Opens the log before adding anything to it, so a missing file fails early. It then writes
     * device, memory and permission entries through logError, reads the whole file and passes the
     * text to sendEmail. When closeActivity is set and an activity exists, the activity is
     * finished on every exit path.
     */
    public final void sendLogByEmail(final boolean closeActivity) throws AppException, ArchiveException {
        InputStream logStream = null;
        try {
            // A null logFile, which happens when the constructor returned early, is reported as a
            // missing path.
            String logPath = logFile != null ? logFile.getPath(false) : null;
            if (logPath == null) {
                throw new AppException("Не удалось получить путь к файлу лога.");
            }
            try {
                // A missing file becomes an ArchiveException, which the outer catch replaces with
                // a message about a failed send.
                logStream = new FileInputStream(logPath);
            }
            catch (FileNotFoundException e) {
                throw new ArchiveException("Файл лога не найден");
            }

            InputStreamReader reader = null;
            try {
                reader = new InputStreamReader(logStream, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                throw new AppException("Не поддерживаемая кодировка потока ввода: UTF-8");
            }

            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(reader);
            } catch (Exception e) {
                throw new ArchiveException("Ошибка открытия буферизированого считывателя: " + e);
            }
            try {
                // A null result, meaning there is no activity, and any other failure both end in
                // AppException. Nothing has been read or sent at that point.
                String deviceInfo = getDeviceInfo();
                if (deviceInfo == null) {
                    throw new AppException("Неудача.");
                }
                logError(this, deviceInfo);
            }
            catch(Exception e) {
                throw new AppException("Ошибка считывания названия модели устройства: " + e);
            }
            // Both calls write through logError, so their entries go to the system log and, when
            // file logging is on, to debug.log before the read loop starts.
            logMemoryInfo();
            logPermissions();

            String line = "";
            StringBuilder text = new StringBuilder("");
            try {
                // Each line is prefixed with a newline, so the collected text starts with an empty
                // line and keeps the file's line structure.
                while ( (line = bufferedReader.readLine()) != null) {
                    text.append('\n').append(line);
                }
                bufferedReader.close();
                // A closing English instruction is appended to the body before it is formatted and
                // sent.
                text.append("\nPlease, send the message by mail by pressing icon \"Send message >\"");

                sendEmail( TimeFormatter.format(text.toString()) );
            }
            catch (Exception e) {
                // Read and send failures are only logged. The method then returns normally and the
                // finally block still runs.
                logError(this, "Ошибка считывания файла лога и отсылки его по электронной почте: " + e);
            }
        }
        catch (ArchiveException e) {
            // The original ArchiveException's text is replaced by this fixed message. AppException
            // below keeps the original's text inside its own.
            throw new ArchiveException("Ошибка ввода вывода при попытке отослать лог по email.");
        }
        catch (AppException e) {
            throw new AppException("Ошибка отсылки лога по email: " + e);
        }
        finally {
            // Closing the underlying stream releases the file even when reading failed partway.
            // Close errors are only logged.
            if (logStream != null) {
                try {
                    logStream.close();
                } catch (IOException e) {
                    if (owner != null) {
                        owner.logError(this, "Ошибка закрытия потока чтения файла лога: " + e);
                    }
                }
            }
            // The alert is posted to the UI thread and finish is called right after, without
            // waiting for the alert.
            if ( closeActivity && hasActivity() ) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AlertWindow alertWindow = new AlertWindow(owner);
                            alertWindow
                                    .createAlert(
                                            "Критическая ошибка",
                                            "Приложение будет закрыто.")
                                    .show()
                            ;
                        } catch (OutOfMemoryError e) {
                            if (owner != null) {
                                owner.handleOutOfMemory(e);
                                return;
                            }
                            throw e;
                        } catch (Exception e) {
                            final String msg = MessageFormatter
                                    .format("Ошибка создания предупреждения о необходимости "
                                                    + "закрыть окно "
                                                    + "после отсылки отчета об ошибке: "
                                            , e);
                            if (owner != null) {
                                owner.logError(this, msg);
                            }
                        }
                    }
                });
                // Called after the alert task is posted. It runs even when the alert could not be
                // created.
                activity.finish();
            }
        }
    }

    /**
     * Collects VM heap and device RAM figures in megabytes and writes them through logError, so
     * they reach debug.log as well. Any Exception is wrapped in AppException, while an
     * OutOfMemoryError passes through unchanged.
     */
    public final void logMemoryInfo() throws AppException {
        try {
            final Runtime runtime = Runtime.getRuntime();
            // Dividing by 1048576, which is 1024 × 1024, turns bytes into megabytes. For example,
            // 50331648 bytes gives 48.0.
            final float freeHeapMem = runtime.freeMemory() / 1048576f;
            final float totalHeapMem = runtime.totalMemory() / 1048576f;
            final float maxHeapMb = runtime.maxMemory() / 1048576f;
            final ActivityManager activityManager = (ActivityManager)(application
                    .getBaseContext().getSystemService(Context.ACTIVITY_SERVICE));
            final int memoryClassMb = activityManager.getMemoryClass();
            final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

            activityManager.getMemoryInfo(memoryInfo);
            final float availMemMb = memoryInfo.availMem / 1048576f;
            final float totalMemMb = memoryInfo.totalMem / 1048576f;

            String msg = "";
            msg += "<BR //><B>JAVA</B>";
            // Heap in use is total minus free. For example, a 64 MB total with 16 MB free shows
            // 48.0 Mb.
            msg += "<BR //>Используется в heap VM: <BR //>" + roundMb(totalHeapMem - freeHeapMem) + " Mb";
            msg += "<BR //>Максимально в heap VM: <BR //>"	 + roundMb(maxHeapMb) + " Mb";
            msg += "<BR //>Класс ОЗУ: <BR //>"     	       		 + memoryClassMb  + " Mb";
            msg += "<BR //>";
            msg += "<BR //><B>ОЗУ устройства</B>";
            msg += "<BR //>Всего ОЗУ: <BR //>"		 		 + roundMb(totalMemMb) + " Mb";
            msg += "<BR //>Используется ОЗУ: <BR //>"		 + roundMb(totalMemMb - availMemMb) + " Mb";
            msg += "<BR //>Свободно ОЗУ: <BR //>"       + roundMb(availMemMb) + " Mb";
            msg += "<BR //>";

            // Sent through logError and not logDebug, so the figures are written to the file even
            // while debug output is switched off.
            logError(this, msg);
        }
        catch(OutOfMemoryError e) {
            throw e;
        }
        catch (Exception e) {
            throw new AppException(MessageFormatter.format("Не удалось получить данные о свободной памяти и записать их в лог: ", e));
        }
    }

    /**
     * Logs whether external-storage read and write and internet permissions are granted, each
     * shown as true or false. Like getSharedPrefs, it switches debug output off for its own trace
     * and restores it in the finally block.
     */
    public final void logPermissions() {
        if (owner == null) {
            throw new AppRuntimeException(owner,
                    "Невозможно использовать объект ЛОГИРОВАНИЕ в функции say_log_permissions");
        }
        boolean prevEnabled = owner.isEnabled();
        owner.setEnabled(false);
        owner.logDebug(this, "Запущена функция say_log_permissions");
        try {
            // A result other than PERMISSION_DENIED counts as granted, so true means the
            // permission is held.
            boolean canWrite = ContextCompat.checkSelfPermission(application.getBaseContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED;
            logError(this, "Получены следующие разрешения\nЧтение дисков: "
                    + (ContextCompat.checkSelfPermission(application.getBaseContext(),
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED)
                    + "\nЗапись дисков: " + canWrite
                    + "\nДоступ в интернет: "
                    + (ContextCompat.checkSelfPermission(application.getBaseContext(),
                            Manifest.permission.INTERNET) != PackageManager.PERMISSION_DENIED)
                    + "\n");
        }
        catch (OutOfMemoryError e) {
            owner.handleOutOfMemory(e);
        }
        finally {
            if (owner != null) {
                owner.setEnabled(prevEnabled);
            }
        }
    }

    /**
     * The trace line is dropped while enabled is false. The flag is put back in the finally block,
     * even when the send fails.
     */
    public final void sendEmail(String body) throws AppException {
        boolean prevEnabled = owner.isEnabled();
        owner.setEnabled(false);
        owner.logDebug(this, "Запущена функция send_email");
        try {
            // Subject and body are passed through Uri.encode, so line breaks, ampersands and HTML
            // characters in the log text survive in the mailto query.
            Uri uri = Uri.parse("mailto:feedback@mail.example?subject="
                    + Uri.encode("The application's Error message letter") + "&body=" + Uri.encode(body));
            // ACTION_SENDTO with a mailto URI lets mail apps handle the intent. Starting it needs
            // an activity, so getActivity throws AppException when there is none.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(uri);
            getActivity().startActivity(intent);
        }
        catch (OutOfMemoryError e) {
            owner.handleOutOfMemory(e);
        }
        catch (Exception e) {
            throw new AppException("Ошибка процедуры отсылки сообщения по электронной почте: " + e);
        }
        finally {
            owner.setEnabled(prevEnabled);
        }
    }

    /**
     * Always uses display mode 1, without emphasis and with the short duration.
     */
    public final void toast(String text) {
        showToast(text, 1, false, true);
    }

    /**
     * Without an activity, the text goes to logDebug instead of a toast. With one, a ToastTask is
     * posted to the activity's UI thread.
     */
    public final void showToast(String text, int displayMode, boolean emphasized, boolean shortDuration) {
        try {
            if (!owner.hasActivity()) {
                if (owner != null) {
                    owner.logDebug(this, text);
                }
                return;
            }
            // shortDuration picks Toast.LENGTH_SHORT, otherwise Toast.LENGTH_LONG.
            int duration = shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
            owner.getActivity().runOnUiThread(new ToastTask(this, text, duration, emphasized, displayMode));
        }
        catch (AppException e) {
            if (owner != null) {
                owner.logError(this, "Toast: \n" + e);
            }
        }
    }

    /**
     * Every call ends by throwing AppRuntimeException with the error's text, after logging it and
     * trying to show the localized low-memory toast. Callers that call it inside a catch block
     * therefore leave through that exception.
     */
    public final synchronized void handleOutOfMemory(Throwable e) {
        if (owner != null) {
            owner.logError(this, e.toString());
        }
        if (owner != null) {
            try {
                // The message comes from the application, not the activity, so it can be read even
                // when there is no activity. A failure to show it is only logged.
                String message = application.getString(R.string.error_no_RAM);
                if (owner != null) {
                    owner.toast(message);
                }
            }
            catch (Exception e2) {
                if (owner != null) {
                    owner.logError(this, "Ошибка открытия диалога НЕХВАТКА ПАМЯТИ: " + e2);
                }
            }
        }
        // Reached after the logging and toast attempts whether or not they worked, so this method
        // never returns normally.
        throw new AppRuntimeException(owner, e.toString());
    }

    /**
     * Deletes the existing log, creates an empty one and checks that it exists, all while debug
     * output is switched off. prevEnabled starts as false but is applied only when owner is not
     * null.
     */
    public final synchronized void clearLog() throws AppException {
        boolean prevEnabled = false;
        if (owner != null) {
            prevEnabled = owner.isEnabled();
            owner.setEnabled(false);
            owner.logDebug(this, "Запущена функция clear_log для файла "
                    + (logFile == null ? "<Не существует>" : logFile.getPath(true)));
        }
        try {
            try {
                // A file that does not exist is not treated as an error. Only a failed delete of
                // an existing file is.
                if (logFile.exists() && !logFile.delete()) {
                    throw new AppException("Неудача удаления.");
                }
            }
            catch (OutOfMemoryError e) {
                if (owner != null) {
                    owner.handleOutOfMemory(e);
                }
                throw e;
            }
            catch (Exception e) {
                throw new AppException("Ошибка удаления существующего файла лога: " + e);
            }
            try {
                // Called only after the file has been deleted or found absent, which ensureLogFile
                // needs in order to succeed.
                ensureLogFile();
            }
            catch (OutOfMemoryError e) {
                if (owner != null) {
                    owner.handleOutOfMemory(e);
                }
                throw e;
            }
            catch (Exception e) {
                throw new AppException("Ошибка создания нового файла лога: " + e);
            }
            // An IOException here is caught by the outer catch below, like the inner
            // AppExceptions.
            if (!logFile.exists()) {
                throw new IOException("Не удалось создать лог файл после очистки");
            }
        }
        catch (OutOfMemoryError e) {
            if (owner != null) {
                owner.handleOutOfMemory(e);
            }
            throw e;
        }
        catch (Exception e) {
            // Inner AppExceptions are wrapped again here, so the final message holds both the
            // general text and the step that failed.
            throw new AppException("Ошибка очистки файла лога: " + e);
        }
        finally {
            if (owner != null) {
                owner.setEnabled(prevEnabled);
            }
        }
    }

    /**
     * Throws AppException when the clipboard service is not available, instead of failing with a
     * null reference.
     */
    public final void copyToClipboard(String text) throws AppException {
        ClipboardManager clipboard = (ClipboardManager) getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            throw new AppException("Не удалось получить доступ к системой службе буфера обмена.");
        }
        // The text is stored as a plain-text clip labelled "clip_text", which replaces the current
        // primary clip.
        clipboard.setPrimaryClip(ClipData.newPlainText("clip_text", text));
    }
}
