/*
 * Drives the timer screens through AppDriver, starting with no stored data. It covers the bottom
 * menu switching screens, adding asanas and pauses, the editor's rolls, repeat field and slider,
 * the save-or-discard question on leaving, recreation of the editor, and deletion. addTimer opens
 * a new editor from the toolbar and types a name, leaving saving to the caller. The checks read
 * the rows shown, the current fragment, the toolbar title and a.timers, and call a.loadData where
 * a change must also be in storage.
 */
package info.ellefen.javaasanatimer;

import static org.junit.Assert.*;

import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.timer.data.TimerData;
import info.ellefen.javaasanatimer.ui.asanas.FragmentListOfAsanas;
import info.ellefen.javaasanatimer.ui.edit.FragmentEdit;
import info.ellefen.javaasanatimer.ui.sets.FragmentSets;

/** Screen switching, timer list, add, edit, leave with changes, delete. */
@RunWith(RobolectricTestRunner.class)
public class TimersTest extends AppDriver {
    @Before
    public void setUp() { start(); }

    FragmentEdit addTimer(String name) {
        menu(R.id.menuitem_add_timer);
        FragmentEdit e = (FragmentEdit) a.callback;
        e.asanaNameInput.setText(name);
        return e;
    }

    @Test
    public void bottomMenuSwitchesScreensTitleAndMenu() {
        bottom(R.id.asanas_screen);
        assertTrue(a.callback instanceof FragmentListOfAsanas);
        assertEquals(a.getString(R.string.title_asanas), title());
        assertNotNull(((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.menuitem_add_timer));
        bottom(R.id.pauses_screen);
        assertEquals(a.getString(R.string.title_pauses), title());
        // The pauses screen leaves TOKEN_TIMER_IS_PAUSE true in a.tokens.
        assertTrue(a.tokens.getBoolean("TOKEN_TIMER_IS_PAUSE"));
        menu(R.id.menuitem_add_timer);
        assertTrue(a.callback instanceof FragmentEdit);
        back();                       // a new pause: the question, discarded
        answer(false);
        // After the discard, back returns to the pauses screen it came from.
        assertEquals(a.getString(R.string.title_pauses), title());
        bottom(R.id.sets_screen);
        assertTrue(a.callback instanceof FragmentSets);
        assertEquals(a.getString(R.string.title_sets), title());
    }

    @Test
    public void addTimersAndPauseShowInTheirLists() throws Exception {
        bottom(R.id.asanas_screen);
        addTimer("Tree").saveButton.performClick();
        back();
        addTimer("Cobra");
        // The toolbar save item stores Cobra just as the save button stored Tree.
        menu(R.id.menuitem_save_changes);
        back();
        assertEquals(Arrays.asList("1 Tree", "2 Cobra"), rows(R.id.list_of_timers));
        bottom(R.id.pauses_screen);
        menu(R.id.menuitem_add_timer);
        FragmentEdit e = (FragmentEdit) a.callback;
        fling(e.secondsValue, -300);  // three steps up: 00:01:03
        e.saveButton.performClick();
        // Index 2, because Tree and Cobra come first in the same timers list that holds asanas and
        // pauses together.
        assertEquals("00:01:03", a.timers.get(2).name);   // a pause is named by its duration
        back();
        assertEquals(Arrays.asList("1 00:01:03"), rows(R.id.list_of_timers));
        bottom(R.id.asanas_screen);
        // The pause stays off the asana list, which still shows two rows.
        assertEquals(2, rows(R.id.list_of_timers).size());
    }

    @Test
    public void leavingAskedSaveOrDiscard() {
        bottom(R.id.asanas_screen);
        addTimer("Tree");
        controller.recreate();        // a new item survives a recreation
        a = controller.get();
        idle();
        // The unsaved name typed before recreation is back in the new editor.
        assertEquals("Tree", ((FragmentEdit) a.callback).asanaNameInput.getText().toString());
        back();
        answer(false);                // cancel of a new item discards it, in the file too
        assertTrue(a.callback instanceof FragmentListOfAsanas);
        a.loadData();
        assertTrue(a.timers.isEmpty());
        addTimer("Tree");
        bottom(R.id.sets_screen);     // also from the bottom menu: save, then go on
        answer(true);
        assertTrue(a.callback instanceof FragmentSets);
        assertEquals("Tree", a.timers.get(0).name);
        bottom(R.id.asanas_screen);
        tap(R.id.list_of_timers, 0);
        // Resetting first means a dialog left from earlier cannot fail the null check below.
        ShadowAlertDialog.reset();
        back();                       // nothing changed: no question
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Opening Tree again, renaming it to Palm and then discarding keeps Tree.
        tap(R.id.list_of_timers, 0);
        ((FragmentEdit) a.callback).asanaNameInput.setText("Palm");
        back();
        answer(false);                // discard keeps the old timer
        assertEquals(Arrays.asList("1 Tree"), rows(R.id.list_of_timers));
    }

    @Test
    public void editByRowTapAndContextMenu() throws Exception {
        given(new TimerData(0, "Tree", 60000L, 1, 0, false), new TimerData(1, "Cobra", 60000L, 1, 0, false));
        bottom(R.id.asanas_screen);
        tap(R.id.list_of_timers, 1);
        FragmentEdit e = (FragmentEdit) a.callback;
        assertEquals("Cobra", e.asanaNameInput.getText().toString());
        fling(e.hourValue, -100);     // one step up
        fling(e.minutesValue, 300);   // three steps down, stops at 0
        // The hour went from 00 to 01, and the roll shows its neighbours 00 and 02.
        assertEquals("01", e.hourValue.getText().toString());
        assertEquals("00", e.hourPrev.getText().toString());
        assertEquals("02", e.hourNext.getText().toString());
        e.repeatValue.setText("3");
        // Typing 3 repeats sets the slider to 2: progress is the count minus 1.
        assertEquals(2, e.repeatSlider.getProgress());
        e.metronomInput.setText("2");
        menu(R.id.menuitem_save_changes);
        // The original minute went to 0 and the hour to 1, so the time is 3600000 ms, with 3
        // repeats and the 2 typed into metronomInput.
        assertEquals(new TimerData(1, "Cobra", 3600000L, 3, 2, false), a.timers.get(1));
        back();
        contextItem(R.id.list_of_timers, 0, 0);   // Edit (111)
        e = (FragmentEdit) a.callback;
        assertEquals("Tree", e.asanaNameInput.getText().toString());
        SeekBar slider = e.repeatSlider;
        slider.setProgress(4);        // the slider sets the repeats
        // Progress 4 shows as 5, the same minus-1 mapping the other way round.
        assertEquals("5", e.repeatValue.getText().toString());
        e.repeatValue.setText("");    // an empty repeat field keeps the repeats
        e.saveButton.performClick();
        // The empty field was ignored, so the slider's count of 5 was saved.
        assertEquals(5, a.timers.get(0).repeatCount);
        // After the save, the empty field is filled again with the kept count.
        assertEquals("5", e.repeatValue.getText().toString());
        e.repeatValue.setText("15");  // past the slider's end: the slider's range grows, the count stays
        assertEquals("15", e.repeatValue.getText().toString());
        // 15 maps to progress 14 by the same minus-1 rule.
        assertEquals(14, e.repeatSlider.getProgress());
    }

    @Test
    public void zeroTimeBecomesFiveSeconds() throws Exception {
        bottom(R.id.asanas_screen);
        FragmentEdit e = addTimer("");            // an empty name gets the default name
        // One step down on the minutes leaves the new timer at zero time.
        fling(e.minutesValue, 100);
        e.saveButton.performClick();
        assertTrue(ShadowToast.showedToast(a.getString(R.string.timer_cannot_be_0)));
        // The zero time is replaced by 5000 ms, which the seconds roll then shows as 05.
        assertEquals(5000L, (long) a.timers.get(0).time);
        assertEquals("05", e.secondsValue.getText().toString());
        assertEquals(a.getString(R.string.new_name), a.timers.get(0).name);
    }

    @Test
    public void editorSurvivesRecreation() throws Exception {
        given(new TimerData(0, "Tree", 60000L, 1, 0, false));
        bottom(R.id.asanas_screen);
        tap(R.id.list_of_timers, 0);
        FragmentEdit e = (FragmentEdit) a.callback;
        e.asanaNameInput.setText("Palm");
        // One step up on the seconds turns 00:01:00 into 00:01:01.
        fling(e.secondsValue, -100);
        controller.recreate();
        a = controller.get();
        idle();
        e = (FragmentEdit) a.callback;
        assertEquals("Palm", e.asanaNameInput.getText().toString());
        // Both the typed name and the roll's value survive recreation.
        assertEquals("01", e.secondsValue.getText().toString());
        e.asanaNameInput.setText("Lotus");
        controller.pause().resume();  // leaving the app and coming back keeps the later edit
        idle();
        assertEquals("Lotus", e.asanaNameInput.getText().toString());
        back();
        answer(true);
        // 61000 ms is the original minute plus the one second from the fling, saved with the later
        // name, Lotus.
        assertEquals(new TimerData(0, "Lotus", 61000L, 1, 0, false), a.timers.get(0));
    }

    @Test
    public void deleteByContextMenu() throws Exception {
        // Three timers, the third a pause, so the asana list starts with two rows.
        given(new TimerData(0, "Tree", 60000L, 1, 0, false), new TimerData(1, "Cobra", 60000L, 1, 0, false),
                new TimerData(2, "00:01:00", 60000L, 1, 0, true));
        bottom(R.id.asanas_screen);
        contextItem(R.id.list_of_timers, 0, 1);   // Delete (102)
        assertEquals(Arrays.asList("1 Cobra"), rows(R.id.list_of_timers));
        a.loadData();                              // it was saved
        // Storage keeps two timers, Cobra and the pause, and Cobra now comes first.
        assertEquals(2, a.timers.size());
        assertEquals("Cobra", a.timers.get(0).name);
    }
}
