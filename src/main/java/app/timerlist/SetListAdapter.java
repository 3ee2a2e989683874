/*
 * Shows saved asana sets as numbered rows with each set's name, numbered from one. The activity
 * comes from the logger given to the constructor, and sets is filled from outside; while it is
 * null the list has no rows. Each row's holder sends taps to a ClickRelay and makes its menu
 * button open the row's context menu. That menu's content comes from a mode-0 ContextMenuListener
 * attached on every bind.
 */
package app.timerlist;

import util.MessageFormatter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.R;
import info.ellefen.logging.AppLogger;
import app.click.ClickRelay;
import app.error.AppException;
import app.error.AppRuntimeException;
import format.TimeFormatter;
import app.timer.data.AsanaSet;

import java.util.ArrayList;

public final class SetListAdapter extends RecyclerView.Adapter {
    public AppLogger logger;
    public JavaAsanaVoiceTimerMainActivity activity;
    public ArrayList<AsanaSet> sets = null;

    public final class SetViewHolder extends RecyclerView.ViewHolder {
        public static final int VIEW_TYPE = 0;
        public final TextView numberView;
        public TextView titleView = null;
        public AppCompatImageButton menuButton = null;

        /**
         * A missing child view raises a NullPointerException naming its id, and the catch turns it
         * into AppRuntimeException, so a layout lacking any of the three views fails when the
         * holder is created, not at bind.
         */
        public SetViewHolder(View view) {
            super(view);
            try {
                view.setOnClickListener(new ClickRelay(3, this));
                numberView = view.findViewById(R.id.text_item_number);
                if (numberView == null) {
                    throw new NullPointerException("R.id.text_item_number");
                } else {
                    titleView = view.findViewById(R.id.text_timer_title);
                    if (titleView == null) {
                        throw new NullPointerException("R.id.text_timer_title");
                    } else {
                        menuButton = view.findViewById(R.id.buttonTimerMenu);
                        if (menuButton == null) {
                            throw new NullPointerException("R.id.buttonTimerMenu");
                        } else {
                            menuButton.setVisibility(View.VISIBLE);
                            menuButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View view) {
                                    // Opening the menu from code runs the same listener a long
                                    // press would, so the button and a long press show the same
                                    // menu.
                                    SetViewHolder.this.itemView.showContextMenu();
                                }
                            });
                        }
                    }
                }
            } catch (Throwable e) {
                throw new AppRuntimeException(e.toString());
            }
        }

    }

    @Override
    public final int getItemCount() {
        ArrayList<AsanaSet> data = sets;
        return (data == null) ? 0 : data.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SetViewHolder holder = (SetViewHolder) viewHolder;
        try {
            AsanaSet asanaSet = sets.get(position);
            holder.titleView.setText(asanaSet.name);
            // Position 0 is shown as the formatted number 1.
            holder.numberView.setText(TimeFormatter.formatNumber(Long.valueOf((long) (position + 1))));
            // registerForContextMenu installs the activity itself as the view's menu listener, so
            // the row's own listener has to be set after it or it would be replaced.
            this.activity.registerForContextMenu(holder.itemView);
            holder.itemView.setOnCreateContextMenuListener(new ContextMenuListener(this, holder, 0));
        } catch (Throwable e) {
            throw new AppRuntimeException(this.logger, MessageFormatter.format("SetsListAdapter::onBindViewHolder: \n", e));
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_of_sets, parent, false);
        return new SetViewHolder(layout);
    }

    /**
     * A null logger throws NullPointerException directly, since the catch takes only AppException;
     * an AppException raised inside the block is rewrapped as unchecked.
     */
    public  SetListAdapter(AppLogger lc) {
        try {
            if (lc == null) {
                throw new NullPointerException("logcat");
            } else {
                this.logger = lc;
                this.activity = (JavaAsanaVoiceTimerMainActivity) lc.getActivity();
            }
        } catch (AppException error) {
            throw new AppRuntimeException(MessageFormatter.format("SetListAdapter(): \n", error));
        }
    }

}
