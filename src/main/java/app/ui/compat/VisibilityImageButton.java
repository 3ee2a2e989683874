/*
 * setVisibility always records the value it is given, while setVisibilityInternal with false
 * changes the view without recording. getUserSetVisibility therefore returns the last value set
 * from outside.
 */
package app.ui.compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageButton;

/**
 * Image button that remembers the visibility last set through {@link #setVisibility(int)}.
 */
@SuppressLint("AppCompatCustomView")
public class VisibilityImageButton extends ImageButton {
    /**
     * Starts at 0, which equals View.VISIBLE, until a recording call is made.
     */
    public int userSetVisibility;

    protected VisibilityImageButton(Context context) {
        super(context);
    }

    public final void setVisibilityInternal(int visibility, boolean useVisibility) {
        super.setVisibility(visibility);
        if (useVisibility) {
            userSetVisibility = visibility;
        }
    }

    public final int getUserSetVisibility() {
        return userSetVisibility;
    }

    @Override
    public void setVisibility(int visibility) {
        setVisibilityInternal(visibility, true);
    }
}
