package app.click;

import android.view.View;

import app.dialog.TwoButtonEditDialog;
import events.ListenerEvent;

/**
 * OK of the two-button edit dialog: hands the entered text to the dialog's callback and closes it.
 */
public final class ConfirmButtonListener implements View.OnClickListener {
    public final TwoButtonEditDialog dialog;

    public ConfirmButtonListener(int kind, TwoButtonEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.callback.onChanged(new ListenerEvent<>(dialog.inputView.getText().toString()));
        dialog.dismiss();
    }
}
