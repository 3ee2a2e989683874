package app.timerlist;

import android.view.View;

import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.ui.sets.FragmentAsanaSelectToSet;

/**
 * Row tap in a timer list: while a set is being filled the timer is handed back to the set
 * editor, otherwise it opens in the timer editor.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final TimerListAdapter.TimerViewHolder holder;
    public final JavaAsanaVoiceTimerMainActivity activity;

    public ItemClickListener(TimerListAdapter.TimerViewHolder holder, JavaAsanaVoiceTimerMainActivity activity, int kind) {
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        TimerListAdapter adapter = (TimerListAdapter) holder.getBindingAdapter();
        int position = holder.getBindingAdapterPosition();
        int id = (adapter.paused ? adapter.getPausedTimers() : adapter.getUnpausedTimers()).get(position).id;
        if (activity.callback instanceof FragmentAsanaSelectToSet) {
            activity.getTokens().putInt("TOKEN_TIMER_TO_ADD_TO_SET", id);
            activity.getNavigator().popBackStack();
        } else {
            activity.getTokens().putBoolean("TOKEN_NEW_ITEM", false);
            activity.editTimer(id, adapter.paused);
        }
    }
}
