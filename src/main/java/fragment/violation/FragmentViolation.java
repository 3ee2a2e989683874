package fragment.violation;

import androidx.fragment.app.Fragment;

import util.Preconditions;

/**
 * Base class for the exceptions that report a misuse of a fragment; keeps the fragment concerned.
 */
public abstract class FragmentViolation extends RuntimeException {

    public final Fragment fragment;

    public FragmentViolation(Fragment fragment, String message) {
        super(message);
        // The message is handed to super first, so a null fragment is rejected only before it is
        // stored.
        Preconditions.checkParameter(fragment, "fragment");
        this.fragment = fragment;
    }
}
