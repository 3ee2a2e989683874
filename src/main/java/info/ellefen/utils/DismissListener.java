/*
 * A click listener that only dismisses its dialog, whichever button id it receives.
 */
package info.ellefen.utils;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
