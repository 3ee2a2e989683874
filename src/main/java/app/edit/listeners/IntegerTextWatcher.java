/*
 * Takes the typed number from the edit fragment's metronome input into its data and redraws the
 * fragment after each non-empty change. A parse failure is ignored but the redraw still runs, and
 * a redraw failure is logged when a logger is set.
 */
package app.edit.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import app.error.AppException;
import info.ellefen.javaasanatimer.ui.edit.FragmentEdit;

/**
 * Redraws changes
 */
public final class IntegerTextWatcher implements TextWatcher {

  public final FragmentEdit edit;

  /**
   * Constructor
   * @param edit the edit fragment
   */
  public IntegerTextWatcher(final FragmentEdit edit) {
    this.edit = edit;
  }

  @Override
  public void afterTextChanged(final Editable editable) {
    // An emptied field skips both parsing and redraw, so the stored value keeps its last number.
    if (editable.length() == 0) {
      return;
    }

    try {
      try {
        int holdCount;
        if (edit.metronomInput != null) {
          try {
            holdCount = Integer.parseInt(edit.metronomInput.getText()
                .toString());

            // Moves the cursor back to the end of the text.
            edit.metronomInput.setSelection(edit.metronomInput.getText()
                .length());
            // persist data
            edit.data.mode = holdCount;
          } catch (NumberFormatException ignore) { }
        }
      } catch (Exception ignore) {
      } finally {
        edit.onRedraw(null);
      }
    } catch (AppException e) {
      if (edit.logcat == null) {
        return;
      }
      edit.logcat.logError(this, "Error EditFragment::onRedraw() in getRepeatChangeListener");
    }
  }

  @Override
  public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1,
      final int i2) {
  }

  @Override
  public void onTextChanged(final CharSequence charSequence, final int i, final int i1,
      final int i2) {
  }
}
