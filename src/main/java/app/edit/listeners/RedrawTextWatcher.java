package app.edit.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import app.error.AppException;
import info.ellefen.javaasanatimer.ui.edit.FragmentEdit;

/**
 * Handles redraw(s) for text changes
 */
public final class RedrawTextWatcher implements TextWatcher {

  public final FragmentEdit edit;

  /**
   * Constructor
   * @param edit the edit fragment
   */
  public RedrawTextWatcher(final FragmentEdit edit) {
    this.edit = edit;
  }

  @Override
  public void afterTextChanged(final Editable editable) {
    // Empty text leaves the stored count and slider as they were and skips the redraw.
    if (editable.length() == 0) {
      return;
    }

    try {
      try {
        int repeatCount;
        // Non-numeric text is ignored, yet the redraw in finally still runs.
        if (edit.repeatValue != null) {
          try {
            repeatCount = Integer.parseInt(edit.repeatValue.getText()
                .toString());

            // persist data
            edit.data.repeatCount = repeatCount;

            // Extend the slider's range up to the value (progress is the count minus one); its
            // listener is off meanwhile, so the new range does not reset the count
            if (edit.repeatSlider.getMax() < repeatCount - 1) {
              edit.switchOffListeners();
              edit.repeatSlider.setMax(repeatCount - 1);
            }
          } catch (NumberFormatException ignore) {
          }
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
    if (edit.logcat == null) {
      return;
    }
    edit.logcat.logDebug(this, "i: " + i + ", i1: " + i1 + ", i2: " + i2);
  }

  @Override
  public void onTextChanged(final CharSequence charSequence, final int i, final int i1,
      final int i2) {
    if (edit.logcat == null) {
      return;
    }
    edit.logcat.logDebug(this, "i: " + i + ", i1: " + i1 + ", i2: " + i2);
  }
}
