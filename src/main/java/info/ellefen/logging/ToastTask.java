package info.ellefen.logging;

import android.widget.Toast;

import app.error.AppException;

/**
 * Shows a toast on the logger's activity; AppLogger.showToast posts it to the UI thread.
 */
public final class ToastTask implements Runnable {
    public final AppLogger owner;
    public final String text;
    /** Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). */
    public final int duration;

    public ToastTask(AppLogger owner, String text, int duration, boolean emphasized, int displayMode) {
        this.owner = owner;
        this.text = text;
        this.duration = duration;
    }

    @Override
    public final void run() {
        try {
            // Any duration other than LENGTH_LONG is shown short. For example, 5 shows a short
            // toast.
            Toast.makeText(owner.getActivity(), text, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        } catch (AppException e) {
            // The AppException from getActivity() is logged, not rethrown, so the thread that
            // posted the toast goes on.
            owner.logError(this, "Toast: \n" + e);
        }
    }
}
