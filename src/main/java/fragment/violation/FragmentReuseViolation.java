/*
 * Builds the message for a violation raised when a fragment is reused under an earlier ID, and
 * hands it with the fragment to the base violation.
 */
package fragment.violation;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

/**
 * Violation reported when a fragment is reused with a previous ID.
 */
public final class FragmentReuseViolation extends FragmentViolation {

    public FragmentReuseViolation(Fragment fragment, String previousFragmentId) {
        super(fragment, message(fragment, previousFragmentId));
    }

    /**
     * Both arguments are null-checked first, so a null fragment or ID throws here.
     */
    private static String message(Fragment fragment, String previousFragmentId) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(previousFragmentId, "previousFragmentId");
        return "Attempting to reuse fragment " + fragment + " with previous ID "
                + previousFragmentId;
    }
}
