/*
 * Copies the name input's full text into the edit fragment's data after every change, so the
 * stored name follows the field.
 */
package app.edit.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import info.ellefen.javaasanatimer.ui.edit.FragmentEdit;

/**
 * Syncs the name input with the edited data
 */
public final class TextSyncWatcher implements TextWatcher {

  public final FragmentEdit edit;

  /**
   * Constructor
   * @param edit the edit instance
   */
  public TextSyncWatcher(final FragmentEdit edit) {
    this.edit = edit;
  }

  @Override
  public void afterTextChanged(final Editable editable) {
    try {
      // With no name input yet, the stored name is left as it was; any other failure is silently
      // dropped.
      if (edit.asanaNameInput == null) {
        return;
      }

      edit.data.name = edit.asanaNameInput.getText().toString();
    } catch (Exception ignore) {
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
