/*
 * Shows a timer that plays an asana set element by element: each element runs through its repeat
 * count of rounds, and each round counts up to the element's time. Progress lives in the private
 * "TOKEN_TIMER_PREFERENCES" store, not in fields: index in set, current repeat, elapsed period,
 * and the resume and restored flags. onRedraw, the getters and the background tasks all read and
 * write that one store. onResume must register with the hosting activity before connectUI and
 * bindClickListeners, because the logger, tokens and sets come from that activity. PlayingTask
 * loops over elements and rounds on a background thread, starts one TimerAsyncTask per round, and
 * waits on the activity's timerLock until that round's onPostExecute calls notifyAll.
 */
package info.ellefen.javaasanatimer.ui.timer;

import app.base.BaseFragment;
import timer.click.TimerProxyClickListener;
import timer.click.TimerStartClickListener;
import timer.click.TimerStopClickListener;
import app.error.AppException;
import app.error.AppRuntimeException;
import format.TimeFormatter;
import info.ellefen.logging.AppLogger;
import menu.MenuItemEvent;
import app.timer.data.AsanaSet;
import app.timer.data.TimerData;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;

import info.ellefen.javaasanatimer.ActivityCallback;
import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Fields are public, and the nested PlayingTask and TimerAsyncTask read these views, the activity
 * and the logger directly rather than through parameters.
 */
public class FragmentTimer extends BaseFragment {

    /**
     * Default for every stored counter and the value resetProgress and moveToNextTimer write back.
     * 0 is the first element, the first round and no elapsed time.
     */
    public final static int initialValue = 0;
    public TextView timerText;
    public TextView repeatText;
    public TextView asanaNameText;
    public TextView prevAsanaText;
    public TextView nextAsanaText;
    public AppCompatButton stopButton;
    public AppCompatButton startButton;
    public AppCompatButton pauseButton;
    public ProgressBar progressCircle;
    public View resumeButton;
    /**
     * Loaded in connectUI and aimed at resumeButton only when PlayingTask.showResumeButton starts
     * it.
     */
    public Animator resumeAnimator;
    public ConstraintLayout panel;
    public TimerProxyClickListener clickListener;
    /**
     * Null means nothing is playing. pauseTimer and resetTimer cancel it and set it back to null.
     * While it is null or cancelled, onRedraw shows the total rounds instead of the current round.
     */
    public PlayingTask playingTask = null;
    public SharedPreferences preferences;
    public View rootView;
    /**
     * Set by onAttach and cleared by onDetach. onRedraw draws the set only while it is true, so
     * redraws from background tasks stop once the fragment is detached.
     */
    public boolean attached = false;
    /**
     * Taken from the activity in registerForActivity and null before that. Most methods below
     * throw AppRuntimeException at once if it is still null.
     */
    public AppLogger logger;

    public JavaAsanaVoiceTimerMainActivity activity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // Inflated without attaching to the container. The child views are looked up later, in
            // connectUI during onResume, not here.
            rootView = inflater.inflate(R.layout.fragment_timer, container, false);
        } catch (Throwable ex) {
            // Any inflation failure, errors included, is rethrown as an unchecked
            // AppRuntimeException.
            throw new AppRuntimeException(logger, "TimerFragment::OnCreateVIew: \n" + ex);
        }
        return rootView;
    }

    /**
     * Left empty: this fragment takes no action on a confirm callback.
     */
    @Override
    public void onConfirm(ActivityCallback activityCallback) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Must run first: it sets activity and logger, and connectUI throws if the logger is still
        // null.
        registerForActivity();
        try {
            // Views are looked up again on every resume. connectUI also restores the resume button
            // from the TOKEN_IS_RESUME flag that onPause saved.
            connectUI(rootView);
        } catch (AppException e) {
            throw new AppRuntimeException(logger, "TimerFragment::onResume: \n" + e);
        }
        // Needs the panel and buttons that connectUI has just found, otherwise setOnClickListener
        // would be called on null.
        bindClickListeners();
        // A set chosen in the set list starts from its beginning, as after Stop.
        if (activity.getTokens().getBoolean("TOKEN_NEW_SET", false)) {
            // The flag is removed at once, so only the first resume after choosing a set resets
            // progress; later resumes keep the stored position.
            activity.getTokens().remove("TOKEN_NEW_SET");
            setResumeVisibility(View.GONE);
            resetProgress();
            setRestored(false);
        }

        // Queues one extra onRedraw(null) on a Handler for the current thread's Looper, so the
        // display is rebuilt from stored progress.
        Handler handler = new Handler();
        handler.postAtTime(
                () -> onRedraw(null), 1000
        );
    }

    /**
     * Просто метод паузы, возвращающий асану в начальное состояние
     */
    public void pauseTimer() throws AppException {
        // Same guard as the other logging methods: without a logger the pause cannot run, and it
        // fails with an unchecked exception.
        if (logger == null) {
            throw new AppRuntimeException(logger, "logcat is null in: FragmentTimer::PauseTimer()");
        }
        // Logging is switched off while this runs and the earlier state is put back in finally, so
        // the logTagged call is silenced. getSet, getTimer, connectUI and the rest repeat this
        // pattern.
        final boolean enabled = logger.isEnabled();
        logger.setEnabled(false);
        logger.logTagged("FragmentTimer::PauseTimer()", "Started: FragmentTimer::PauseTimer()");
        // Nested tasks are cancelled before the PlayingTask itself. With no task playing, the
        // empty catch swallows the resulting NullPointerException, so pausing while idle does
        // nothing here. Stored progress is not touched, so a later start continues from the saved
        // index, round and period.
        try {
            playingTask.cancelTasks();
            playingTask.cancel(true);
            playingTask = null;
        } catch (Throwable ignored) {
        }
        try {
            // resumeButton is null until connectUI has run, so this step is skipped when pausing
            // before the views exist.
            if (resumeButton != null) {
                setResumeVisibility(View.GONE);
            }
        } catch (OutOfMemoryError oome) {

            // With a logger present the OutOfMemoryError is handed to it and the method returns
            // normally.
            if (logger != null) {
                logger.handleOutOfMemory(oome);
            } else {
                throw new OutOfMemoryError("The out of memory issue in PauseTimer: \n" + oome);
            }

        } catch (Throwable throwable) {
            // Every other failure reaches the caller as a checked AppException.
            throw new AppException("FragmentTimer::PauseTimer(). Error PauseTimer: \n" + throwable);
        } finally {
            if (logger != null) {
                logger.setEnabled(enabled);
            }
        }
    }

    /**
     * Looks up the set whose id the activity keeps in its tokens under TOKEN_SET_ID_TO_PLAY. A
     * missing id and an unknown id both reach the caller as AppException.
     */
    public AsanaSet getSet() throws AppException {
        if (logger == null) {
            throw new AppRuntimeException(logger, "logcat is null in: FragmentTimer::getSet()");
        }
        final boolean enabled = logger.isEnabled();
        logger.setEnabled(false);
        logger.logTagged("FragmentTimer::getSet()", "Started: FragmentTimer::getSet()");
        try {
            // -1 marks "no set chosen". resetTimer removes the token, so after Back this always
            // throws, and onRedraw uses the same test to skip drawing.
            int set_id = activity.getTokens().getInt("TOKEN_SET_ID_TO_PLAY", -1);
            if (set_id == -1) {
                // The NullPointerException is caught just below and rewrapped, so callers see it
                // as an AppException.
                throw new NullPointerException("TOKEN_SET_ID_TO_PLAY");
            }

            AsanaSet set = activity.getSetById(set_id);
            if (set == null) {
                throw new AppException("There is no set with number " + set_id + " in the sets list");
            }
            return set;
        } catch (OutOfMemoryError oome) {

            if (logger != null) {
                logger.handleOutOfMemory(oome);
            } else {
                throw new OutOfMemoryError("The out of memory issue in getSet: \n" + oome);
            }

        } catch (Throwable throwable) {
            throw new AppException("FragmentTimer::getSet(). Error getSet: \n" + throwable);
        } finally {
            if (logger != null) {
                logger.setEnabled(enabled);
            }
        }
        // Reached only after an OutOfMemoryError was passed to the logger. The other paths either
        // return the set or throw.
        return null;
    }

    /**
     * Останавливает и сбрасывает таймер с «0»
     */
    public void resetTimer() {
        // Clears the chosen set, so onRedraw and getSet then treat the timer as having no set.
        activity.getTokens().remove("TOKEN_SET_ID_TO_PLAY");
        // Also drops the new-set flag and the metronome recognition token, so a later resume or
        // round starts without them.
        activity.getTokens().remove("TOKEN_NEW_SET");
        activity.getTokens().remove("TOKEN_RECOGNITION_METRONOM");

        // Same cancellation as in pauseTimer. With no task playing, the swallowed exception leaves
        // this a no-op.
        try {
            playingTask.cancelTasks();
            playingTask.cancel(true);
            playingTask = null;
        } catch (Throwable ignored) {
        }
        // Hides the resume button, zeroes index, period and repeat, and clears the restored flag.
        // The set id is already gone, so the redraw inside resetProgress only logs that there is
        // no set.
        setResumeVisibility(View.GONE);
        resetProgress();
        setRestored(false);
    }

    @Override
    public boolean onBackPressed() {
        // Back always stops playback and forgets the chosen set before returning false.
        resetTimer();
        return false;
    }

    /**
     * Creates the private preferences store once and caches it. It throws NullPointerException
     * while activity is unset, that is before registerForActivity has run.
     */
    public SharedPreferences getPreferences() {
        Context context = activity;
        if (context == null) {
            throw new NullPointerException("getSharedPreferences()");
        }
        if (preferences == null) {
            preferences = context.getSharedPreferences("TOKEN_TIMER_PREFERENCES", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * Reads the stored element index, 0 when absent, and writes the same value back with a
     * synchronous commit, so the key exists afterwards. This runs on the UI thread and on
     * background task threads alike.
     */
    public int getIndexInSet() {
        int value = getPreferences().getInt("TOKEN_TIMER_INDEX_IN_SET", initialValue);
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("TOKEN_TIMER_INDEX_IN_SET", value);
        editor.commit();

        return value;
    }

    /**
     * The three counters are zeroed in one commit and then redrawn. The next PlayingTask therefore
     * begins at the first element, first round, with no elapsed time.
     */
    public void resetProgress() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("TOKEN_TIMER_INDEX_IN_SET", initialValue);
        editor.putInt("TOKEN_TIMER_PERIOD", initialValue);
        editor.putInt("TOKEN_TIMER_CURRENT_REPEAT", initialValue);
        editor.commit();

        onRedraw(null);
    }

    /**
     * Milliseconds already elapsed in the current round. TimerAsyncTask writes it on every tick,
     * and advanceRepeat removes it so the next round reads 0.
     */
    public int getPeriod() {
        return getPreferences().getInt("TOKEN_TIMER_PERIOD", initialValue);
    }

    /**
     * Zero-based round index within the current element. Like getIndexInSet, it writes the read
     * value back, so the key exists after the first call.
     */
    public int getCurrentRepeat() {
        int value = getPreferences().getInt("TOKEN_TIMER_CURRENT_REPEAT", initialValue);
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("TOKEN_TIMER_CURRENT_REPEAT", value);
        editor.commit();

        return value;
    }

    /**
     * Serves two callers: with a menu event it presses the matching button, and with null it
     * redraws the timer from stored progress. It is called from the UI thread and from background
     * tasks, so all view changes are posted to the view's thread.
     */
    @Override
    public void onRedraw(MenuItemEvent menuItemEvent) {

        if (logger == null) {
            throw new AppRuntimeException(logger, "Невозможно использовать объект ЛОГИРОВАНИЕ в функции onRedraw()");
        }
        final boolean enabled = logger.isEnabled();

        logger.setEnabled(false);
        logger.logTagged("onRedraw()", "Запущена функция onRedraw()");
        try {
            // A menu item is turned into a click on its button, and only while that button is
            // enabled, so menu items and on-screen buttons go through the same listeners.
            if (menuItemEvent != null) {
                switch (menuItemEvent.itemId) {
                    // Item id 112 presses the resume button, but only while a task exists and the
                    // button is visible.
                    case 112:
                        if (playingTask != null && resumeButton != null) {
                            if (resumeButton.getVisibility() == View.VISIBLE) {
                                resumeButton.callOnClick();
                            }
                        }
                        break;
                    case (R.id.menuitem_pause):
                        if (pauseButton.isEnabled()) {
                            pauseButton.callOnClick();
                        }
                        break;
                    case (R.id.menuitem_start):
                        if (startButton.isEnabled()) {
                            startButton.callOnClick();
                        }
                        break;
                    case (R.id.menuitem_stop):
                        if (stopButton.isEnabled()) {
                            stopButton.callOnClick();
                        }
                        break;
                    // Any other id only shows a toast with the unhandled item id.
                    default:
                        if (logger != null) {
                            logger.toast("Unknown menu item: " + menuItemEvent.itemId);
                        }
                }


            } else if ((attached) && (getActivity() != null)) {

                boolean hasSet;
                try {
                    // Same -1 test as getSet, done here without the exception wrapping, to tell
                    // "no set" apart from a real failure.
                    if (activity.getTokens().getInt("TOKEN_SET_ID_TO_PLAY", -1) == -1) {
                        throw new NullPointerException("TOKEN_SET_ID_TO_PLAY");
                    }
                    hasSet = true;
                } catch (Exception ex) {
                    hasSet = false;
                }

                if (!hasSet) {
                    if (logger != null) {
                        logger.logDebug(this, "No set - back already pressed");
                    }
                } else {

                    // Each getter reads the stored index and the set again. The previous one is
                    // null at the first element and the next one is null at the last, and both
                    // show as empty text below.
                    TimerData timer = getTimer();
                    TimerData prevTimer = getPrevTimer();
                    TimerData nextTimer = getNextTimer();

                    String asanaNameText;
                    String nextAsanaNameText;
                    String prevAsanaNameText;


                    if (timer != null) {
                        asanaNameText = TimeFormatter.formatTitle(timer.getName());
                    } else {
                        asanaNameText = "";
                    }

                    if (nextTimer != null) {
                        nextAsanaNameText = TimeFormatter.formatTitle(nextTimer.getName());
                    } else {
                        nextAsanaNameText = "";
                    }

                    if (prevTimer != null) {
                        prevAsanaNameText = TimeFormatter.formatTitle(prevTimer.getName());
                    } else {
                        prevAsanaNameText = "";
                    }

                    // The countdown is element time minus elapsed period, floored at 0. With 30000
                    // ms and a stored period of 12500 it shows 17500; with a period of 31000 it
                    // shows 0.
                    long value = timer.getTime() - getPeriod(); //Возвращаем обратный отсчёт
                    String timerText = TimeFormatter.formatDuration(value < 0 ? 0 : value);

                    int currentRepeat = getCurrentRepeat() + 1; //Так как счёт идёт с 0
                    // The shown round is capped at repeatCount. With 3 rounds, the stored repeat
                    // reaches 3 after the last round, which would give 4, so the text stays 3/3.
                    String repeatText = "" + getString(R.string.text_round) + " "
                            + (currentRepeat > getTimer().repeatCount ? getTimer().repeatCount : currentRepeat)
                            + "/" + timer.repeatCount;
                    // Singular text for exactly one round, plural otherwise, for example "3" plus
                    // the plural string.
                    String roundsText = "" + timer.repeatCount + " "
                            + (timer.repeatCount == 1 ? getString(R.string.text_round) : getString(R.string.text_rounds));

                    // While nothing is playing, the repeat line shows the element's total rounds
                    // instead of the current round.
                    if (playingTask == null || playingTask.isCancelled()) {
                        repeatText = roundsText;
                    }

                    // Share of the round elapsed, truncated to an int percent: 12500 of 30000 ms
                    // gives 41. ratio is the share of rounds still left: after 1 of 3 rounds, (1 -
                    // 0.333) * 100 gives 66.
                    final int period = (int) ((float) getPeriod() / timer.getTime() * 100);
                    final int ratio = (int) ((1 - (float) getCurrentRepeat() / timer.repeatCount) * 100);

                    // timerText is set only after connectUI, so a redraw before the views are
                    // found does nothing.
                    if (this.timerText != null) {

                        // Final copies, because the Runnable below captures them after this
                        // method's locals are out of scope.
                        final String finalTimerText = timerText;
                        final String finalRepeatText = repeatText;
                        final String finalAsanaNameText = asanaNameText;
                        final String finalNextAsanaNameText = nextAsanaNameText;
                        final String finalPrevAsanaNameText = prevAsanaNameText;

                        // Posting to repeatText runs the view updates on that view's UI thread,
                        // even when onRedraw was called from a PlayingTask or TimerAsyncTask
                        // thread.
                        this.repeatText.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!timer.paused) { //Если это не пауза, то для неё это не нужно
                                        if (progressCircle != null) {
                                            progressCircle.setVisibility(View.VISIBLE);
                                        }
                                        if (FragmentTimer.this.asanaNameText != null) {
                                            FragmentTimer.this.asanaNameText.setText(finalAsanaNameText);
                                        }
                                        if (nextAsanaText != null) {
                                            nextAsanaText.setText(finalNextAsanaNameText);
                                        }
                                        if (prevAsanaText != null) {
                                            prevAsanaText.setText(finalPrevAsanaNameText);
                                        }

                                        if (progressCircle != null) {
                                            // Animated progress is only available from API 24 (N)
                                            // on. Older versions set the value without animation.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                progressCircle.setProgress(period, true);
                                            } else {
                                                progressCircle.setProgress(period);
                                            }
                                            // The secondary bar shows the rounds left, so it
                                            // shrinks as the element's rounds finish.
                                            progressCircle.setSecondaryProgress(ratio);
                                        }
                                        if (FragmentTimer.this.repeatText != null) {
                                            FragmentTimer.this.repeatText.setText(finalRepeatText);
                                        }
                                        if (FragmentTimer.this.timerText != null) {
                                            FragmentTimer.this.timerText.setText(finalTimerText);
                                        }

                                    } else { //Иначе, скрываем прогресс асаны
                                        if (FragmentTimer.this.asanaNameText != null) {
                                            // A pause element shows the pause string instead of
                                            // its name, blanks the repeat line and hides the
                                            // progress circle. The countdown and the neighbour
                                            // names are still shown.
                                            FragmentTimer.this.asanaNameText.setText(getString(R.string.pause));
                                        }
                                        if (nextAsanaText != null) {
                                            nextAsanaText.setText(finalNextAsanaNameText);
                                        }
                                        if (prevAsanaText != null) {
                                            prevAsanaText.setText(finalPrevAsanaNameText);
                                        }
                                        if (FragmentTimer.this.repeatText != null) {
                                            FragmentTimer.this.repeatText.setText("");
                                        }
                                        if (progressCircle != null) {
                                            progressCircle.setVisibility(View.GONE);
                                        }
                                        if (FragmentTimer.this.timerText != null) {
                                            FragmentTimer.this.timerText.setText(finalTimerText);
                                        }
                                    }

                                } catch (IllegalStateException ise) {
                                    if (logger != null) {
                                        logger.logDebug(this, "FragmentTimer::onRedraw()::run(): \n" + ise);
                                    }
                                } catch (Throwable throwable) {
                                    // Any other failure is rethrown on the UI thread as an
                                    // unchecked AppRuntimeException.
                                    throw new AppRuntimeException(logger, "FragmentTimer::onRedraw()::run(): \n" + throwable);
                                }
                            }
                        });
                    }
                }
            }
        } catch (OutOfMemoryError oome) {

            // Failures inside the try, including AppException from the getters, are logged and not
            // rethrown. Outside the posted Runnable, onRedraw throws only when the logger is
            // missing.
            if (logger != null) {
                logger.handleOutOfMemory(oome);
            } else {
                throw new OutOfMemoryError("Нехватка памяти при перерисовке фрагмента таймреа: \n" + oome);
            }

        } catch (IllegalStateException ise) {
            if (logger != null) {
                logger.logDebug(this, "onRedraw(): \n" + ise);
            }
        } catch (Throwable throwable) {
            String error = "FragmentTimer::onRedraw(): \n" + throwable;
            if (logger != null) {
                logger.logSourceError("onRedraw()", error);
            }
        } finally {
            if (logger != null) {
                logger.setEnabled(enabled);
            }
        }
    }

    /**
     * Maps the stored index to an element id through the set's element list, then asks the
     * activity for that element's TimerData. An index out of range fails in list.get and reaches
     * the caller as AppException.
     */
    public TimerData getTimer() throws AppException {
        if (logger == null) {
            throw new AppRuntimeException(logger, "logcat is null in: FragmentTimer::getTimer()");
        }
        final boolean enabled = logger.isEnabled();
        logger.setEnabled(false);

        logger.logTagged("FragmentTimer::getTimer()", "Started: FragmentTimer::getTimer()");
        try {

            int indexInSet = getIndexInSet();
            AsanaSet set = getSet();
            ArrayList<Integer> list = set.getElements();
            Integer timerId = list.get(indexInSet);
            return activity.getTimer(timerId);

        } catch (OutOfMemoryError oome) {

            if (logger != null) {
                logger.handleOutOfMemory(oome);
            } else {
                throw new OutOfMemoryError("The out of memory issue in getTimer: \n" + oome);
            }

        } catch (Throwable throwable) {
            throw new AppException("FragmentTimer::getTimer(). Error getTimer: \n" + throwable);
        } finally {
            if (logger != null) {
                logger.setEnabled(enabled);
            }
        }
        return null;
    }

    public TimerData getPrevTimer() throws AppException {
        if (logger == null) {
            throw new AppRuntimeException(logger, "logcat is null in: FragmentTimer::getPrevTimer()");
        }
        final boolean enabled = logger.isEnabled();
        logger.setEnabled(false);

        logger.logTagged("FragmentTimer::getPrevTimer()", "Started: FragmentTimer::getPrevTimer()");
        try {

            int indexInSet = getIndexInSet();

            // At the first element there is no previous one, so null is returned without reading
            // the set.
            if (indexInSet == 0) {
                return null;
            }

            AsanaSet set = getSet();
            ArrayList<Integer> list = set.getElements();
            Integer timerId = list.get(indexInSet - 1);
            return activity.getTimer(timerId);

        } catch (OutOfMemoryError oome) {

            if (logger != null) {
                logger.handleOutOfMemory(oome);
            } else {
                throw new OutOfMemoryError("The out of memory issue in getTimer: \n" + oome);
            }

        } catch (Throwable throwable) {
            throw new AppException("FragmentTimer::getPrevTimer(). Error getTimer: \n" + throwable);
        } finally {
            if (logger != null) {
                logger.setEnabled(enabled);
            }
        }
        return null;
    }

    public TimerData getNextTimer() throws AppException {
        if (logger == null) {
            throw new AppRuntimeException(logger, "logcat is null in: FragmentTimer::getNextTimer()");
        }
        final boolean enabled = logger.isEnabled();
        logger.setEnabled(false);

        logger.logTagged("FragmentTimer::getNextTimer()", "Started: FragmentTimer::getNextTimer()");
        try {

            int indexInSet = getIndexInSet();
            AsanaSet set = getSet();
            ArrayList<Integer> list = set.getElements();

            // Null only when the index is exactly the last one. An index past the end fails in
            // list.get and comes back as AppException.
            if (indexInSet == list.size() - 1) {
                return null;
            }

            Integer timerId = list.get(indexInSet + 1);
            return activity.getTimer(timerId);

        } catch (OutOfMemoryError oome) {

            if (logger != null) {
                logger.handleOutOfMemory(oome);
            } else {
                throw new OutOfMemoryError("The out of memory issue in getTimer: \n" + oome);
            }

        } catch (Throwable throwable) {
            throw new AppException("FragmentTimer::getNextTimer(). Error getTimer: \n" + throwable);
        } finally {
            if (logger != null) {
                logger.setEnabled(enabled);
            }
        }
        return null;
    }

    /**
     * Number of elements in the chosen set. doInBackground uses it as its loop bound and
     * moveToNextTimer as its end test.
     */
    public int getTimersCount() throws AppException {
        if (logger == null) {
            throw new AppRuntimeException(logger, "logcat is null in: FragmentTimer::getTimersCount()");
        }
        final boolean enabled = logger.isEnabled();
        logger.setEnabled(false);

        logger.logTagged("FragmentTimer::getTimersCount()", "Started: FragmentTimer::getTimersCount()");
        try {

            return getSet().getElements().size();

        } catch (OutOfMemoryError oome) {

            if (logger != null) {
                logger.handleOutOfMemory(oome);
            } else {
                throw new OutOfMemoryError("The out of memory issue in getTimersCount: \n" + oome);
            }

        } catch (Throwable throwable) {
            throw new AppException("FragmentTimer::getTimersCount(). Error getTimersCount: \n" + throwable);
        } finally {
            if (logger != null) {
                logger.setEnabled(enabled);
            }
        }
        return 0;
    }

    @Override
    public int getMenuResId() {
        // The menu whose item ids onRedraw turns into button clicks.
        return R.menu.menu_timer;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // attached is set before the toast. The logger is normally still null here, because it is
        // only fetched in onResume, so the first attach shows no toast.
        attached = true;
        if (logger != null) {
            logger.toast("OnAttach");
        }
    }

    /**
     * Метод формального ухода фрагмента с экрана
     */
    @Override
    public void onDetach() {
        // Cleared before super.onDetach, so redraws still coming from background tasks stop
        // drawing from this point on.
        attached = false;
        super.onDetach();
    }

    /**
     * Назначает обработчики нажатий панели и кнопок таймера
     */
    public void bindClickListeners() {

        // The proxy listener is created once and reused on later resumes. The four button
        // listeners are made anew each time connectUI has found fresh views.
        if (clickListener == null) {
            clickListener = new TimerProxyClickListener(this);
        }

        panel.setOnClickListener(clickListener);

        // The same two listener classes serve four buttons, told apart by the second argument.
        resumeButton.setOnClickListener(new TimerStopClickListener(this, 0));
        startButton.setOnClickListener(new TimerStartClickListener(this, 0));
        stopButton.setOnClickListener(new TimerStopClickListener(this, 1));
        pauseButton.setOnClickListener(new TimerStartClickListener(this, 1));
    }

    /**
     * Сохранение статуса паузы при скрытии окна
     * При скрытии окна, сразу же ставим на паузу
     */
    @Override
    public void onPause() {
        if (logger != null) {
            logger.logDebug(this, "Timer::onPause");
        }

        // Read before pauseTimer, because pauseTimer hides the button and setResumeVisibility
        // would store false. Saving the earlier value lets connectUI show the button again on
        // return.
        boolean isResume = resumeButton.getVisibility() == View.VISIBLE;

        try {
            pauseTimer();
        } catch (AppException e) {
            // A failed pause is only printed, so onPause still reaches super.onPause, which
            // Android requires.
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("TOKEN_IS_RESUME", isResume);
        editor.commit();

        // Marks the round as restored. The next PlayingTask then treats even the first round of
        // the first element as a continuation when it decides whether to start the progress task.
        setRestored(true);
        super.onPause();
    }

    /**
     * Запрашиваем соединение с Activity, создаём ссылку на логгер
     */
    public void registerForActivity() {
        //Подключаемся к Activity. Нужно сначала это, чтобы ссылку на логгер получить
        try {
            // A host that is not JavaAsanaVoiceTimerMainActivity fails the cast. The catch below
            // rethrows that failure as AppRuntimeException.
            activity = (JavaAsanaVoiceTimerMainActivity) getActivity();
            if (activity == null) {
                throw new AppRuntimeException("activity is NULL in TimeFragment.");
            } else {
                logger = activity.getLogger();
                // The shared logger is switched off here. The methods above save and restore its
                // state around their own work.
                logger.setEnabled(false);
                activity.getTokens().putBoolean("TOKEN_NEW_ITEM", false);
                activity.registerFragment(this);
            }
        } catch (Exception ex) {
            throw new AppRuntimeException(logger, "Error TimerFragment::registerForActivity: \n" + ex);
        }
    }

    /**
     * Управляет видимостью кнопки возобновления и сохраняет её состояние.
     * @param visibility - константа видимости View: VISIBLE, GONE, INVISIBLE.
     */
    public void setResumeVisibility(int visibility) {
        // Stores true for VISIBLE and for INVISIBLE, and false only for GONE. connectUI later maps
        // the stored flag back to VISIBLE or GONE.
        resumeButton.setVisibility(visibility);

        boolean value = resumeButton.getVisibility() != View.GONE;

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("TOKEN_IS_RESUME", value);
        editor.commit();
    }

    /**
     * Выбирает существующие элементы описания на экране.
     */
    public void connectUI(View rootView) throws AppException {
        // Finds and checks every required view. A missing one throws an AppException naming its
        // id, which the catch below wraps again.
        if (logger == null) {
            throw new AppRuntimeException(logger, "logcat is null in: FragmentTimer::connectUI()");
        }
        final boolean enabled = logger.isEnabled();
        logger.setEnabled(false);
        logger.logTagged("FragmentTimer::connectUI()", "Started: FragmentTimer::connectUI()");
        try {
            panel = rootView.findViewById(R.id.panel_timer);

            resumeButton = rootView.findViewById(R.id.button_resume);
            if (resumeButton == null) {
                throw new AppException("R.id.button_resume");
            }

            // Loaded once per connectUI and started on the resume button only by showResumeButton.
            resumeAnimator = AnimatorInflater
                    .loadAnimator(activity, R.animator.resume_animation);
            if (resumeAnimator == null) {
                throw new NullPointerException("R.animator.resume_animation");
            }

            // Restores the resume button saved by onPause or setResumeVisibility. A first run
            // without the key shows it hidden.
            boolean visibility = getPreferences().getBoolean("TOKEN_IS_RESUME", false);
            setResumeVisibility(visibility ? View.VISIBLE : View.GONE);

            timerText = rootView.findViewById(R.id.textTimerValue);
            if (timerText == null) {
                throw new AppException("R.id.textTimerValue");
            }

            startButton = rootView.findViewById(R.id.bStart);
            if (startButton == null) {
                throw new AppException("R.id.bStart");
            }
            // The start button is re-enabled on each connect. PlayingTask.onPostExecute does the
            // same when a set finishes.
            startButton.setEnabled(true);
            stopButton = rootView.findViewById(R.id.bStop);
            if (stopButton == null) {
                throw new AppException("R.id.bStop");
            }
            pauseButton = rootView.findViewById(R.id.bPause);
            if (pauseButton == null) {
                throw new AppException("R.id.bPause");
            }

            repeatText = rootView.findViewById(R.id.textTimerRepeat);
            if (repeatText == null) {
                throw new AppException("R.id.textRepeat");
            }

            progressCircle = rootView.findViewById(R.id.progressCircle);
            if (progressCircle == null) {
                throw new AppException("R.id.progressCircle");
            }

            asanaNameText = rootView.findViewById(R.id.text_asana_name);
            if (asanaNameText == null) {
                throw new AppException("R.id.text_asana_name");
            }
            prevAsanaText = rootView.findViewById(R.id.text_asana_name_prev);
            if (prevAsanaText == null) {
                throw new AppException("R.id.text_asana_name_prev");
            }
            nextAsanaText = rootView.findViewById(R.id.text_asana_name_next);
            if (nextAsanaText == null) {
                throw new AppException("R.id.text_asana_name_next");
            }

            // Shown by default. onRedraw hides it again while a pause element is shown.
            progressCircle.setVisibility(View.VISIBLE);
        } catch (OutOfMemoryError oome) {

            if (logger != null) {
                logger.handleOutOfMemory(oome);
            } else {
                throw new OutOfMemoryError("The out of memory issue in connectUI: \n" + oome);
            }

        } catch (Throwable throwable) {
            throw new AppException("FragmentTimer::connectUI(). Error connectUI: \n" + throwable);
        } finally {
            if (logger != null) {
                logger.setEnabled(enabled);
            }
        }
    }

    /**
     * Переходит к следующему таймеру набора, если он есть
     *
     * @return false, если набор закончился
     */
    public Boolean moveToNextTimer() throws AppException {
        // With 4 elements and index 3, nextTimerIndex is 4, which is not below 4, so it returns
        // false and nothing is stored. Otherwise it moves the index on and zeroes repeat and
        // period in one commit.
        int nextTimerIndex = getIndexInSet() + 1;
        if (nextTimerIndex >= getTimersCount()) {
            return Boolean.FALSE;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("TOKEN_TIMER_INDEX_IN_SET", nextTimerIndex);
        editor.putInt("TOKEN_TIMER_CURRENT_REPEAT", initialValue);
        editor.putInt("TOKEN_TIMER_PERIOD", initialValue);
        editor.commit();

        // Cleared so that later rounds decide on fresh progress. For index above 0 the
        // progress-task test in doInBackground still passes through the index check.
        setRestored(false);
        return Boolean.TRUE;
    }

    /**
     * Говорит, что при прежнем выходе из приложения асана не была завершена
     */
    public void setRestored(boolean value) {
        // Read by doInBackground: when true, the first round of the first element is also treated
        // as a resumed one.
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("TOKEN_IS_RESTORED", value);
        editor.commit();
    }

    /**
     * Воспроизводит номер текущего раунда
     */
    public void playRoundSound() {

        // Current zero-based round, read from preferences.
        int round = (byte) getCurrentRepeat();

        // With TOKEN_SOUND off only the bell plays. With it on, rounds 0 to 19 play a round clip
        // followed by the matching number clip, and any later round falls back to the bell.
        if (!activity.getTokens().getBoolean("TOKEN_SOUND", true)) {

            activity.playSounds(activity, "R.raw.bell", true, new int[]{R.raw.bell});

        } else {
            switch (round) {
                case (0):
                    activity.playSounds(activity, "R.raw.round01", true, new int[]{R.raw.round, R.raw.n01});
                    break;
                case (1):
                    activity.playSounds(activity, "R.raw.round02", true, new int[]{R.raw.round, R.raw.n02});
                    break;
                case (2):
                    activity.playSounds(activity, "R.raw.round03", true, new int[]{R.raw.round, R.raw.n03});
                    break;
                case (3):
                    activity.playSounds(activity, "R.raw.round04", true, new int[]{R.raw.round, R.raw.n04});
                    break;
                case (4):
                    activity.playSounds(activity, "R.raw.round05", true, new int[]{R.raw.round, R.raw.n05});
                    break;
                case (5):
                    activity.playSounds(activity, "R.raw.round06", true, new int[]{R.raw.round, R.raw.n06});
                    break;
                case (6):
                    activity.playSounds(activity, "R.raw.round07", true, new int[]{R.raw.round, R.raw.n07});
                    break;
                case (7):
                    activity.playSounds(activity, "R.raw.round08", true, new int[]{R.raw.round, R.raw.n08});
                    break;
                case (8):
                    activity.playSounds(activity, "R.raw.round09", true, new int[]{R.raw.round, R.raw.n09});
                    break;
                case 9:
                    activity.playSounds(activity, "R.raw.round10", true, new int[]{R.raw.round, R.raw.n10});
                    break;
                case 10:
                    activity.playSounds(activity, "R.raw.round11", true, new int[]{R.raw.round, R.raw.n11});
                    break;
                case 11:
                    activity.playSounds(activity, "R.raw.round12", true, new int[]{R.raw.round, R.raw.n12});
                    break;
                case 12:
                    activity.playSounds(activity, "R.raw.round13", true, new int[]{R.raw.round, R.raw.n13});
                    break;
                case 13:
                    activity.playSounds(activity, "R.raw.round14", true, new int[]{R.raw.round, R.raw.n14});
                    break;
                case 14:
                    activity.playSounds(activity, "R.raw.round15", true, new int[]{R.raw.round, R.raw.n15});
                    break;
                case 15:
                    activity.playSounds(activity, "R.raw.round16", true, new int[]{R.raw.round, R.raw.n16});
                    break;
                case 16:
                    activity.playSounds(activity, "R.raw.round17", true, new int[]{R.raw.round, R.raw.n17});
                    break;
                case 17:
                    activity.playSounds(activity, "R.raw.round18", true, new int[]{R.raw.round, R.raw.n18});
                    break;
                case 18:
                    activity.playSounds(activity, "R.raw.round19", true, new int[]{R.raw.round, R.raw.n19});
                    break;
                case 19:
                    activity.playSounds(activity, "R.raw.round20", true, new int[]{R.raw.round, R.raw.n20});
                    break;
                default:
                    activity.playSounds(activity, "R.raw.bell", true, new int[]{R.raw.bell});
                    break;
            }
        }

        // Waits in 250 ms steps until the activity has no player task, so the announcement ends
        // before TimerAsyncTask takes its start time. An interrupt returns at once.
        synchronized (activity.playerLock) {
            while (activity.playerTask != null) {
                try {
                    activity.playerLock.wait(250);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Runs the whole set: for each element it announces the element and runs its rounds one
     * TimerAsyncTask at a time, then plays a closing sound. elapsed and startTime live here and
     * are written by the nested TimerAsyncTask.
     */
    public final class PlayingTask extends AsyncTask<Void, Void, Throwable> {

        public final FragmentTimer owner = FragmentTimer.this;
        public final AppLogger logger;
        public TimerUpdateTask progressTask;
        public TimerAsyncTask timerTask;
        public long elapsed = 0;
        public long startTime = 0;

        /**
         * Between two rounds: shows the resume button, whose tap lets the waiting player go on.
         */
        public void showResumeButton() {
            setResumeVisibility(View.VISIBLE);
            resumeAnimator.setTarget(resumeButton);
            resumeAnimator.start();
            onRedraw(null);
        }

        /**
         * Отменяет вложенные задачи и текущее воспроизведение
         */
        public void cancelTasks() {
            // Also cancels the activity's current sound. cancel(true) interrupts a sleeping
            // TimerAsyncTask; its loop then breaks, and AsyncTask calls its onCancelled instead of
            // onPostExecute.
            if (progressTask != null) {
                progressTask.cancel(true);
                progressTask = null;
            }
            if (timerTask != null) {
                timerTask.cancel(true);
                timerTask = null;
            }
            if (activity.playerTask != null) {
                activity.playerTask.cancel(true);
                activity.playerTask = null;
            }
        }

        @Override
        protected Throwable doInBackground(Void... voids) {
            if (logger == null) {
                throw new AppRuntimeException(logger, "logcat is null in: TimerTask::doInBackground()");
            }
            final boolean enabled = logger.isEnabled();
            logger.setEnabled(false);

            logger.logTagged("TimerTask::doInBackground()", "Started: TimerTask::doInBackground()");
            try {
                // The set length is read once. A set changed during playback is not seen by the
                // loop bound.
                int setLength = getTimersCount();

                // Outer loop, one pass per element, starting from the stored index, so a restarted
                // task continues where the last one stopped.
                outer:
                while (!this.isCancelled() && getIndexInSet() < setLength) {

                    onRedraw(null);

                    // The element is announced only when it starts fresh (period 0) and voice is
                    // on: the new-asana clip, or the pause clip for a pause element.
                    if ((getPeriod() == 0) && !isCancelled() &&
                            activity.getTokens().getBoolean("TOKEN_SOUND", true)) {

                        if (!getTimer().paused) {

                            activity.playSounds(activity, "R.raw.new_asana", true, new int[]{R.raw.new_asana});

                        } else {

                            activity.playSounds(activity, "R.raw.pause", true, new int[]{R.raw.pause});
                        }
                    }

                    // Inner loop, one pass per round, ending when the stored repeat reaches the
                    // element's repeatCount. getTimer is read again on each test.
                    while (!isCancelled() && getCurrentRepeat() < getTimer().repeatCount) {

                        // Made before the wait below, so its constructor captures the period and
                        // metronome interval as they stand now.
                        timerTask = new TimerAsyncTask();

                        // Starts the progress task and waits on timerLock only for a non-pause
                        // element whose round begins fresh and is not the very first round of a
                        // new run. Round 0 of element 0 on a new start skips it. Round 1 of
                        // element 0, or round 0 of element 0 after onPause marked it restored,
                        // goes through it.
                        if (!getTimer().paused && (getPeriod() == 0)
                                && (getCurrentRepeat() != 0 || (getIndexInSet() != 0 || getPreferences().getBoolean("TOKEN_IS_RESTORED", false)))) {

                            getTimer().getName();

                            progressTask = new TimerUpdateTask(PlayingTask.this);
                            progressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            synchronized (JavaAsanaVoiceTimerMainActivity.timerLock) {
                                try {
                                    JavaAsanaVoiceTimerMainActivity.timerLock.wait();
                                } catch (InterruptedException e) {
                                    // An interrupt while waiting, as from cancel(true), ends the
                                    // whole task with the InterruptedException.
                                    return e;
                                }
                            }

                        }

                        //Переходим в новом потоке
                        timerTask.execute();

                        // Waits until TimerAsyncTask.onPostExecute calls notifyAll on the main
                        // thread. An interrupt instead falls through to the isCancelled check just
                        // below.
                        synchronized (JavaAsanaVoiceTimerMainActivity.timerLock) {
                            try {
                                JavaAsanaVoiceTimerMainActivity.timerLock.wait();
                            } catch (InterruptedException e) {
                                // ожидание прервано – продолжаем
                            }
                        }//sync

                        // A cancelled round neither advances the repeat nor the element. Its
                        // stored period stays, so a restart resumes mid-round.
                        if (isCancelled()) {
                            break outer;
                        }

                        // Counts the round as finished, drops the stored period and redraws.
                        advanceRepeat();
                    } // repeat

                    if (isCancelled()) {
                        break;
                    }

                    // At the last element moveToNextTimer returns false and the set is complete.
                    if (!moveToNextTimer()) {
                        break;
                    }

                }

                // Completion sound: a ding with voice off or the time-is-up clip with voice on.
                // Both are waited for in 250 ms steps before the final redraw.
                if (!isCancelled()) {
                    if (!activity.getTokens().getBoolean("TOKEN_SOUND", true)) {

                        activity.playSounds(activity, "R.raw.ding", true, new int[]{R.raw.ding});
                        synchronized (activity.playerLock) {
                            while (activity.playerTask != null) {
                                try {
                                    activity.playerLock.wait(250);
                                } catch (InterruptedException e) {
                                    break;
                                }
                            }
                        }

                    } else {

                        activity.playSounds(activity, "R.raw.time_is_up", true, new int[]{R.raw.time_is_up});
                        synchronized (activity.playerLock) {
                            while (activity.playerTask != null) {
                                try {
                                    activity.playerLock.wait(250);
                                } catch (InterruptedException e) {
                                    break;
                                }
                            }
                        }

                    }

                    onRedraw(null);
                    // Null tells onPostExecute that the set ended normally. It then resets
                    // progress and re-enables Start.
                    return null;
                }

                // Reached only when the task was cancelled.
                return new InterruptedException("interrupted");

            } catch (OutOfMemoryError oome) {

                // With a logger, an OutOfMemoryError is handled and the task ends with null.
                if (logger != null) {
                    logger.handleOutOfMemory(oome);
                } else {
                    throw new OutOfMemoryError("The out of memory issue in call: \n" + oome);
                }

            } catch (Throwable throwable) {

                // Other failures, including AppException from the getters, are logged and
                // returned. onPostExecute then shows an error toast and throws.
                String error = "TimerTask::doInBackground(). Error call: \n" + throwable;

                if (logger != null) {
                    logger.logError(PlayingTask.this, error);
                }
                return new AppException(error);

            } finally {
                if (logger != null) {
                    logger.setEnabled(enabled);
                }
            }
            return null;
        }

        /**
         * Это выполняется один раз перед любым таймером.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground and writes the stored index back, so the
            // key exists before the background loop reads it.
            int indexInSet = getPreferences().getInt("TOKEN_TIMER_INDEX_IN_SET", initialValue);
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putInt("TOKEN_TIMER_INDEX_IN_SET", indexInSet);
            editor.commit();
        }

        /**
         * Вызывается по окончании проигрывания набора
         *
         * @param throwable ошибка проигрывания или null
         */
        @Override
        protected void onPostExecute(Throwable throwable) {
            try {
                // Null and InterruptedException count as a normal end. Any other result shows a
                // toast and then throws, but only after the finally block has cleaned up.
                if (throwable != null && !(throwable instanceof InterruptedException)) {
                    if (logger != null) {
                        logger.showToast("ERROR IN PLAYING TASK", 2, true, false);
                    }
                    throw new AppRuntimeException(logger, "PlayingTask::onPostExecute(): \n" + throwable);
                }
            } finally {
                try {
                    // Cleanup for every outcome: cancel the fragment's current task's nested tasks
                    // and sound, reset progress to the first element, and re-enable Start.
                    playingTask.cancelTasks();
                    cancel(true);
                    resetProgress();
                    startButton.setEnabled(true);
                    super.onPostExecute(throwable);
                } catch (Exception ex) {
                    throw new AppRuntimeException(logger, "PlayingTask::onPostExecute()::finally: \n" + ex);
                }
            }
        }

        public PlayingTask(AppLogger logger) {
            // The logger is required and kept final, because doInBackground reads it from its own
            // thread.
            if (logger == null) {
                throw new AppRuntimeException(logger, "TimerTask::TimerTask()::logcat == null");
            }
            this.logger = logger;
        }

        public void advanceRepeat() {
            // Moves to the next round: stored repeat 1 becomes 2 and the period key is removed, so
            // getPeriod reads 0. The next round's start is then seen as fresh and its round number
            // is spoken.
            int currentRepeat = getCurrentRepeat() + 1;
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.remove("TOKEN_TIMER_PERIOD");
            editor.putInt("TOKEN_TIMER_CURRENT_REPEAT", currentRepeat);
            editor.commit();

            onRedraw(null);
        }

        /**
         * Runs one round: it sleeps in 200 ms steps, counts elapsed time from a backdated start,
         * plays metronome ticks, and stores the period each step. Its onPostExecute wakes the
         * waiting PlayingTask.
         */
        public final class TimerAsyncTask extends AsyncTask<Void, Void, Throwable> {

            /**
             * Elapsed milliseconds already stored when the round was created. It is non-zero when
             * a paused round is started again.
             */
            public int periodMs;
            public long tickIntervalMs = initialValue;
            public long nextTickTime = initialValue;

            /**
             * Taken from the pause flag at creation. A pause element's round ends without the
             * closing bell.
             */
            public boolean silent = false;

            public TimerAsyncTask() {
                try {
                    silent = getTimer().paused;
                    periodMs = getPeriod();
                    // The metronome interval is the element's mode in seconds. 0 means no
                    // metronome.
                    tickIntervalMs = getTimer().mode * 1000;
                    if (tickIntervalMs == 0) {
                        nextTickTime = initialValue;
                    } else {
                        // First tick after the time already elapsed: periodMs 7300 with a 2000 ms
                        // interval gives (3 + 1) * 2000 = 8000. From a fresh start, periodMs 0
                        // gives 2000.
                        nextTickTime = (periodMs / tickIntervalMs + 1) * tickIntervalMs;
                    }
                } catch (AppException e) {
                    throw new AppRuntimeException(logger, "TimerAsyncTask::TimerAsyncTask(): \n" + e);
                }
            }

            @Override
            protected Throwable doInBackground(Void... args) {
                try {

                    // The round number is spoken only when a non-pause round starts fresh.
                    // playRoundSound blocks until the clip ends.
                    if (!getTimer().paused && (getPeriod() == 0)) {
                        playRoundSound();
                    }
                    // Backdated by the stored period, so elapsed continues from it: with 7300
                    // stored, the first measurement is about 7300 plus the time since.
                    startTime = Calendar.getInstance().getTimeInMillis() - getPeriod();

                    try {
                        // Half-second delay before timing starts. An interrupt here is ignored.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // пауза прервана – продолжаем
                    }

                    // With a metronome, the recognition token is set and the activity asked to
                    // update recognition. Both onPostExecute and onCancelled remove the token
                    // again.
                    if (tickIntervalMs > 0) {
                        activity.getTokens().putBoolean("TOKEN_RECOGNITION_METRONOM", false);
                        activity.updateRecognition();
                    }

                    // Every 200 ms: measure elapsed time, play a due tick, store the period and
                    // redraw, until elapsed reaches the element's time. An interrupt from
                    // cancel(true) cancels the task and leaves the loop.
                    do {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            if (logger != null) {
                                logger.logDebug(this, "Interrupted!");
                            }
                            cancel(true);
                            break;
                        }
                        long currentTime = Calendar.getInstance().getTimeInMillis();
                        elapsed = currentTime - startTime;

                        // At most one tick per step. If more than one interval has passed,
                        // nextTickTime moves by one interval each step and catches up over several
                        // steps.
                        if (tickIntervalMs > 0 && elapsed >= nextTickTime) {
                            try {
                                activity.playSounds(activity, "metronom", false, new int[]{R.raw.dong2});
                            } catch (Throwable throwable) {
                                if (logger != null) {
                                    logger.logError(this, "Cannot play tikPlayer");
                                }
                            }
                            nextTickTime += tickIntervalMs;
                        }

                        // Stored on every step, so onRedraw shows it and a pause or restart
                        // resumes from this point.
                        SharedPreferences.Editor editor = getPreferences().edit();
                        editor.putInt("TOKEN_TIMER_PERIOD", (int) elapsed);
                        editor.commit();
                        onRedraw(null);

                        // Returns right after storing, so the period kept is the last one
                        // measured. The null result goes to onCancelled.
                        if (isCancelled()) return null;

                    } while (elapsed < getTimer().getTime());

                    // Cleared once the round is over.
                    nextTickTime = 0;

                    // A completed non-pause round rings the bell and waits for it. Interrupts are
                    // ignored here and the wait goes on until the player task is gone.
                    if (!isCancelled() && !silent) {

                        activity.playSounds(activity, "end round bell", true, new int[]{R.raw.bell});
                        synchronized (activity.playerLock) {
                            while (activity.playerTask != null) {
                                try {
                                    activity.playerLock.wait(250);
                                } catch (InterruptedException e) {
                                    // ждём окончания звука дальше
                                }
                            }
                        }

                    }

                } catch (AppException e) {
                    // Getter failures are returned, and onPostExecute turns them into an
                    // AppRuntimeException.
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Throwable throwable) {
                // The finally block runs even when the result holds an error, so the metronome is
                // released and the waiting PlayingTask is woken before the exception propagates.
                try {
                    if (throwable != null) {
                        throw new AppRuntimeException(logger, "TimerAsyncTask::onPostExecute(): \n" + throwable);
                    }
                } finally {
                    if (tickIntervalMs > 0) {
                        activity.getTokens().remove("TOKEN_RECOGNITION_METRONOM");
                        activity.updateRecognition();
                        activity.showMessage("Metronom off");
                    }
                    // Wakes PlayingTask from its wait on timerLock, letting it count the round and
                    // go on.
                    synchronized (JavaAsanaVoiceTimerMainActivity.timerLock) {
                        JavaAsanaVoiceTimerMainActivity.timerLock.notifyAll();
                    }
                    super.onPostExecute(throwable);
                }
            }

            /**
             * A paused or stopped round gets no onPostExecute: the metronome's hold on recognition
             * ends here.
             */
            @Override
            protected void onCancelled(Throwable throwable) {
                // It does not notify timerLock. A PlayingTask cancelled with interruption leaves
                // its wait through InterruptedException instead.
                if (tickIntervalMs > 0) {
                    activity.getTokens().remove("TOKEN_RECOGNITION_METRONOM");
                    activity.updateRecognition();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }
    }

}
