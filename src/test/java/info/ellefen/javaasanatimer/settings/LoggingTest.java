package info.ellefen.javaasanatimer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.error.AppRuntimeException;
import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;

/** debug.log in the app's data folder, its rotation, AppRuntimeException and the crash handler. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    Thread.UncaughtExceptionHandler before;
    Throwable passedOn;
    JavaAsanaVoiceTimerMainActivity a;

    @Before
    public void start() {
        // The default handler is process-wide; it is kept so it can be put back after the test.
        before = Thread.getDefaultUncaughtExceptionHandler();
        // This is set before the activity is built, so the handler the app installs has this one
        // to pass the crash on to. Recording the crash here keeps the test run alive.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn = e);
        a = Robolectric.buildActivity(JavaAsanaVoiceTimerMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void restoreHandler() {
        // Later tests in the same JVM must not inherit the recording handler.
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    String log() throws Exception {
        return new String(Files.readAllBytes(logFile().toPath()), StandardCharsets.UTF_8);
    }

    File logFile() {
        return new File(a.logger.logFile.getPath(false));
    }

    @Test
    public void errorsGoToDebugLogInTheDataFolder() throws Exception {
        assertEquals(new File(a.getApplicationInfo().dataDir, "debug.log"), logFile());
        a.logger.logError(a, "IOException: disk full");
        // The message is broken into lines after "IOException:", and the source is the activity's
        // simple class name.
        assertTrue(log(), log().contains("Источник: JavaAsanaVoiceTimerMainActivity\nMessage: IOException:\ndisk full\n"));

        // A log file that fails the write check is created again and holds just the new entry:
        // the check's own errors do not come back into it.
        assertTrue(logFile().delete());
        a.logger.logError(a, "second");
        // Exactly one "Дата: " header, at the very start, means the re-created file holds a single
        // entry.
        assertTrue(log(), log().startsWith("Дата: ") && log().indexOf("Дата: ", 1) < 0);
        assertTrue(log(), log().contains("Message: second"));
    }

    @Test
    public void appRuntimeExceptionLogsToastsAndMailsTheLog() throws Exception {
        // Nothing is thrown here: the constructor alone logs, shows the toast and starts the mail.
        new AppRuntimeException(a.logger, "Boom");
        ShadowLooper.idleMainLooper();
        assertTrue(log().contains("Message: Boom"));
        assertEquals("Критическая ошибка: Boom", ShadowToast.getTextOfLatestToast());
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(Uri.decode(mail.getData().toString()).contains("Message: Boom"));
        assertTrue("the mail is sent on closing", a.isFinishing());
    }

    @Test
    public void crashHandlerLogsThenPassesOn() throws Exception {
        // After the recreate, a new activity sets its handler again; the crash must still be
        // logged only once, as checked below.
        a.recreate();                 // as a language change does
        ShadowLooper.idleMainLooper();
        IllegalStateException crash = new IllegalStateException("no way");
        // The handler is called directly rather than by throwing, so the test thread survives.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertTrue(log(), log().contains("КРИТИЧЕСКИЙ СБОЙ ПРИЛОЖЕНИЯ\njava.lang.IllegalStateException:\nno way"));
        assertEquals("logged once", log().indexOf("КРИТИЧЕСКИЙ"), log().lastIndexOf("КРИТИЧЕСКИЙ"));
        assertTrue(log().contains("--------- Stack trace ---------"));
        // The very same exception object reaches the handler that was in place before.
        assertSame(crash, passedOn);
    }

    @Test
    public void logIsRecreatedPast300000Bytes() throws Exception {
        // 300 writes of 1000 bytes give 300000 bytes, exactly the limit.
        byte[] kb = new byte[1000];
        try (FileOutputStream out = new FileOutputStream(logFile())) {
            for (int i = 0; i < 300; i++) {
                out.write(kb);
            }
        }
        // At exactly 300000 bytes the file is left alone: only a size past the limit triggers
        // rotation.
        a.logger.rotateLogIfNeeded();
        assertEquals("exactly 300000 bytes are kept", 300000, logFile().length());

        // One more byte makes 300001, past the limit.
        Files.write(logFile().toPath(), new byte[1], java.nio.file.StandardOpenOption.APPEND);
        a.logger.rotateLogIfNeeded();
        // The new file holds only the note of its re-creation, well under 1000 bytes.
        assertTrue(logFile().length() < 1000);
        assertTrue(log(), log().contains("Message: Файл лога пересоздан "));
    }

    @Test
    public void memoryReportShowsUsedDeviceMemory() throws Exception {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Total 4096 Mb and 1024 Mb free give 4096 - 1024 = 3072 Mb used; the threshold does not
        // appear in the report.
        info.totalMem = 4096L * 1048576;
        info.availMem = 1024L * 1048576;
        info.threshold = 100L * 1048576;
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        a.logger.logMemoryInfo();
        assertTrue(log(), log().contains("Всего ОЗУ: \n4096.0 Mb\nИспользуется ОЗУ: \n3072.0 Mb\nСвободно ОЗУ: \n1024.0 Mb"));
    }
}
