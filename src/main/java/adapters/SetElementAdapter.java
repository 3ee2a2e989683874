package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import app.error.AppException;
import app.error.AppRuntimeException;
import app.timer.data.AsanaSet;
import app.timer.data.TimerData;
import format.TimeFormatter;
import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.R;
import info.ellefen.logging.AppLogger;

/**
 * The timers of the edited set, in order. A row's menu removes the element (item 109, with its
 * position in TOKEN_POSITION_IN_SET).
 */
public final class SetElementAdapter extends RecyclerView.Adapter<SetElementAdapter.ElementHolder> {
    public final AppLogger logger;
    public final JavaAsanaVoiceTimerMainActivity activity;
    public AsanaSet currentSet;

    public final class ElementHolder extends RecyclerView.ViewHolder {
        public final TextView numberView;
        public final TextView titleView;

        public ElementHolder(View view) {
            super(view);
            numberView = view.findViewById(R.id.text_item_number);
            titleView = view.findViewById(R.id.text_timer_title);
            View menuButton = view.findViewById(R.id.buttonTimerMenu);
            menuButton.setOnClickListener(View::showContextMenu);
            // The menu button alone opens the menu: a long press on the row starts the drag.
            menuButton.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
                activity.getTokens().putInt("TOKEN_POSITION_IN_SET", getBindingAdapterPosition());
                menu.setHeaderTitle(R.string.action_with_timer);
                menu.add(0, 109, 0, R.string.delete);
            });
        }
    }

    public SetElementAdapter(AppLogger logger) {
        this.logger = logger;
        try {
            this.activity = (JavaAsanaVoiceTimerMainActivity) logger.getActivity();
        } catch (AppException e) {
            throw new AppRuntimeException(logger, "SetElementAdapter(): \n" + e);
        }
    }

    @Override
    public final ElementHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ElementHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_of_timers, parent, false));
    }

    @Override
    public final void onBindViewHolder(ElementHolder holder, int position) {
        TimerData timer = activity.getTimer(currentSet.getElements().get(position));
        holder.numberView.setText(TimeFormatter.formatNumber((long) (position + 1)));
        holder.titleView.setText(timer.getName());
    }

    @Override
    public final int getItemCount() {
        return currentSet == null ? 0 : currentSet.getElements().size();
    }

    /** Drag and drop: moves the element and renumbers the rows between the two places. */
    public final boolean moveItem(ElementHolder from, ElementHolder to) {
        int fromPosition = from.getBindingAdapterPosition();
        int toPosition = to.getBindingAdapterPosition();
        if (fromPosition < toPosition) {
            Collections.rotate(currentSet.getElements().subList(fromPosition, toPosition + 1), -1);
        } else {
            Collections.rotate(currentSet.getElements().subList(toPosition, fromPosition + 1), 1);
        }
        notifyItemMoved(fromPosition, toPosition);
        // With a payload the rows keep their holders, so the dragged row is not replaced and the drag goes on.
        notifyItemRangeChanged(Math.min(fromPosition, toPosition), Math.abs(fromPosition - toPosition) + 1, "number");
        return true;
    }
}
