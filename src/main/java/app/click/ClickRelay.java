package app.click;

import android.view.View;

import app.dialog.NameInputDialog;
import app.dialog.TwoButtonEditDialog;
import app.timer.data.AsanaSet;
import app.timerlist.SetListAdapter;
import app.timerlist.TimerListAdapter;
import events.ListenerEvent;
import info.ellefen.javaasanatimer.ui.edit.FragmentEdit;

/**
 * Click listener of the edit dialogs, the list rows and the editor's save button; the kind picks
 * the action: 1 name entered, 2 cancel, 3 set row (plays the set), 4 timer row menu button,
 * 5 save the edited timer.
 */
public final class ClickRelay implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickRelay(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 1: {
                NameInputDialog dialog = (NameInputDialog) target;
                dialog.callback.onChanged(new ListenerEvent<>(dialog.inputView.getText().toString()));
                dialog.dismiss();
                break;
            }
            case 2:
                ((TwoButtonEditDialog) target).dismiss();
                break;
            case 3: {
                SetListAdapter.SetViewHolder holder = (SetListAdapter.SetViewHolder) target;
                SetListAdapter adapter = (SetListAdapter) holder.getBindingAdapter();
                AsanaSet set = adapter.sets.get(holder.getBindingAdapterPosition());
                adapter.activity.playSet(set.id);
                break;
            }
            case 4:
                ((TimerListAdapter.TimerViewHolder) target).itemView.showContextMenu();
                break;
            default: {
                FragmentEdit edit = (FragmentEdit) target;
                edit.readTimeFromRolls();
                edit.saveChanges();
            }
        }
    }
}
