package app.ui.compat;

import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

/**
 * Utility methods for working with window insets, layout direction and tint modes.
 */
public final class InsetsHelper {

    /**
     * Callback invoked when window insets are applied to a view.
     */
    public interface OnApplyInsetsListener {
        /**
         * @param v The view applying the window insets
         * @param insets The insets to apply
         * @param initialPadding The padding that the view had when the listener was set
         * @return The resulting insets
         */
        WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat insets,
                                         PaddingSnapshot initialPadding);
    }

    /**
     * Sets an interface to intercept the normal window insets view flow.
     */
    public static void applyWindowInsets(final View v,
            final OnApplyInsetsListener listener) {
        // Create a snapshot of the view's padding state
        final PaddingSnapshot initialPadding = new PaddingSnapshot(ViewCompat.getPaddingStart(v),
                v.getPaddingTop(), ViewCompat.getPaddingEnd(v), v.getPaddingBottom());

        // The listener is handed a fresh copy of the snapshot on every pass, so changes it makes
        // to the padding it receives never carry into the next insets pass.
        OnApplyWindowInsetsListener l = new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                return listener.onApplyInsets(v, insets, new PaddingSnapshot(initialPadding));
            }
        };

        // The insets listener is only registered from API 21; on older versions the request below
        // still runs but this listener is never attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setOnApplyWindowInsetsListener(v, l);
        }

        // We now set a an OnAttachStateChangeListener so that we can call requestApplyInsets()
        // when we're attached to the view tree. If the view is already attached, we can call it
        // now...
        if (ViewCompat.isAttachedToWindow(v)) {
            // Attached views can be asked for insets straight away; a request made before
            // attaching would have no window to dispatch from.
            ViewCompat.requestApplyInsets(v);
        } else {
            // ...otherwise, we'll set a listener to do it for us
            v.addOnAttachStateChangeListener(new AttachInsetsListener());
        }
    }

    /**
     * True only for an explicit RTL layout direction; LTR and any other value return false.
     */
    public static boolean isRtlLayout(final View v) {
        return ViewCompat.getLayoutDirection(v) == View.LAYOUT_DIRECTION_RTL;
    }

    // Maps a tint mode attribute value to a PorterDuff mode, falling back to the given default.
    public static PorterDuff.Mode toPorterDuffMode(final int tintMode, final PorterDuff.Mode defaultMode) {
        // Only these six attribute values are mapped; every other value, including zero or a
        // negative one, returns defaultMode unchanged.
        switch (tintMode) {
            case 3:
                return PorterDuff.Mode.SRC_OVER;
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                return PorterDuff.Mode.ADD;
            default:
                return defaultMode;
        }
    }

    /**
     * Fields are public and mutable, so the copy constructor is the only thing that keeps the
     * stored initial padding untouched by a listener.
     */
    public final static class PaddingSnapshot {
        public int bottom;
        public int left, right;
        public int top;

        /**
         * In applyWindowInsets, left and right receive padding start and end, so in RTL layout
         * left holds the right-hand padding.
         */
        public PaddingSnapshot(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public PaddingSnapshot(final PaddingSnapshot paddingSnapshot) {
            left = paddingSnapshot.left;
            top = paddingSnapshot.top;
            right = paddingSnapshot.right;
            bottom = paddingSnapshot.bottom;
        }

    }
}
