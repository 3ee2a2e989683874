/*
 * Robolectric tests of the main activity's voice control. Sphinx listens for the keyphrase, then
 * Android's SpeechRecognizer takes the command, then control goes back to Sphinx. Each test builds
 * a fresh activity in start(), after registering a fake recognition service. Tests feed speech
 * through a.recognizer.hear, deliver Android recognizer results or errors through
 * ShadowSpeechRecognizer, and advance the main looper in simulated time. The two @After methods
 * stop a running timer round and reset the shared statics.
 */
package app.asana.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import app.base.BaseActivity;
import app.timer.data.AsanaSet;
import app.timer.data.TimerData;
import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.R;
import info.ellefen.javaasanatimer.ui.timer.FragmentTimer;

@RunWith(RobolectricTestRunner.class)
public class VoiceControlTest {
    /**
     * The activity under test; deviceLanguageAlert replaces it with a second instance built under
     * other qualifiers.
     */
    JavaAsanaVoiceTimerMainActivity a;
    /**
     * Captured when JUnit creates this test instance, which happens once per test, so
     * restoreStatics can put back any default a test changes.
     */
    final Locale locale = Locale.getDefault();

    @Before
    public void start() {
        // Static fields outlive a test, so they are set before the activity is built and may read
        // them.
        BaseActivity.language = BaseActivity.Language.DEFAULT;
        JavaAsanaVoiceTimerMainActivity.keyPhrase = "ok timer";
        // Registering a service with the RecognitionService interface filter lets a query for
        // speech recognition services find one on the Robolectric device.
        ComponentName service = new ComponentName("com.example.speech", "Recognizer");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // setup() drives the activity through create, start and resume; idling then runs what
        // those steps posted.
        a = Robolectric.buildActivity(JavaAsanaVoiceTimerMainActivity.class).setup().get();
        idle(300);
    }

    /** A round still running would wait for its bell on AsyncTask's serial executor, shared by later tests. */
    @After
    public void stopThePlayer() {
        // Only the timer screen can have a round playing, so the stop item is sent just there.
        if (a.callback instanceof FragmentTimer) {
            a.sendEvent(R.id.menuitem_stop);
        }
    }

    @After
    public void restoreStatics() {
        BaseActivity.language = BaseActivity.Language.DEFAULT;
        JavaAsanaVoiceTimerMainActivity.keyPhrase = "ok timer";
        Locale.setDefault(locale);
    }

    /**
     * Runs every main-looper task that falls due within the given simulated milliseconds.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** SphinxStartupTask posts from a background thread. */
    void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each pass sleeps 20 ms of real time, so background posts can arrive, then runs 100 ms of
        // simulated looper time; after 500 passes (about 50 s simulated) the assertion below fails
        // the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    boolean sphinxListens() {
        return a.sphinxRunning;
    }

    /**
     * putStringArrayList needs an ArrayList, not the fixed-size list from Arrays.asList.
     */
    static ArrayList<String> heard(String... phrases) {
        return new ArrayList<>(Arrays.asList(phrases));
    }

    void googleHears(String... phrases) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, heard(phrases));
        // Hands the results to the listener of the most recently created SpeechRecognizer, as if
        // Android's recognizer had returned these phrases.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    @Test
    public void keyphraseThenStartPlaysTheSet() throws Exception {
        // Timers of 6000 ms and 3000 ms form the set, so the first round is long enough for the
        // voice hand-offs below to happen inside it.
        a.getTimers().add(new TimerData(0, "one", 6000L, 1, 0, false));
        a.getTimers().add(new TimerData(1, "two", 3000L, 1, 0, false));
        AsanaSet set = new AsanaSet("morning", 0);
        set.getElements().addAll(Arrays.asList(0, 1));
        a.getSets().add(set);
        a.playSet(0);
        idle(1500);
        FragmentTimer player = (FragmentTimer) a.callback;
        assertTrue(sphinxListens());
        // Cleared so the next assertion sees only text written when the keyphrase is heard.
        a.textView.setText("");

        // The keyphrase is embedded in longer speech; the view must show just the keyphrase, with
        // Google listening and Sphinx stopped.
        a.recognizer.hear("well ok timer");
        assertEquals("ok timer", a.textView.getText().toString());
        assertTrue(a.googleRunning);
        assertFalse(a.sphinxRunning);
        // A start command starts playback (playingTask set, start button disabled) and ends
        // Google's turn.
        googleHears("please start");
        assertNotNull(player.playingTask);
        assertFalse(a.findViewById(R.id.bStart).isEnabled());
        assertFalse(a.googleRunning);
        idleUntil(this::sphinxListens);
        // Android's recognizer times out while the round runs: Sphinx listens again within that round.
        a.recognizer.hear("ok timer");
        assertTrue(a.googleRunning && !a.sphinxRunning);
        // A speech timeout from Android's recognizer hands control back to Sphinx, just as a
        // result does.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        idleUntil(this::sphinxListens);
        // Still on the first timer, so both hand-offs finished within its 6 s round.
        assertEquals(0, player.getIndexInSet());
    }

    @Test
    public void commandMatching() {
        Object screen = a.callback;
        a.recognizer.hear("ok timer");
        googleHears("banana");
        assertSame(screen, a.callback);
        // ArrayList.toString gives "[banana]", so the log must carry the unknown-command text
        // followed by the whole list of heard phrases.
        assertTrue(ShadowLog.getLogsForTag("Crime").stream()
                .anyMatch(log -> log.msg.contains(a.getString(R.string.text_unknown_command) + ": [banana]")));
    }

    @Test
    public void restartRules() throws Exception {
        // Built directly so the test can call its timeout and error callbacks itself.
        SphinxRecognitionListener listener = new SphinxRecognitionListener(a);
        // a timeout ends Sphinx's listening; it starts again 250 ms later and shows the keyphrase
        a.recognizer.stop();
        a.textView.setText("");
        listener.onTimeout();
        // The text is still empty at 200 ms and shown by 300 ms, which brackets the 250 ms restart
        // delay.
        idle(200);
        assertEquals("", a.textView.getText().toString());
        idle(100);
        assertEquals("ok timer", a.textView.getText().toString());
        // an error: 2 s, then the 250 ms start
        a.recognizer.stop();
        a.textView.setText("");
        listener.onError(new Exception("no microphone"));
        // After an error the restart comes at about 2250 ms (2 s plus 250 ms), so 2100 ms is too
        // early and 2300 ms is late enough.
        idle(2100);
        assertEquals("", a.textView.getText().toString());
        idle(200);
        assertEquals("ok timer", a.textView.getText().toString());
        // speech without the keyphrase: red while heard, then back and listening again
        a.recognizer.hear("hello");
        assertEquals(Color.BLACK, a.textView.getCurrentTextColor());
        idle(300);
        assertTrue(sphinxListens());
        // while Google listens Sphinx does not start; a Google error hands back to Sphinx
        a.recognizer.hear("ok timer");
        // While Google is listening a restart request must not start Sphinx.
        a.restartRecognition("bottom menu pressed");
        idle(300);
        assertFalse(a.sphinxRunning);
        // A no-match error from Android's recognizer clears googleRunning, and Sphinx comes back
        // from a background thread.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertFalse(a.googleRunning);
        idleUntil(this::sphinxListens);
        // a stopped Sphinx ignores its timeout
        new RecognizerStopRunnable(a, 2).run();
        listener.onTimeout();
        idle(300);
        assertFalse(a.sphinxRunning);
        // stop all
        a.recognizer.startListening("KWS_SEARCH");
        a.recognizer.hear("ok timer");
        // Even right after the keyphrase has started Google, this stop leaves recognizer null and
        // both flags false.
        new RecognizerStopRunnable(a, 0).run();
        assertNull(a.recognizer);
        assertFalse(a.googleRunning || a.sphinxRunning);
    }

    @Test
    public void settingsSwitchRecognitionOff() throws Exception {
        a.setLanguage(BaseActivity.Language.EN, false);
        a.showScreen(R.id.settings_screen);
        idle(500);
        idleUntil(this::sphinxListens);
        // Unticking recognition stores false under TOKEN_RECOGNITION, stops Sphinx and keeps the
        // keyphrase from starting Google; a later screen change must not restart listening either.
        a.findViewById(R.id.check_recogniton).performClick();
        idle(100);
        assertFalse(a.getTokens().getBoolean("TOKEN_RECOGNITION"));
        assertFalse(a.sphinxRunning);
        a.recognizer.hear("ok timer");
        assertFalse(a.googleRunning);
        a.bottomMenu.setSelectedItemId(R.id.sets_screen);
        idle(500);
        assertFalse(a.sphinxRunning);
    }

    @Test
    public void deviceLanguageAlert() {
        assertNull(ShadowDialog.getLatestDialog());
        a.getTokens().putString("TOKEN_DEVICE_LANGUAGE", "de");
        a.getTokens().putBoolean("TOKEN_LOCALE_DIALOG", false);
        // With "de" stored as the device language, this run shows no dialog.
        a.checkDeviceLanguage();
        idle(100);
        assertNull(ShadowDialog.getLatestDialog());
        a.onPause(); // leaving the app saves the device language of this start
        a.finish();

        // The next activity starts with "fr" qualifiers, so it shows the changed-language alert
        // and stores "fr" as the new device language.
        RuntimeEnvironment.setQualifiers("fr");
        a = Robolectric.buildActivity(JavaAsanaVoiceTimerMainActivity.class).setup().get();
        idle(100);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(a.getString(R.string.you_have_change_device_language),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals("fr", a.getTokens().getString("TOKEN_DEVICE_LANGUAGE"));
    }
}
