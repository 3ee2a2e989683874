/*
 * Bundles a task code with two untyped objects so one Runnable can carry several unrelated jobs:
 * forwarding a fragment violation to a strict-mode policy listener, showing a language-change
 * alert, restarting speech recognition after an error, or wiring a list fragment's RecyclerView.
 * The constructor only stores the three values; run() casts first and second to the types the
 * chosen branch expects, so a caller must pair each code with matching objects or the cast throws
 * ClassCastException.
 */
package fragment.violation;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import info.ellefen.utils.AlertWindow;
import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.R;
import info.ellefen.javaasanatimer.ui.asanas.FragmentListOfAsanas;

import info.ellefen.logging.AppLogger;
import kotlin.jvm.internal.Intrinsics;
import app.asana.voice.SphinxRecognitionListener;

/**
 * Runs one of several small tasks, chosen by {@code kind}, on the two objects it was given.
 */
public final class FragmentTaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    @Override
    public final void run() {
        // Codes 0, 1 and 2 pick fixed tasks; every other value, negatives included, falls through
        // to the list setup branch.
        switch (kind) {
            case 0:
                {
                    androidx.fragment.app.strictmode.FragmentStrictMode.Policy policy = (androidx.fragment.app.strictmode.FragmentStrictMode.Policy) this.first;
                    FragmentViolation violation = (FragmentViolation) this.second;
                    Intrinsics.checkNotNullParameter(policy, "$policy");
                    Intrinsics.checkNotNullParameter(violation, "$violation");
                    policy.getListener$fragment().onViolation(violation);
                    return;
                }
            case 1:
                {
                    JavaAsanaVoiceTimerMainActivity activity = (JavaAsanaVoiceTimerMainActivity) this.first;
                    Thread thread = (Thread) this.second;
                    // The thread is handed to the one-button alert along with the activity's
                    // logger and its string resources.
                    AlertWindow._createAlert_one_button(activity.logger, activity.getString(R.string.alert),
                            activity.getString(R.string.you_have_change_device_language),
                            activity.getString(R.string.close), thread)
                            .show();
                    return;
                }
            case 2:
                {
                    SphinxRecognitionListener listener = (SphinxRecognitionListener) this.first;
                    Exception exception = (Exception) this.second;
                    // Recognition is restarted before logging, so a missing logger never stops the
                    // restart.
                    listener.activity.restartRecognition("error");
                    AppLogger logger = listener.activity.logger;
                    if (logger != null) {
                        logger.logDebug(listener, "Restart sphinx recognition after error: "
                                + exception.toString());
                    }
                    return;
                }
            default:
                {
                    FragmentListOfAsanas fragment = (FragmentListOfAsanas) this.first;
                    // The recycler view is looked up in this view and stored on the fragment
                    // before the layout manager and adapter are set on it.
                    View view = (View) this.second;
                    (fragment.recyclerView = view.findViewById(R.id.list_of_timers))
                            .setHasFixedSize(true);
                    LinearLayoutManager manager = new LinearLayoutManager(fragment.requireContext());
                    fragment.recyclerView.setLayoutManager(manager);
                    fragment.recyclerView.setAdapter(fragment.adapter);
                    return;
                }
        }
    }

    public FragmentTaskRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }
}
