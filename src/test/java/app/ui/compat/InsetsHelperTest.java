/*
 * Checks InsetsHelper's static helpers and the visibility bookkeeping of VisibilityImageButton
 * under Robolectric. applyWindowInsets is driven inside a real activity so that attach and detach
 * really happen. CountingView counts requestApplyInsets calls to show when insets are requested.
 * The listener records the padding it is handed, to show that each dispatch gets the view's
 * original padding rather than the previous call's changes. The other tests cover RTL detection,
 * the mapping of integer tint modes to PorterDuff.Mode with a default, and a button that keeps the
 * visibility set from outside apart from internal changes.
 */
package app.ui.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InsetsHelperTest {
    /**
     * Counts each request but still calls the real method, so the insets machinery behaves as
     * usual.
     */
    static class CountingView extends View {
        int requests;

        CountingView(Context context) {
            super(context);
        }

        @Override
        public void requestApplyInsets() {
            requests++;
            super.requestApplyInsets();
        }
    }

    @Test
    public void listenerGetsAFreshPaddingCopyAndInsetsAreRequestedOnAttach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        CountingView view = new CountingView(activity);
        // Padding 1, 2, 3, 4 is the baseline that every listener call must see.
        view.setPadding(1, 2, 3, 4);
        List<Integer> lefts = new ArrayList<>();
        InsetsHelper.applyWindowInsets(view, (v, insets, padding) -> {
            lefts.add(padding.left);
            // Changing the copy must not carry over to the next call: both dispatches below record
            // a left of 1, not 1 and then 11.
            padding.left += 10;
            assertEquals(2, padding.top);
            assertEquals(3, padding.right);
            assertEquals(4, padding.bottom);
            return insets;
        });
        // The view is not attached yet, so registering alone requests nothing.
        assertEquals(0, view.requests);
        root.addView(view);
        assertEquals(1, view.requests);
        root.removeView(view);
        root.addView(view);
        // Detaching and attaching again adds no request, so the request on attach happens once.
        assertEquals(1, view.requests);
        lefts.clear();
        // CONSUMED insets are enough here, because the listener only reads the padding.
        ViewCompat.dispatchApplyWindowInsets(view, WindowInsetsCompat.CONSUMED);
        ViewCompat.dispatchApplyWindowInsets(view, WindowInsetsCompat.CONSUMED);
        assertEquals(List.of(1, 1), lefts);

        // For a view that is already attached, registering requests insets at once.
        CountingView attached = new CountingView(activity);
        root.addView(attached);
        InsetsHelper.applyWindowInsets(attached, (v, insets, padding) -> insets);
        assertEquals(1, attached.requests);
    }

    @Test
    public void layoutDirectionAndTintModes() {
        // Android only resolves a view to RTL when the application info carries FLAG_SUPPORTS_RTL,
        // so the flag is set before the view is made.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_SUPPORTS_RTL;
        View view = new View(RuntimeEnvironment.getApplication());
        assertFalse(InsetsHelper.isRtlLayout(view));
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        assertTrue(InsetsHelper.isRtlLayout(view));

        // DST is used as the default because none of the mapped values below returns it, so a
        // default result cannot be mistaken for a mapping.
        PorterDuff.Mode def = PorterDuff.Mode.DST;
        assertEquals(PorterDuff.Mode.SRC_OVER, InsetsHelper.toPorterDuffMode(3, def));
        assertEquals(PorterDuff.Mode.SRC_IN, InsetsHelper.toPorterDuffMode(5, def));
        assertEquals(PorterDuff.Mode.SRC_ATOP, InsetsHelper.toPorterDuffMode(9, def));
        assertEquals(PorterDuff.Mode.MULTIPLY, InsetsHelper.toPorterDuffMode(14, def));
        assertEquals(PorterDuff.Mode.SCREEN, InsetsHelper.toPorterDuffMode(15, def));
        assertEquals(PorterDuff.Mode.ADD, InsetsHelper.toPorterDuffMode(16, def));
        // Codes outside the mapped set, such as 0 and -1, return the given default.
        assertEquals(def, InsetsHelper.toPorterDuffMode(0, def));
        assertEquals(def, InsetsHelper.toPorterDuffMode(-1, def));
    }

    @Test
    public void buttonRemembersTheVisibilityTheUserSet() {
        VisibilityImageButton button = new VisibilityImageButton(RuntimeEnvironment.getApplication());
        button.setVisibility(View.GONE);
        assertEquals(View.GONE, button.getUserSetVisibility());
        // An internal change with false changes what is shown but keeps GONE as the user's
        // visibility.
        button.setVisibilityInternal(View.VISIBLE, false);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, button.getUserSetVisibility());
        // With true, the internal change also becomes the recorded user visibility.
        button.setVisibilityInternal(View.INVISIBLE, true);
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertEquals(View.INVISIBLE, button.getUserSetVisibility());
    }
}
