package fragment.violation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.strictmode.Violation;

import kotlin.jvm.internal.Intrinsics;

/**
 * Base class for the exceptions that report a misuse of a fragment; keeps the fragment concerned.
 */
public abstract class FragmentViolation extends Violation {

    public final Fragment fragment;

    public FragmentViolation(Fragment fragment, String message) {
        super(fragment, message);
        // The message is handed to super first, so a null fragment is rejected only before it is
        // stored.
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        this.fragment = fragment;
    }
}
