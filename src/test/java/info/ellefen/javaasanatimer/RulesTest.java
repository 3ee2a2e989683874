/*
 * Checks, away from the UI, the validation and equality that TimerData and AsanaSet provide.
 * rejected expects the TimerData constructor to throw AppException, and fails the test with the
 * arguments if it does not. The other cases check that clone gives an equal copy and that equals
 * takes into account each field varied here.
 */
package info.ellefen.javaasanatimer;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.error.AppException;
import app.timer.data.AsanaSet;
import app.timer.data.TimerData;

/** The rules the timer and set screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static void rejected(int id, String name, long time) {
        try {
            new TimerData(id, name, time, 1, 0, false);
            // fail throws AssertionError, which is not an AppException, so the catch below does
            // not swallow it.
            fail("accepted " + id + " " + name + " " + time);
        } catch (AppException expected) { }
    }

    @Test
    public void timerDataRejectsAndCompares() throws Exception {
        // A negative id and a zero time are each refused.
        rejected(-1, "Tree", 1000);
        rejected(0, "Tree", 0);
        assertEquals(1, new TimerData(0, "Tree", 1000L, 0, 0, false).repeatCount);   // repeats below 1 become 1
        TimerData t = new TimerData(0, "Tree", 1000L, 2, 3, false);
        assertEquals(t, t.clone());
        // Swapping 2 and 3 breaks equality, so each int is compared in its own position.
        assertNotEquals(t, new TimerData(0, "Tree", 1000L, 3, 2, false));         // mode and repeats swapped
        assertNotEquals(t, new TimerData(0, "Tree", 1000L, 2, 3, true));
        assertNotEquals(t, new TimerData(0, "Palm", 1000L, 2, 3, false));
    }

    @Test
    public void asanaSetComparesNameAndElements() throws Exception {
        AsanaSet s = new AsanaSet("Morning", 0);
        // Elements are Integers added straight to the list that getElements returns.
        s.getElements().addAll(Arrays.asList(1, 2));
        AsanaSet copy = (AsanaSet) s.clone();
        assertEquals(s, copy);
        copy.getElements().remove(0);
        assertNotEquals(s, copy);
        assertEquals(Arrays.asList(1, 2), s.getElements());   // the clone has its own elements
        assertNotEquals(new AsanaSet("Morning", 0), new AsanaSet("Morning", 1));   // two sets alike but for the id
    }
}
