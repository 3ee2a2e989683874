/*
 * Starts the main activity once and checks the first screen it shows and the crash handler it
 * leaves installed.
 */
package info.ellefen.javaasanatimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.base.BaseActivity;
import info.ellefen.javaasanatimer.ui.sets.FragmentSets;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsSetsToolbarAndBottomMenu() {
        JavaAsanaVoiceTimerMainActivity a = Robolectric.buildActivity(JavaAsanaVoiceTimerMainActivity.class).setup().get();
        // Idling the main looper runs the work posted during setup before anything is checked.
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = a.findViewById(R.id.tool_bar);
        assertEquals(a.getString(R.string.title_sets), toolbar.getTitle().toString());
        assertTrue(a.callback instanceof FragmentSets);
        BottomNavigationView bottom = a.findViewById(R.id.bottom_menu);
        // The bottom menu holds five items.
        assertEquals(5, bottom.getMenu().size());
        assertNotNull(toolbar.getMenu().findItem(R.id.menuitem_add_set));
        // The handler is read from Thread, the JVM-wide default, not from the activity.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof BaseActivity.CrashReporter);
    }
}
