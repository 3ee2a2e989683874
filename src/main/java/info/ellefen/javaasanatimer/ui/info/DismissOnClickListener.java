/*
 * Dialog button listener that only dismisses the dialog it belongs to; FragmentInfoView uses it
 * for the No button of its clear-log confirmation.
 */
package info.ellefen.javaasanatimer.ui.info;

import android.content.DialogInterface;

public final class DismissOnClickListener implements DialogInterface.OnClickListener {
        public DismissOnClickListener() {
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
}
