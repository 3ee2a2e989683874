package handlers;

import android.view.View;
import android.widget.EditText;

import info.ellefen.javaasanatimer.R;
import info.ellefen.javaasanatimer.ui.edit.FragmentEdit;

/**
 * Name field of the editor: a name left empty becomes the default new name when the field loses
 * focus.
 */
public final class NameFocusListener implements View.OnFocusChangeListener {
    public final FragmentEdit edit;

    public NameFocusListener(int kind, FragmentEdit edit) {
        this.edit = edit;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        EditText input = (EditText) view;
        if (!hasFocus && input.getText().toString().trim().isEmpty()) {
            input.setText(edit.getString(R.string.new_name));
        }
    }
}
