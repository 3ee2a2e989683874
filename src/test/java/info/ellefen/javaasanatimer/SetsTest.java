/*
 * Drives the set screens end to end through AppDriver. setUp starts the activity and stores three
 * timers: two asanas and one pause. Each test then acts only through menus, rows, dialogs and
 * touch, and checks the rows shown, the current fragment, and what a.loadData reads back after
 * saving. givenSets stores sets and then leaves the sets screen and returns, so its list shows
 * them. Rows read as a 1-based position and a title, and set elements hold timer ids.
 */
package info.ellefen.javaasanatimer;

import static org.junit.Assert.*;



import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.dialog.NameInputDialog;
import app.dialog.TwoButtonEditDialog;
import app.timer.data.AsanaSet;
import app.timer.data.TimerData;
import info.ellefen.javaasanatimer.ui.sets.FragmentAsanaSelectToSet;
import info.ellefen.javaasanatimer.ui.sets.FragmentSet;
import info.ellefen.javaasanatimer.ui.sets.FragmentSets;
import info.ellefen.javaasanatimer.ui.timer.FragmentTimer;

/** Set list, add, rename, edit, delete a set; data kept across a restart. */
@RunWith(RobolectricTestRunner.class)
public class SetsTest extends AppDriver {
    @Before
    public void setUp() throws Exception {
        start();
        // The third timer's last flag is true, which places it in the pause list rather than the
        // asana list, as the select screen below shows.
        given(new TimerData(0, "Tree", 60000L, 1, 0, false), new TimerData(1, "Cobra", 60000L, 1, 0, false),
                new TimerData(2, "00:00:30", 30000L, 1, 0, true));
    }

    /** Sets already stored, then the set list shown again. */
    void givenSets(AsanaSet... sets) {
        a.sets.addAll(Arrays.asList(sets));
        a.saveSets();
        // Leaving for the asanas screen and coming back redisplays the set list, now holding the
        // stored sets.
        bottom(R.id.asanas_screen);
        bottom(R.id.sets_screen);
    }

    /**
     * Builds a set with the given name and id that holds the given timer ids in order.
     */
    static AsanaSet set(String name, int id, Integer... elements) {
        AsanaSet s = new AsanaSet(name, id);
        s.getElements().addAll(Arrays.asList(elements));
        return s;
    }

    @Test
    public void setListRowTapPlaysAndContextMenuRenamesAndDeletes() {
        givenSets(set("Morning", 0, 0, 1), set("Evening", 1, 1));
        assertEquals(Arrays.asList("1 Morning", "2 Evening"), rows(R.id.list_sets));
        tap(R.id.list_sets, 1);                    // a row tap plays the set
        assertTrue(a.callback instanceof FragmentTimer);
        // Tapping the second row passes that set's id, 1, to the timer through a.tokens.
        assertEquals(1, a.tokens.getInt("TOKEN_SET_ID_TO_PLAY"));
        bottom(R.id.sets_screen);
        contextItem(R.id.list_sets, 0, 2);         // Edit, then back to the same list: it still redraws
        back();
        contextItem(R.id.list_sets, 0, 1);         // Rename
        TwoButtonEditDialog rename = (TwoButtonEditDialog) ShadowDialog.getLatestDialog();
        // The rename dialog opens with the current name filled in.
        assertEquals("Morning", rename.inputView.getText().toString());
        rename.inputView.setText("Dawn");
        // Cancel keeps the stored name even though the field was edited.
        rename.findViewById(R.id.buttonCancel).performClick();
        idle();
        assertEquals("Morning", a.sets.get(0).name);
        contextItem(R.id.list_sets, 0, 1);
        rename = (TwoButtonEditDialog) ShadowDialog.getLatestDialog();
        rename.inputView.setText("Dawn");
        rename.findViewById(R.id.buttonOK).performClick();
        idle();
        // OK closes the dialog, and the list shows the new name.
        assertFalse(rename.isShowing());
        assertEquals(Arrays.asList("1 Dawn", "2 Evening"), rows(R.id.list_sets));
        contextItem(R.id.list_sets, 1, 3);         // Delete
        assertEquals(Arrays.asList("1 Dawn"), rows(R.id.list_sets));
        contextItem(R.id.list_sets, 0, 0);         // Start
        assertTrue(a.callback instanceof FragmentTimer);
        // Start from the context menu plays the set in row 0, whose id is 0.
        assertEquals(0, a.tokens.getInt("TOKEN_SET_ID_TO_PLAY"));
        // Reloading from storage shows that the rename and the delete were saved, not only shown.
        a.loadData();
        assertEquals(1, a.sets.size());
        assertEquals("Dawn", a.sets.get(0).name);
    }

    @Test
    public void addSetNamesItAndFillsItThroughTheSelectScreen() {
        // Adding a set opens the set editor at once, with a name dialog holding the default new
        // name.
        menu(R.id.menuitem_add_set);
        assertTrue(a.callback instanceof FragmentSet);
        NameInputDialog name = (NameInputDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.new_name), name.inputView.getText().toString());
        name.inputView.setText("Morning");
        name.findViewById(R.id.buttonOK).performClick();
        idle();
        assertEquals("Morning", title());
        menu(R.id.menuitem_add_asana);
        assertTrue(a.callback instanceof FragmentAsanaSelectToSet);
        // The select screen shows the asanas, Tree and Cobra, but not the pause.
        assertEquals(Arrays.asList("1 Tree", "2 Cobra"), rows(R.id.list_of_timers));
        tap(R.id.list_of_timers, 1);
        menu(R.id.menuitem_add_pause);
        // The pause menu item switches the same list to the pauses.
        assertEquals(Arrays.asList("1 00:00:30"), rows(R.id.list_of_timers));
        tap(R.id.list_of_timers, 0);
        assertTrue(a.callback instanceof FragmentSet);
        // Cobra and the pause were added to the set in the order they were tapped.
        assertEquals(Arrays.asList("1 Cobra", "2 00:00:30"), rows(R.id.list_of_set_elements));
        a.findViewById(R.id.button_save_set).performClick();
        idle();
        assertEquals(a.getString(R.string.set_was_saved), ShadowToast.getTextOfLatestToast());
        back();                                     // saved: no question
        assertTrue(a.callback instanceof FragmentSets);
        assertEquals(Arrays.asList("1 Morning"), rows(R.id.list_sets));
        a.loadData();
        // Cobra has id 1 and the pause id 2, so the stored elements are the ids [1, 2], not the
        // rows tapped (1, then 0).
        assertEquals(Arrays.asList(1, 2), a.sets.get(0).getElements());
    }

    @Test
    public void cancelOfNewSetDiscardsIt() {
        // OK on the name dialog, keeping the default name, creates the new set in the editor.
        menu(R.id.menuitem_add_set);
        ((NameInputDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.buttonOK).performClick();
        controller.recreate();                      // a new set survives a recreation
        // recreate builds a new activity, so a must be fetched again before it is used.
        a = controller.get();
        idle();
        menu(R.id.menuitem_add_asana);
        tap(R.id.list_of_timers, 0);
        assertEquals(Arrays.asList("1 Tree"), rows(R.id.list_of_set_elements));
        back();
        // Declining the save question discards the new set, so nothing is stored.
        answer(false);
        assertTrue(a.callback instanceof FragmentSets);
        a.loadData();
        assertTrue(a.sets.isEmpty());
    }

    @Test
    public void editSetReorderRemoveCancelAndEmptySetRemoved() {
        givenSets(set("Morning", 0, 0, 1, 2), set("Evening", 1, 1));
        contextItem(R.id.list_sets, 0, 2);         // Edit
        assertTrue(a.callback instanceof FragmentSet);
        assertEquals(Arrays.asList("1 Tree", "2 Cobra", "3 00:00:30"), rows(R.id.list_of_set_elements));
        // Dragging the first row down by two and a half row heights moves it to the end, and the
        // others move up.
        drag(R.id.list_of_set_elements, 0, 2.5f * row(R.id.list_of_set_elements, 0).getHeight());
        row(R.id.list_of_set_elements, 0).performLongClick();  // holding a row drags it and opens no menu
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(Arrays.asList("1 Cobra", "2 00:00:30", "3 Tree"), rows(R.id.list_of_set_elements));
        contextItem(R.id.list_of_set_elements, 1, 0);   // remove (109)
        assertEquals(Arrays.asList("1 Cobra", "2 Tree"), rows(R.id.list_of_set_elements));
        back();
        answer(false);                              // cancel restores the old set
        // Discarding restores the stored order 0, 1, 2, undoing both the move and the removal.
        assertEquals(Arrays.asList(0, 1, 2), a.getSetById(0).getElements());
        contextItem(R.id.list_sets, 1, 2);
        // Evening's only element is removed, leaving the set empty.
        contextItem(R.id.list_of_set_elements, 0, 0);
        menu(R.id.menuitem_save_changes);          // an empty set is removed
        back();
        answer(true);
        // Saving the empty set removes it from the list, and the reload below shows it is gone
        // from storage too.
        assertEquals(Arrays.asList("1 Morning"), rows(R.id.list_sets));
        a.loadData();
        assertNull(a.getSetById(1));
    }

    @Test
    public void timersSetsAndSettingsSurviveARestart() throws Exception {
        // The set lists its elements as 2, 0, out of timer order, so the restart also checks that
        // the order is kept.
        givenSets(set("Morning", 0, 2, 0));
        a.tokens.putBoolean("TOKEN_SOUND", false);
        // A full pause, stop and destroy before a fresh start, so the checks can only see what was
        // stored.
        controller.pause().stop().destroy();
        start();
        assertEquals(Arrays.asList("1 Morning"), rows(R.id.list_sets));
        assertEquals(new TimerData(2, "00:00:30", 30000L, 1, 0, true), a.getTimer(2));
        assertEquals(Arrays.asList(2, 0), a.getSetById(0).getElements());
        // The read defaults to true, so false can only have come from storage.
        assertFalse(a.tokens.getBoolean("TOKEN_SOUND", true));
    }
}
