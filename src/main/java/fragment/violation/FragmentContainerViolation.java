package fragment.violation;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

/**
 * Violation reported when a fragment is added to a container that is not a
 * FragmentContainerView, or is added through the {@code <fragment>} tag.
 */
public final class FragmentContainerViolation extends FragmentViolation {

    public FragmentContainerViolation(
            Fragment fragment, ViewGroup container, int violationCause) {
        super(fragment, message(fragment, container, violationCause));
    }

    // Cause 1: container is not a FragmentContainerView; any other cause: <fragment> tag usage.
    private static String message(Fragment fragment, ViewGroup container, int violationCause) {
        // Any cause other than 1 is treated as tag usage, and the container is not checked on that
        // path.
        if (violationCause != 1) {
            return "Attempting to use <fragment> tag to add fragment " + fragment
                    + " to container " + container;
        }
        // Only the non-FragmentContainerView message requires a non-null container.
        Intrinsics.checkNotNullParameter(container, "container");
        return "Attempting to add fragment " + fragment + " to container " + container
                + " which is not a FragmentContainerView";
    }
}
