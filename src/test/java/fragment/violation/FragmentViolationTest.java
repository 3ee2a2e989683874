/*
 * Checks the messages of two fragment strict-mode violations, and that FragmentTaskRunnable passes
 * a violation to a policy's penalty listener. The messages embed the toString of the fragment and
 * the container, so the expected strings are built from the same objects rather than written out.
 */
package fragment.violation;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.strictmode.FragmentStrictMode;
import androidx.fragment.app.strictmode.Violation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FragmentViolationTest {
    @Test
    public void messagesAndTheStrictModeListener() {
        Fragment fragment = new Fragment();
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        FragmentReuseViolation reuse = new FragmentReuseViolation(fragment, "old-id");
        assertEquals("Attempting to reuse fragment " + fragment + " with previous ID old-id", reuse.getMessage());
        // The int argument chooses the text: 1 gives the not-a-FragmentContainerView message and 2
        // the <fragment> tag message, where a null container prints as null.
        assertEquals("Attempting to add fragment " + fragment + " to container " + container
                + " which is not a FragmentContainerView", new FragmentContainerViolation(fragment, container, 1).getMessage());
        assertEquals("Attempting to use <fragment> tag to add fragment " + fragment + " to container null",
                new FragmentContainerViolation(fragment, null, 2).getMessage());

        List<Violation> heard = new ArrayList<>();
        // heard::add collects each violation the policy reports to its listener.
        FragmentStrictMode.Policy policy = new FragmentStrictMode.Policy.Builder().penaltyListener(heard::add).build();
        new FragmentTaskRunnable(0, policy, reuse).run();
        // After one run, the listener has received exactly this violation, once.
        assertEquals(List.of(reuse), heard);
    }
}
