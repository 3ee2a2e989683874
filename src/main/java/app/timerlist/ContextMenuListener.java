/*
 * Builds the long-press context menu for a row of either the set list or the timer list, choosing
 * by the mode given at construction. Each adapter creates one listener per bound row, passing
 * itself and that row's holder, and the listener reads the row's current position from the holder
 * only when the menu opens. It sets a header, stores the pressed item's id in the activity's
 * tokens, then adds the action items, so the id is stored before any item can be picked.
 */
package app.timerlist;

import android.os.Build;
import android.view.ContextMenu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import info.ellefen.javaasanatimer.R;
import info.ellefen.logging.AppLogger;
import app.error.AppRuntimeException;
import app.timer.data.AsanaSet;
import app.timer.data.TimerData;

import java.util.List;

/**
 * Keeps only what it needs to find the row's data when the menu is built; adapter and holder must
 * be the concrete types matching mode, or the casts below throw ClassCastException.
 */
public final class ContextMenuListener implements View.OnCreateContextMenuListener {
    public final RecyclerView.Adapter adapter;
    public final RecyclerView.ViewHolder holder;
    public final int mode;

    public ContextMenuListener(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // mode 0: item of the set list, any other mode: item of the timer list
        switch (mode) {
            case 0:
                SetListAdapter setAdapter = (SetListAdapter) adapter;
                SetListAdapter.SetViewHolder holder = (SetListAdapter.SetViewHolder) this.holder;

                // On API 28 and above the header is a view built by the activity; below that, or
                // if building the view throws anything, a plain title string is used instead, so
                // the menu always gets a header.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        View hs = setAdapter.activity.buildContextMenuHeader(R.string.action_with_set);
                        menu.setHeaderView(hs);
                    } else {
                        menu.setHeaderTitle(R.string.action_with_set);
                    }
                } catch (Throwable error) {
                    menu.setHeaderTitle(R.string.action_with_set);
                }

                // The position is read now rather than at bind time because rows can move after
                // binding; if the holder is no longer bound, RecyclerView gives NO_POSITION (-1)
                // and the get below throws.
                int position = holder.getBindingAdapterPosition();
                AsanaSet setData = setAdapter.sets.get(position);
                int setId = setData.id;
                setAdapter.activity.getTokens().putInt("TOKEN_SET_ID_TO_EDIT", setId);
                menu.add(1, R.id.context_menu_action_start, 0, R.string.start);
                menu.add(1, R.id.contextMenuItemRenameSet, 0, R.string.rename);
                menu.add(0, R.id.context_menu_item_action_edit, 0, R.string.edit);
                menu.add(0, R.id.context_menu_item_action_delete, 0, R.string.delete);
                break;
            default:
                TimerListAdapter timerAdapter = (TimerListAdapter) adapter;
                TimerListAdapter.TimerViewHolder holder1 = (TimerListAdapter.TimerViewHolder) this.holder;
                AppLogger lc = timerAdapter.logger;
                if (lc == null) {
                    throw new AppRuntimeException(timerAdapter.logger, "logcat is null in: TimerListAdapterSelectTimer::getOnCreateContextMenuListener()");
                }
                // Logging is switched off for the whole block, and the earlier state is restored
                // in the finally however the block is left.
                boolean flag = lc.isEnabled();
                lc.setEnabled(false);
                lc.logTagged("TimerListAdapterSelectTimer::getOnCreateContextMenuListener()", "Started: TimerListAdapterSelectTimer::getOnCreateContextMenuListener()");
                try {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            View hs = timerAdapter.activity.buildContextMenuHeader(R.string.action_with_timer);
                            menu.setHeaderView(hs);
                        } else {
                            menu.setHeaderTitle(R.string.action_with_timer);
                        }
                    } catch (Throwable error) {
                        menu.setHeaderTitle(R.string.action_with_timer);
                    }

                    // Uses the same filtered list that getItemCount and onBindViewHolder use for
                    // this adapter, so the position points at the pressed row; with paused set,
                    // position 1 is the second paused timer.
                    List<TimerData> td = timerAdapter.paused ? timerAdapter.getPausedTimers() : timerAdapter.getUnpausedTimers();
                    int timerIdToEdit = td.get(holder1.getBindingAdapterPosition()).id;

                    timerAdapter.activity.getTokens().putInt("TOKEN_TIMER_ID_TO_EDIT", timerIdToEdit);
                    timerAdapter.activity.getTokens().putBoolean("TOKEN_TIMER_IS_PAUSE", timerAdapter.paused);
                    menu.add(0, 111, 0, R.string.edit);
                    menu.add(0, 102, 0, R.string.delete);
                } catch (OutOfMemoryError oom) {
                    if (lc != null) {
                        lc.handleOutOfMemory(oom);
                    } else {
                        throw new OutOfMemoryError("The out of memory issue in getOnCreateContextMenuListener: \n" + oom);
                    }
                } catch (Throwable error) {
                    throw new AppRuntimeException(timerAdapter.logger, "TimerListAdapterSelectTimer::getOnCreateContextMenuListener(). Error getOnCreateContextMenuListener: \n" + error);
                } finally {
                    if (lc != null) lc.setEnabled(flag);
                }
                break;
        }
    }

}
