package app.chip;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

/**
 * chip.l is read on every change, so it can be set later; while it is null, changes are dropped.
 */
public final class ChipCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final Chip chip;

    public ChipCheckListener(Chip chip) {
        this.chip = chip;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Chip chip = this.chip;
        // Forwards the change to the listener set on the chip, if any
        CompoundButton.OnCheckedChangeListener listener = chip.l;
        if (listener != null) {
            listener.onCheckedChanged(buttonView, isChecked);
        }
    }
}
