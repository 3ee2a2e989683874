package info.ellefen.javaasanatimer.ui.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.timer.data.AsanaSet;
import app.timer.data.TimerData;
import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.R;
import info.ellefen.javaasanatimer.ui.sets.FragmentSets;

/**
 * The player: a set of an asana "Tree" (1 s, 2 rounds, metronome 1 s) and a pause "Rest"
 * (1 s), played from the set list. Each sound is 100 ms long; the sounds requested are recorded
 * by their raw resource names, in the order the media player is given them.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentTimerTest {
    /**
     * The player's threads add to these lists while the test thread reads them.
     */
    final List<String> sounds = Collections.synchronizedList(new ArrayList<>());
    final List<Long> soundTimes = Collections.synchronizedList(new ArrayList<>());
    JavaAsanaVoiceTimerMainActivity a;

    @Before
    public void start() throws Exception {
        a = Robolectric.buildActivity(JavaAsanaVoiceTimerMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Map<DataSource, String> names = new HashMap<>();
        // Maps each raw resource's android.resource URI to its field name, so sounds are recorded
        // as "bell", "n01" and so on.
        for (Field f : R.raw.class.getFields()) {
            names.put(DataSource.toDataSource("android.resource://" + a.getPackageName() + "/" + f.getInt(null)), f.getName());
        }
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sounds.add(names.get(ds));
            soundTimes.add(android.os.SystemClock.uptimeMillis());
            // Every sound lasts 100 ms, which the timing check below relies on.
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        // Tree: 1000 ms, 2 rounds, metronome 1. Rest: 1000 ms, 1 round, a pause.
        a.timers.add(new TimerData(0, "Tree", 1000L, 2, 1, false));
        a.timers.add(new TimerData(1, "Rest", 1000L, 1, 0, true));
        AsanaSet set = new AsanaSet("Morning", 0);
        set.getElements().addAll(Arrays.asList(0, 1));
        a.sets.add(set);
        a.sendEvent(0);
        ShadowLooper.idleMainLooper();
    }

    /** The set list's first row. */
    View row() {
        RecyclerView list = a.findViewById(R.id.list_sets);
        // A RecyclerView has no child views until it is measured and laid out; a 1000 × 1000 area
        // is enough for the first row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list.getChildAt(0);
    }

    /** Opens the set in the player by a row tap and waits for the first redraw. */
    FragmentTimer openByRowTap() {
        row().performClick();
        ShadowLooper.idleMainLooper();
        FragmentTimer t = (FragmentTimer) a.callback;
        waitFor(() -> "Tree".equals(t.asanaNameText.getText().toString()));
        return t;
    }

    /** Runs the main looper in 50 ms steps, while the player's threads run, until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        // At most 300 steps of 50 ms, about 15 s, before the test fails as timed out.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            // Moves the fake main-looper clock for delayed posts, while the real sleep lets the
            // player's threads run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    SharedPreferences prefs(FragmentTimer t) {
        return t.getPreferences();
    }

    String texts(FragmentTimer t) {
        return t.prevAsanaText.getText() + "|" + t.asanaNameText.getText() + "|" + t.nextAsanaText.getText()
                + "|" + t.timerText.getText() + "|" + t.repeatText.getText();
    }

    @Test
    public void playsTheSetToItsEnd() {
        row().performLongClick();
        // Item 0 of the long-press menu is Start.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Start
        ShadowLooper.idleMainLooper();
        FragmentTimer t = (FragmentTimer) a.callback;
        waitFor(() -> "Tree".equals(t.asanaNameText.getText().toString()));
        assertEquals("|Tree|Rest|00:00:01|2 rounds", texts(t));
        waitFor(() -> a.sphinxRunning);

        t.startButton.performClick();
        // The metronome holds this token while it plays, and recognition stops meanwhile.
        waitFor(() -> a.getTokens().containsKey("TOKEN_RECOGNITION_METRONOM"));
        waitFor(() -> !a.sphinxRunning);
        assertEquals("Round 1/2", t.repeatText.getText().toString());
        // Between the rounds the run waits for Resume.
        waitFor(() -> t.resumeButton.getVisibility() == View.VISIBLE);
        assertEquals("|Tree|Rest|00:00:01|Round 2/2", texts(t));
        // 50 means half, since round 1 of 2 is done.
        assertEquals(50, t.progressCircle.getSecondaryProgress());
        assertEquals(Arrays.asList("new_asana", "round", "n01", "dong2", "bell"), sounds);
        // One after the other: "round" starts when "new asana" has ended, "n01" after "round".
        assertTrue(soundTimes.get(1) - soundTimes.get(0) >= 100 && soundTimes.get(2) - soundTimes.get(1) >= 100);
        waitFor(() -> a.sphinxRunning); // recognition is back after the metronome's round
        // This event takes the place of the Resume tap: the button hides and the second round
        // runs.
        a.sendEvent(112);
        assertEquals(View.GONE, t.resumeButton.getVisibility());

        waitFor(() -> t.startButton.isEnabled());
        assertEquals(Arrays.asList("new_asana", "round", "n01", "dong2", "bell",
                "round", "n02", "dong2", "bell", "pause", "time_is_up"), sounds);
        waitFor(() -> "|Tree|Rest|00:00:01|2 rounds".equals(texts(t)));
        // At the end the stored position is back at the start: first timer, first round, no time
        // played.
        assertEquals(0, prefs(t).getInt("TOKEN_TIMER_INDEX_IN_SET", -1));
        assertEquals(0, prefs(t).getInt("TOKEN_TIMER_CURRENT_REPEAT", -1));
        assertEquals(0, prefs(t).getInt("TOKEN_TIMER_PERIOD", -1));
        assertFalse(a.getTokens().containsKey("TOKEN_RECOGNITION_METRONOM"));
        assertTrue(a.playerTask == null);
    }

    @Test
    public void pauseKeepsThePositionAcrossLeavingTheScreenAndStartGoesOnFromIt() throws Exception {
        // 2 s, so the pause lands partway through the asana.
        a.timers.get(0).time = 2000L;
        FragmentTimer t = openByRowTap();
        t.startButton.performClick();
        waitFor(() -> prefs(t).getInt("TOKEN_TIMER_PERIOD", 0) > 300);
        shadowOf(a).clickMenuItem(R.id.menuitem_pause);
        Thread.sleep(500); // a 200 ms step under way when paused may still store its time
        int kept = prefs(t).getInt("TOKEN_TIMER_PERIOD", 0);
        assertNull(t.playingTask);
        assertTrue(t.startButton.isEnabled());
        // The metronome's hold on recognition ends with the pause.
        waitFor(() -> !a.getTokens().containsKey("TOKEN_RECOGNITION_METRONOM") && a.sphinxRunning);
        // The stored time no longer moves while paused.
        assertEquals(kept, prefs(t).getInt("TOKEN_TIMER_PERIOD", 0));

        a.findViewById(R.id.sets_screen).performClick();
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.timer_screen).performClick();
        ShadowLooper.idleMainLooper();
        FragmentTimer back = (FragmentTimer) a.callback;
        assertEquals(kept, prefs(back).getInt("TOKEN_TIMER_PERIOD", 0));
        assertTrue(prefs(back).getBoolean("TOKEN_IS_RESTORED", false));
        waitFor(() -> "Tree".equals(back.asanaNameText.getText().toString()));

        sounds.clear();
        back.panel.performClick(); // a tap on the panel starts when nothing plays
        waitFor(() -> prefs(back).getInt("TOKEN_TIMER_PERIOD", 0) > kept + 100);
        back.panel.performClick(); // and pauses while playing
        assertNull(back.playingTask);
        int later = prefs(back).getInt("TOKEN_TIMER_PERIOD", 0);
        // Play went on from the kept time, not from zero, and is still inside the 2000 ms asana
        // and in the first round.
        assertTrue(later > kept && later < 2000);
        assertEquals(0, prefs(back).getInt("TOKEN_TIMER_CURRENT_REPEAT", -1));
        assertFalse(sounds.contains("new_asana") || sounds.contains("round")); // no announcement mid-round
    }

    @Test
    public void stopResetsAndBackLeavesTheSet() {
        FragmentTimer t = openByRowTap();
        t.startButton.performClick();
        waitFor(() -> prefs(t).getInt("TOKEN_TIMER_PERIOD", 0) > 300);
        t.stopButton.performClick();
        assertNull(t.playingTask);
        assertTrue(t.startButton.isEnabled());
        assertEquals(0, prefs(t).getInt("TOKEN_TIMER_PERIOD", -1));
        assertEquals(0, prefs(t).getInt("TOKEN_TIMER_CURRENT_REPEAT", -1));
        waitFor(() -> "|Tree|Rest|00:00:01|2 rounds".equals(texts(t)));

        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Going back forgets which set was to be played.
        assertFalse(a.getTokens().containsKey("TOKEN_SET_ID_TO_PLAY"));
        assertTrue(a.callback instanceof FragmentSets);

        // Chosen again in the list, the set starts at once, with no Resume to wait for.
        FragmentTimer again = openByRowTap();
        again.startButton.performClick();
        waitFor(() -> prefs(again).getInt("TOKEN_TIMER_PERIOD", 0) > 300);
        assertEquals(View.GONE, again.resumeButton.getVisibility());
        again.stopButton.performClick();
    }

    @Test
    public void roundNumberSoundIsRoundAndNumberUpToTwentyThenBell() throws Exception {
        FragmentTimer t = openByRowTap();
        // The stored repeat counts from zero, so 19 announces "n20". At 20 and beyond only the
        // bell plays.
        assertEquals(Arrays.asList("round", "n20"), roundSound(t, 19));
        assertEquals(Collections.singletonList("bell"), roundSound(t, 20));
        a.getTokens().putBoolean("TOKEN_SOUND", false);
        // With sound turned off, only the bell plays, even for round 0.
        assertEquals(Collections.singletonList("bell"), roundSound(t, 0));
    }

    /** The sounds playRoundSound requests for a stored repeat, run off the main thread as the round task does. */
    List<String> roundSound(FragmentTimer t, int repeat) throws Exception {
        sounds.clear();
        prefs(t).edit().putInt("TOKEN_TIMER_CURRENT_REPEAT", repeat).commit();
        // waitFor keeps the main looper stepping while this thread waits on its sounds.
        Thread player = new Thread(t::playRoundSound);
        player.start();
        waitFor(() -> !player.isAlive());
        return new ArrayList<>(sounds);
    }
}
