/*
 * Shows either only the paused timers or only the running ones from one shared TimerData list, and
 * the constructor flag fixes which. Paused rows show the formatted time and running rows show the
 * timer's name, each numbered from one. getItemCount, onBindViewHolder and the context-menu
 * listener each rebuild the filtered list, so they agree on positions as long as timers is not
 * changed between calls. setData replaces the list and refreshes the view. The methods that log
 * switch the logger off while they run and restore its previous state in a finally.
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
import app.timer.data.TimerData;

import java.util.ArrayList;

public final class TimerListAdapter extends RecyclerView.Adapter {
    /**
     * Fixed at construction; decides which half of timers this adapter shows.
     */
    public final boolean paused;
    public AppLogger logger = null;
    public JavaAsanaVoiceTimerMainActivity activity;
    /**
     * Must be set through setData before the RecyclerView asks for rows, because the filters
     * iterate it directly.
     */
    public ArrayList<TimerData> timers;

    public final class TimerViewHolder extends RecyclerView.ViewHolder {
        public TextView numberView;
        public static final int VIEW_TYPE = 0;
        public TextView titleView;

        /**
         * Each missing child view raises AppException naming its id, and the holder constructor
         * wraps it as unchecked; clicks on the menu button go to a ClickRelay and taps on the row
         * go to an ItemClickListener.
         */
        public final void bindViews(final JavaAsanaVoiceTimerMainActivity act, View view) throws AppException {
            this.titleView = view.findViewById(R.id.text_timer_title);
            if (this.titleView == null) {
                throw new AppException("R.id.text_timer_title");
            } else {
                this.numberView = view.findViewById(R.id.text_item_number);
                if (this.numberView == null) {
                    throw new AppException("R.id.text_item_number");
                } else {
                    AppCompatImageButton menuButton = view.findViewById(R.id.buttonTimerMenu);
                    if (menuButton == null) {
                        throw new AppException("R.id.buttonTimerMenu");
                    } else {
                        menuButton.setOnClickListener(new ClickRelay(4, this));
                        this.itemView.setLongClickable(false);
                        this.itemView.setOnClickListener(new ItemClickListener(this, act, 1));
                    }
                }
            }
        }

        public TimerViewHolder(JavaAsanaVoiceTimerMainActivity act, View view) {
            super(view);
            try {
                this.bindViews(act, view);
            } catch (Exception error) {
                throw new AppRuntimeException(MessageFormatter.format("Cannot create the TimersListViewHolder: \n", error));
            }
        }
    }

    /**
     * Unlike SetListAdapter, a null logger is reported here as AppException.
     */
    public  TimerListAdapter(AppLogger lc, boolean paused) throws AppException {
        if (lc == null) {
            throw new AppException("LogCatLog is null");
        } else {
            this.paused = paused;
            this.logger = lc;
            this.activity = (JavaAsanaVoiceTimerMainActivity) lc.getActivity();
        }
    }

    /**
     * Returns a new list on every call, in the same order as timers; a null element fails when its
     * paused field is read.
     */
    public final ArrayList<TimerData> getUnpausedTimers() {
        ArrayList<TimerData> unpaused_timers = new ArrayList<>();
        for (TimerData timer : this.timers) {
            if (!timer.paused) {
                unpaused_timers.add(timer);
            }
        }
        return unpaused_timers;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_of_timers, parent, false);
            return new TimerViewHolder((JavaAsanaVoiceTimerMainActivity) this.logger.getActivity(), layout);
        } catch (Throwable error) {
            throw new AppRuntimeException(this.logger, MessageFormatter.format("TimerLIstAdapter::onCreateViewHolder: \n", error));
        }
    }

    /**
     * Same filter as getUnpausedTimers with the opposite test, but a null element is reported
     * explicitly. Any failure other than out-of-memory becomes AppException; out-of-memory first
     * goes to the logger's handler and is then rethrown as a new OutOfMemoryError. Both reach the
     * outer catch, where sneakyThrow rethrows them even though the method declares no checked
     * exception.
     */
    public final ArrayList<TimerData> getPausedTimers() {
        try {
            AppLogger lc = this.logger;
            if (lc == null) {
                throw new AppRuntimeException(this.logger, "logcat is null in: TimerListAdapterSelectTimer::getPauseData()");
            } else {
                boolean flag = lc.isEnabled();
                this.logger.setEnabled(false);
                this.logger.logTagged("TimerListAdapterSelectTimer::getPauseData()", "Started: TimerListAdapterSelectTimer::getPauseData()");

                ArrayList<TimerData> paused_timers;
                try {
                    paused_timers = new ArrayList<>();
                    for (TimerData timer : this.timers) {
                        if (timer == null) {
                            throw new NullPointerException("There null timer value");
                        } else if (timer.paused) {
                            paused_timers.add(timer);
                        }
                    }
                    return paused_timers;
                } catch (OutOfMemoryError oom) {
                    if (lc != null) {
                        lc.handleOutOfMemory(oom);
                    }
                    throw new OutOfMemoryError("The out of memory issue in getPauseData: \n" + oom);
                } catch (Throwable error) {
                    throw new AppException("TimerListAdapterSelectTimer::getPauseData(). Error getPauseData: \n" + error);
                } finally {
                    if (lc != null) {
                        lc.setEnabled(flag);
                    }
                }
            }
        } catch (Throwable unchecked) {
            throw sneakyThrow(unchecked);
        }

    }

    /**
     * Counts by building the filtered list, so each call makes a pass over timers. With timers [A
     * paused, B running, C paused], a paused adapter reports 2 and a running one reports 1.
     */
    @Override
    public final int getItemCount() {
        try {
            AppLogger lc = this.logger;
            if (lc == null) {
                throw new AppRuntimeException(this.logger, "logcat is null in: TimerListAdapterSelectTimer::getItemCount()");
            } else {
                boolean flag = lc.isEnabled();
                this.logger.setEnabled(false);
                this.logger.logTagged("TimerListAdapterSelectTimer::getItemCount()", "Started: TimerListAdapterSelectTimer::getItemCount()");
                // getPausedTimers saves and restores the logger state itself; because it runs
                // while logging is already off, it restores off, and this method's finally then
                // restores the caller's state.
                try {
                    return (this.paused ? this.getPausedTimers() : this.getUnpausedTimers()).size();
                } catch (OutOfMemoryError oom) {
                    if (lc != null) {
                        lc.handleOutOfMemory(oom);
                    }
                    throw new OutOfMemoryError("The out of memory issue in getItemCount: \n" + oom);
                } catch (Throwable error) {
                    throw new AppRuntimeException(this.logger, "TimerListAdapterSelectTimer::getItemCount(). Error getItemCount: \n" + error);
                } finally {
                    if (lc != null) {
                        lc.setEnabled(flag);
                    }
                }
            }
        } catch (Throwable unchecked) {
            throw sneakyThrow(unchecked);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            TimerViewHolder timerHolder = (TimerViewHolder) holder;
            AppLogger lc = this.logger;
            if (lc == null) {
                throw new AppRuntimeException(this.logger, "logcat is null in: TimerListAdapterSelectTimer::onBindViewHolder()");
            } else {
                boolean flag = lc.isEnabled();
                this.logger.setEnabled(false);
                this.logger.logTagged("TimerListAdapterSelectTimer::onBindViewHolder()", "Started: TimerListAdapterSelectTimer::onBindViewHolder()");

                try {
                    timerHolder.numberView.setText(TimeFormatter.formatNumber(Long.valueOf((long) (position + 1))));
                    // The same position indexes the filtered list here and in getItemCount; with
                    // the timers above and a running adapter, position 0 shows B's name under the
                    // number 1.
                    String text = this.paused ? TimeFormatter.formatTime(this.getPausedTimers().get(position).getTime().longValue()) : this.getUnpausedTimers().get(position).getName();
                    timerHolder.titleView.setText(text);
                    // Registering sets the activity as the view's menu listener, so the
                    // ContextMenuListener must be set afterwards to replace it; every bind creates
                    // a new listener that holds this holder.
                    this.activity.registerForContextMenu(timerHolder.itemView);
                    timerHolder.itemView.setOnCreateContextMenuListener(new ContextMenuListener(this, timerHolder, 1));
                } catch (OutOfMemoryError oom) {
                    if (lc != null) {
                        lc.handleOutOfMemory(oom);
                    } else {
                        throw new OutOfMemoryError("The out of memory issue in onBindViewHolder: \n" + oom);
                    }
                } catch (Throwable error) {
                    throw new AppRuntimeException(this.logger, "TimerListAdapterSelectTimer::onBindViewHolder(). Error onBindViewHolder: \n" + error);
                } finally {
                    if (lc != null) {
                        lc.setEnabled(flag);
                    }
                }
            }
        } catch (Throwable unchecked) {
            throw sneakyThrow(unchecked);
        }
    }

    /**
     * Stores the given list itself, not a copy, and tells the RecyclerView that all rows changed
     * so it asks for the count and binds again. A null list is turned into AppException by the
     * general catch.
     */
    public final void setData(ArrayList<TimerData> new_data) throws AppException {
        try {
            AppLogger lc = this.logger;
            if (lc == null) {
                throw new AppRuntimeException(this.logger, "logcat is null in: TimerListAdapterSelectTimer::setData()");
            } else {
                boolean flag = lc.isEnabled();
                this.logger.setEnabled(false);
                this.logger.logTagged("TimerListAdapterSelectTimer::setData()", "Started: TimerListAdapterSelectTimer::setData()");
                try {
                    if (new_data == null) {
                        throw new NullPointerException("new_data");
                    }
                    this.timers = new_data;
                    this.notifyDataSetChanged();
                } catch (OutOfMemoryError oom) {
                    if (lc != null) {
                        lc.handleOutOfMemory(oom);
                    } else {
                        throw new OutOfMemoryError("The out of memory issue in setData: \n" + oom);
                    }
                } catch (Throwable error) {
                    throw new AppException("TimerListAdapterSelectTimer::setData(). Error setData: \n" + error);
                } finally {
                    if (lc != null) {
                        lc.setEnabled(flag);
                    }
                }
            }
        } catch (Throwable unchecked) {
            throw sneakyThrow(unchecked);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so nothing is checked at run time and the original
        // throwable leaves unchanged; the RuntimeException return type only lets callers write
        // throw sneakyThrow(x) so the compiler sees that branch end.
        throw (T) thrown;
    }

}
