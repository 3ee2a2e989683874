package app.edit.listeners;

import android.view.View;
import android.widget.EditText;

/**
 * Sets the default value for a field, when the focus is lost and no value was picked
 */
public final class DefaultValueFocusListener implements View.OnFocusChangeListener {

  public final int defaultValue;

  /**
   * Constructor
   *
   * @param defaultValue the default value
   */
  public DefaultValueFocusListener(final int defaultValue) {
    this.defaultValue = defaultValue;
  }

  @Override
  public void onFocusChange(final View view, final boolean hasFocus) {
    // Only acts on focus loss; the view must be an EditText or the cast throws.
    if (!hasFocus) {
      EditText textbox = (EditText) view;

      // Only a fully empty field is filled; whitespace is kept as typed.
      if (textbox.getText()
          .toString()
          .equals("")) {
        textbox.setText(String.valueOf(defaultValue));
      }
    }
  }
}
