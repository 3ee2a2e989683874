package info.ellefen.logging;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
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
    /** Bold text. */
    public final boolean emphasized;
    /** Place on the screen: 2 the centre, 4 the top, any other value Toast's default at the bottom. */
    public final int displayMode;

    public ToastTask(AppLogger owner, String text, int duration, boolean emphasized, int displayMode) {
        this.owner = owner;
        this.text = text;
        this.duration = duration;
        this.emphasized = emphasized;
        this.displayMode = displayMode;
    }

    @Override
    public final void run() {
        try {
            CharSequence message = text == null ? "" : text;
            if (emphasized) {
                SpannableString bold = new SpannableString(message);
                bold.setSpan(new StyleSpan(Typeface.BOLD), 0, bold.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                message = bold;
            }
            Toast toast = Toast.makeText(owner.getActivity(), message,
                    duration == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            if (displayMode == 2) {
                toast.setGravity(Gravity.CENTER, 0, 0);
            } else if (displayMode == 4) {
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
            toast.show();
        } catch (AppException e) {
            owner.logError(this, "Toast: \n" + e);
        }
    }
}
