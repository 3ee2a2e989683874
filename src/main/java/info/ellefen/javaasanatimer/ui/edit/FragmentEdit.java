/*
 * Lets the user edit one timer's name, its time as hours, minutes and seconds, its repeat count
 * and its metronome value, or only the time when the item is a pause. onCreateView inflates the
 * layout and keeps the saved bundle. onResume binds the host activity and logger, reads the
 * session tokens and wires the widgets. It then builds the working copy data and the snapshot
 * oldData, and redraws. Touch wheels and text watchers change data. saveChanges writes data to the
 * activity, onCancel puts oldData back, and onNeedToSaveChanges compares the two.
 */
package info.ellefen.javaasanatimer.ui.edit;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.base.BaseFragment;

import callbacks.ValueListener;

import events.ListenerEvent;

import app.error.AppException;
import app.error.AppRuntimeException;

import app.click.ClickRelay;
import handlers.NameFocusListener;

import info.ellefen.javaasanatimer.ActivityCallback;
import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.R;

import app.edit.listeners.DefaultValueFocusListener;
import app.edit.listeners.IntegerTextWatcher;
import app.edit.listeners.NoOpSeekBarListener;
import app.edit.listeners.RedrawTextWatcher;
import app.edit.listeners.RepeatSliderListener;
import app.edit.listeners.ScrollTouchListener;
import app.edit.listeners.TextSyncWatcher;

import info.ellefen.logging.AppLogger;

import lombok.SneakyThrows;

import menu.MenuItemEvent;

import app.timer.data.TimerData;

import format.TimeFormatter;

import java.util.Vector;

/**
 * Изменение параметров элемента (Имя, требуемое время, количество повторений,
 * режим "постоянный метроном"
 */
public class FragmentEdit extends BaseFragment {
    public final static int DEFAULT_INDEX = 0;

    /**
     * The widget fields are looked up in connectUi on every onResume and stay null until then,
     * which is why the redraw and listener code checks many of them.
     */
    public EditText metronomInput;
    public EditText asanaNameInput;
    public SeekBar repeatSlider;
    /**
     * The value views hold the current component of the time; the Prev and Next views hold its
     * neighbours, or an arrow once the range ends (see updateTimeViews).
     */
    public TextView hourValue, minutesValue, secondsValue;
    public TextView hourPrev, minutesPrev, secondsPrev;
    public TextView hourNext, minutesNext, secondsNext;
    public Button saveButton;
    public TextView repeatValue;
    public ConstraintLayout panelFields;

    //Слушатели событий
    public NoOpSeekBarListener noOpSliderListener;
    /**
     * These listeners are created once in switchOnListeners and reused, so switchOffListeners
     * removes the same watcher instances that were added.
     */
    public NameFocusListener nameFocusListener;
    public DefaultValueFocusListener repeatFocusListener, metronomFocusListener;
    public TextSyncWatcher nameWatcher;
    public RedrawTextWatcher repeatWatcher;
    public IntegerTextWatcher metronomWatcher;
    public RepeatSliderListener repeatSliderListener;
    public ClickRelay saveClickListener;
    public ScrollTouchListener hourTouchListener, minutesTouchListener, secondsTouchListener;

    /**
     * Both flags are reloaded from the activity tokens on each onResume. isPause chooses the
     * reduced layout in connectUi; isNewItem makes onNeedToSaveChanges report changes and makes
     * onCancel discard the timer.
     */
    public boolean isPause = false;
    public boolean isNewItem = false;
    public View rootView;
    /**
     * data is the working copy that the listeners change; oldData is the snapshot used for change
     * detection and for restoring on cancel, and it is replaced after each save.
     */
    public TimerData data, oldData;
    public Bundle savedState;  //Сохранённое состояние (savedInstanceState), полученное в onCreateView

    //Ссылка на логгер активити
    public AppLogger logcat;
    public JavaAsanaVoiceTimerMainActivity mainActivity;// Сcылка на активити хоста

    /**
     * Builds the edit session each time the fragment resumes. The working copy is chosen in this
     * order: the fields kept by this same instance, then values rebuilt from the saved bundle,
     * then a fresh clone of the stored timer.
     */
    @Override
    public final void onResume() {
        super.onResume();
        try {
            // Must run first, because every later step uses mainActivity and logcat, which this
            // call fills in.
            setupActivityAndLogCat();
            if (mainActivity != null) {
                mainActivity.onFragmentResumed("FragmentEdit::onResume()");
                // The tokens are read before connectUi because connectUi picks the visible widgets
                // from isPause.
                isPause = mainActivity.getTokens().getBoolean("TOKEN_TIMER_IS_PAUSE", false);
                isNewItem = mainActivity.getTokens().getBoolean("TOKEN_NEW_ITEM", false);
                this.connectUi(rootView);

                //after turning the screen, if some data changed, we need to show it. And if it is just clone - fill it
                int workId = mainActivity.getTokens().getInt("TOKEN_TIMER_ID_TO_EDIT", -1);
                // -1 is the default for an absent token, meaning the activity named no timer to
                // edit.
                if (workId == -1)
                    throw new NullPointerException("TOKEN_TIMER_ID_TO_EDIT");

                TimerData originalData;
                // A non-null data means this instance kept its fields (a resume without
                // recreation), so the edits in progress and their snapshot are kept as they are.
                if (data != null)  //a resume of the same fragment keeps the data being edited
                    originalData = oldData;
                else if (savedState != null) {
                    // Rebuilds data from the keys that onSaveInstanceState wrote. The -1 and null
                    // defaults detect a missing key, and any missing key aborts the resume. The
                    // paused flag comes from the activity token, not from the saved TOKEN_ISPAUSE
                    // entry.
                    Vector<Long> v_HMS_Time = new Vector<>();
                    v_HMS_Time.add(savedState.getLong("TOKEN_HOUR", -1));
                    v_HMS_Time.add(savedState.getLong("TOKEN_MINUTES", -1));
                    v_HMS_Time.add(savedState.getLong("TOKEN_SECONDS", -1));
                    int temp_repeat = savedState.getInt("TOKEN_REPEATS", -1);
                    int temp_metronom = savedState.getInt("TOKEN_METRONOM", -1);
                    String temp_name = savedState.getString("TOKEN_TIMER_NAME", null);

                    if (v_HMS_Time.get(0) == -1 || v_HMS_Time.get(1) == -1 || v_HMS_Time.get(2) == -1
                            || temp_repeat == -1 || temp_metronom == -1 || temp_name == null)
                        throw new AppRuntimeException(logcat, "FragmentEdit::onResume()");
                    Long l_temp_time = TimeFormatter.fromHms(v_HMS_Time);

                    data = new TimerData(workId, temp_name, l_temp_time, temp_repeat, temp_metronom, isPause);
                    // The snapshot comes from the activity's stored timer, not from the bundle, so
                    // edits that were unsaved before recreation still count as changes.
                    originalData = (TimerData) mainActivity.getTimer(workId).clone();
                } else {
                    // Cloning keeps the stored timer untouched until saveChanges. The second clone
                    // makes data and the snapshot separate objects, so editing one never shows in
                    // the other.
                    data = (TimerData) mainActivity.getTimer(workId).clone();//Копия данных
                    originalData = (TimerData) data.clone();
                }
                this.oldData = originalData;
            } else {
                if (logcat != null)
                    logcat.logError(this, "EditFragment::onResume::Main activity is not available");
            }
            // Pushes data into the widgets and attaches the listeners, which is the point where
            // editing becomes live.
            this.onRedraw(null);
        } catch (Throwable t) {
            // Every failure, including the missing-id NullPointerException, reaches the caller as
            // an AppRuntimeException.
            throw new AppRuntimeException(logcat, "EditFragment::onResume: \n" + t + "\n");
        }
    }

    /**
     * Stores data in the bundle under the keys that onResume reads back. Throws before saving
     * anything if the logger is not set. Debug logging is switched off for the call, and the
     * previous state is restored in finally.
     */
    @Override
    @SneakyThrows
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        boolean b_saved_state_of_logging = true;
        if (logcat != null)
            b_saved_state_of_logging = logcat.isEnabled();
        else throw new AppRuntimeException(logcat, "logcat is null in: FragmentEdit::onSaveInstanceState()");

        if (logcat != null)
            logcat.setEnabled(false);  //disable debug logging on runtime

        if (logcat != null)
            logcat.logTagged("FragmentEdit::onSaveInstanceState()", "Started: FragmentEdit::onSaveInstanceState()");

        try {
            if (logcat != null)
                logcat.logDebug(this, "FragmentEdit::onSaveInstanceState");
            // A failure here is logged and swallowed, so the bundle may lack some keys; onResume
            // then rejects that bundle.
            if (data != null)  //Хранение текущих данных элемента
                try {
                    Long time = data.getTime();
                    String name = data.getName();
                    int repeat = data.repeatCount;
                    int metronom = data.mode;
                    // The boolean is stored as an int, 1 for paused and 0 otherwise.
                    int isPause = data.paused ? 1 : 0;

                    // The vector holds hours, minutes and seconds at indices 0, 1 and 2, the same
                    // order that updateTimeViews and TimeFieldListener use.
                    Vector<Long> v_p_HMS_Time = TimeFormatter.toHms(time);
                    savedInstanceState.putLong("TOKEN_HOUR", v_p_HMS_Time.get(0));
                    savedInstanceState.putLong("TOKEN_MINUTES", v_p_HMS_Time.get(1));
                    savedInstanceState.putLong("TOKEN_SECONDS", v_p_HMS_Time.get(2));

                    savedInstanceState.putInt("TOKEN_REPEATS", repeat);
                    savedInstanceState.putInt("TOKEN_METRONOM", metronom);
                    savedInstanceState.putString("TOKEN_TIMER_NAME", name);
                    savedInstanceState.putInt("TOKEN_ISPAUSE", isPause);

                } catch (Exception e) {
                    if (logcat != null)
                        logcat.logError(this, "Cannot save data from EditFragement: \n" + e);
                }

        } catch (OutOfMemoryError ofm) {
            if (logcat != null)
                logcat.handleOutOfMemory(ofm);
            else throw new OutOfMemoryError("The out of memory issue in onSaveInstanceState: \n" + ofm);
        } catch (Throwable t) {
            throw new AppRuntimeException(logcat, "FragmentEdit::onSaveInstanceState(). Error onSaveInstanceState: \n" + t);
        } finally {
            if (logcat != null)
                logcat.setEnabled(b_saved_state_of_logging);
        }
    }

    /**
     * Releases the three scroll listeners that connectUi created before the fragment is torn down.
     */
    @Override
    public final void onDestroy() {
        if (hourTouchListener != null)
            hourTouchListener.finalize();
        if (minutesTouchListener != null)
            minutesTouchListener.finalize();
        if (secondsTouchListener != null)
            secondsTouchListener.finalize();
        super.onDestroy();
    }

    /**
     * Looks up every widget and throws on the first one missing, attaches new time-wheel touch
     * listeners, and sets the action bar title and field visibility from isPause. Any failure is
     * wrapped in an AppException.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void connectUi(View v_rootView) throws AppException {
        try {
            TextView timerNameTitle = v_rootView.findViewById(R.id.asana_name_title);
            if (timerNameTitle == null)
                throw new NullPointerException("R.id.asana_name_title");
            TextView repeatTitle = v_rootView.findViewById(R.id.repeat_title);
            if (repeatTitle == null)
                throw new NullPointerException("R.id.repeat_title");
            asanaNameInput = v_rootView.findViewById(R.id.asana_name_value);
            if (asanaNameInput == null)
                throw new AppException("R.id.asana_name_value");
            repeatSlider = v_rootView.findViewById(R.id.sliderRepeat);
            if (repeatSlider == null)
                throw new AppException("R.id.sliderRepeat");
            panelFields = v_rootView.findViewById(R.id.panel_fields);

            hourValue = v_rootView.findViewById(R.id.time_value_hour);
            if (hourValue == null)
                throw new AppException("R.id.time_value_hour");

            hourPrev = v_rootView.findViewById(R.id.time_value_hour_prev);
            if (hourPrev == null)
                throw new AppException("R.id.time_value_hour_prev");
            hourNext = v_rootView.findViewById(R.id.time_value_hour_next);
            if (hourNext == null)
                throw new AppException("R.id.time_value_hour_next");

            minutesValue = v_rootView.findViewById(R.id.time_value_minutes);
            if (minutesValue == null)
                throw new AppException("R.id.time_value_minutes");

            minutesPrev = v_rootView.findViewById(R.id.time_value_minutes_prev);
            if (minutesPrev == null)
                throw new AppException("R.id.time_value_minutes_prev");
            minutesNext = v_rootView.findViewById(R.id.time_value_minutes_next);
            if (minutesNext == null)
                throw new AppException("R.id.time_value_minutes_next");

            secondsValue = v_rootView.findViewById(R.id.time_value_seconds);

            if (secondsValue == null)
                throw new AppException("R.id.time_value_seconds");

            secondsPrev = v_rootView.findViewById(R.id.time_value_seconds_prev);
            if (secondsPrev == null)
                throw new AppException("R.id.time_value_seconds_prev");
            secondsNext = v_rootView.findViewById(R.id.time_value_seconds_next);
            if (secondsNext == null)
                throw new AppException("R.id.time_value_seconds_next");

            try {
                // The index argument selects the hours, minutes or seconds slot in
                // TimeFieldListener. The limits 23 and 59 match the bounds updateTimeViews uses
                // for the next-value labels.
                hourTouchListener = new ScrollTouchListener(logcat, 23, new TimeFieldListener(0));
                minutesTouchListener = new ScrollTouchListener(logcat, 59, new TimeFieldListener(1));
                secondsTouchListener = new ScrollTouchListener(logcat, 59, new TimeFieldListener(2));
            } catch (Exception e) {
                throw new AppException("OnTimeListTouchListener");
            }

            if (hourValue != null)
                hourValue.setOnTouchListener(hourTouchListener);
            if (minutesValue != null)
                minutesValue.setOnTouchListener(minutesTouchListener);
            if (secondsValue != null)
                secondsValue.setOnTouchListener(secondsTouchListener);

            repeatValue = v_rootView.findViewById(R.id.repeat_value);
            if (repeatValue == null)
                throw new AppException("R.id.repeat_value");

            metronomInput = v_rootView.findViewById(R.id.metronom_period_value);
            if (metronomInput == null)
                throw new NullPointerException("R.id.signal_period_value");

            saveButton = v_rootView.findViewById(R.id.button_save_data);
            if (saveButton == null)
                throw new NullPointerException("R.id.bSaveData");

            // Needs mainActivity to be set; onResume only calls this method when it is.
            ActionBar actionBar = mainActivity.getSupportActionBar();  //Get access to the action bar

            // Pause mode leaves only the time wheels. The else branch sets every field VISIBLE
            // again, because rootView is kept across resumes and may still hold views hidden
            // earlier.
            if (isPause) {
                if (actionBar != null)
                    actionBar.setTitle(getString(R.string.title_edit_pause));

                timerNameTitle.setVisibility(View.GONE);
                if (asanaNameInput != null)
                    asanaNameInput.setVisibility(View.GONE);

                repeatTitle.setVisibility(View.GONE);
                if (repeatValue != null)
                    repeatValue.setVisibility(View.GONE);
                if (metronomInput != null)
                    metronomInput.setVisibility(View.GONE);

                if (repeatSlider != null)
                    repeatSlider.setVisibility(View.GONE);
                if (panelFields != null)
                    panelFields.setVisibility(View.GONE);
            } else {
                if (actionBar != null)
                    actionBar.setTitle(getString(R.string.title_edit_timer));

                timerNameTitle.setVisibility(View.VISIBLE);
                if (asanaNameInput != null)
                    asanaNameInput.setVisibility(View.VISIBLE);

                repeatTitle.setVisibility(View.VISIBLE);
                if (repeatValue != null)
                    repeatValue.setVisibility(View.VISIBLE);
                if (metronomInput != null)
                    metronomInput.setVisibility(View.VISIBLE);

                if (repeatSlider != null)
                    repeatSlider.setVisibility(View.VISIBLE);
                if (panelFields != null)
                    panelFields.setVisibility(View.VISIBLE);
            }
        } catch (Throwable t) {
            throw new AppException("FragmentEdit::ConnectUI(): \n" + t);
        }
    }

    /**
     * Reads the three wheel labels back into data.time, checks the range, renames pause items and
     * redraws. It is used by onNeedToSaveChanges so the comparison sees the time that is shown.
     */
    @SneakyThrows
    public final void readTimeFromRolls() {
        boolean b_saved_state_of_logging = true;
        //Здесь забираем данные и складываем их обрато в Long
        if (logcat != null)
            b_saved_state_of_logging = logcat.isEnabled();
        else throw new AppRuntimeException(logcat, "logcat is null in: FragmentEdit::readTimeFromRolls()");

        if (logcat != null)
            logcat.setEnabled(false);  //disable debug logging on runtime

        if (logcat != null)
            logcat.logTagged("FragmentEdit::readTimeFromRolls()", "Started: FragmentEdit::readTimeFromRolls()");

        try {
            Vector<Long> hms = new Vector<>();

            // Long.parseLong accepts leading zeros, so a label like "07" reads back as 7; text
            // that is not a number throws and is wrapped in an AppException.
            long hour = Long.parseLong(hourValue.getText().toString());
            hms.add(hour);
            long minutes = Long.parseLong(minutesValue.getText().toString());
            hms.add(minutes);
            long seconds = Long.parseLong(secondsValue.getText().toString());
            hms.add(seconds);

            if (logcat != null)
                logcat.logDebug(this, "saved time: " + hour + ":" + minutes + ":" + seconds);

            Long time = TimeFormatter.fromHms(hms);
            // A total of zero is replaced by 5000 and the user is warned, so an all-zero wheel
            // setting still gives a positive time.
            if (time == 0) {
                time = 5000L;
                if (logcat != null)
                    logcat.toast(getString(R.string.timer_cannot_be_0));
            }

            // Minutes and seconds must lie in 0..59 and hours must not be negative; for example,
            // 0:60:0 throws. There is no upper bound on hours here.
            if (time <= 0 || hour < 0 || minutes < 0 || minutes >= 60 || seconds < 0 || seconds >= 60)  //The values cannot be eq 0
                throw new AppRuntimeException(logcat, "Wrong time value: " + hour + ":" + minutes + ":" + seconds + " = " + time);

            data.time = time;
            // A pause item's name is derived from its duration, so it is regenerated whenever the
            // time changes.
            if (data.paused) {
                String new_pause_name = TimeFormatter.pauseName(data.getTime());
                data.name = new_pause_name;
                if (logcat != null)
                    logcat.logDebug(this, "New pause name: " + new_pause_name);
            }

            // Redraws so the wheels show the value actually stored, for example after a zero time
            // was replaced.
            this.onRedraw(null);
        } catch (OutOfMemoryError ofm) {
            if (logcat != null)
                logcat.handleOutOfMemory(ofm);
            else throw new OutOfMemoryError("The out of memory issue in readTimeFromRolls: \n" + ofm);
        } catch (Throwable t) {
            throw new AppException("FragmentEdit::readTimeFromRolls(). Error readTimeFromRolls: \n" + t);
        } finally {
            if (logcat != null)
                logcat.setEnabled(b_saved_state_of_logging);
        }
    }

    /**
     * Fixes up the text fields, checks that the edited id still matches the activity token, stores
     * data in the activity and takes a new snapshot. Logging is muted as in the other methods, and
     * failures become an AppException.
     */
    @SneakyThrows
    public final void saveChanges() {
        boolean b_saved_state_of_logging = true;
        if (logcat != null)
            b_saved_state_of_logging = logcat.isEnabled();
        else throw new AppRuntimeException(logcat, "logcat is null in: FragmentEdit::saveChanges()");

        if (logcat != null)
            logcat.setEnabled(false);  //disable debug logging on runtime

        if (logcat != null)
            logcat.logTagged("FragmentEdit::saveChanges()", "Started: FragmentEdit::saveChanges()");

        try {
            asanaNameInput.requestFocus();
            // An empty name is replaced by the localized default name before saving.
            if (asanaNameInput != null)
                if (asanaNameInput.getText().toString().equals(""))
                    asanaNameInput.setText(getString(R.string.new_name));
            // The metronome text must parse as a non-negative long. Otherwise it is reset to
            // data.mode, or to "0" if that also fails.
            if (metronomInput != null) {
                String periodStr = metronomInput.getText().toString();
                try {
                    long io = Long.parseLong(periodStr);
                    if (io < 0)
                        throw new NumberFormatException();
                } catch (NumberFormatException nfe) {
                    try {
                        metronomInput.setText(String.valueOf(data.mode));
                    } catch (Exception e) {
                        metronomInput.setText("0");
                    }
                }
            }

            // The repeat count must be at least 1. For example, "0" is reset to data.repeatCount,
            // or to "1" if that fails.
            if (repeatValue != null) {
                String repeatStr = repeatValue.getText().toString();
                try {
                    long io = Long.parseLong(repeatStr);
                    if (io < 1)
                        throw new NumberFormatException();
                } catch (NumberFormatException nfe) {
                    try {
                        repeatValue.setText(String.valueOf(data.repeatCount));
                    } catch (Exception e) {
                        repeatValue.setText("1");
                    }
                }
            }

            // Guards that the fragment still edits the timer the activity asked for; -1 means the
            // token is gone.
            int ID = mainActivity.getTokens().getInt("TOKEN_TIMER_ID_TO_EDIT", -1);
            if (ID == -1)
                throw new NullPointerException("ID == -1");
            if (ID != data.id)
                throw new AppException("ID != data.getID()");

            mainActivity.setTimer(data.id, data);
            mainActivity.notifyDataChanged();
            // After the first save the item is no longer new, so the token and flag are cleared,
            // and a later cancel restores oldData instead of discarding the timer.
            mainActivity.getTokens().remove("TOKEN_NEW_ITEM");
            // Refreshing the snapshot makes onNeedToSaveChanges report no changes until the user
            // edits again.
            oldData = (TimerData) data.clone();
            mainActivity.notifyDataChanged();
            if (this.isNewItem)
                this.isNewItem = false;
            if (logcat != null)
                logcat.showToast(getString(R.string.save_changes), 4, true, true);
            mainActivity.onChangesSaved();
        } catch (OutOfMemoryError ofm) {
            if (logcat != null)
                logcat.handleOutOfMemory(ofm);
            else throw new OutOfMemoryError("The out of memory issue in saveChanges: \n" + ofm);
        } catch (Throwable t) {
            throw new AppException("FragmentEdit::saveChanges(). Error saveChanges: \n" + t);
        } finally {
            if (logcat != null)
                logcat.setEnabled(b_saved_state_of_logging);
        }
    }

    /**
     * Casts the host to the main activity, takes its logger and registers this fragment. Any other
     * host type fails the cast and ends in an AppException. It runs on every onResume.
     */
    @SneakyThrows
    public final void setupActivityAndLogCat() {
        try {
            mainActivity = ((JavaAsanaVoiceTimerMainActivity) getActivity());
            logcat = mainActivity.getLogger();

            mainActivity.registerFragment(this);

        } catch (OutOfMemoryError ofm) {
            String res = "Нехватка памяти при gets activity and logcat: \n" + ofm;
            if (logcat != null)
                logcat.handleOutOfMemory(ofm);
            else throw new OutOfMemoryError(res);
        } catch (Throwable t) {
            throw new AppException("FragmentEdit::setupActivityAndLogCat(): \n" + t);
        }
    }

    /**
     * Creates each listener only if it is missing, then attaches it. Text watchers are added, not
     * replaced, so each call must be paired with switchOffListeners first, as onRedraw does.
     */
    @SneakyThrows
    public final void switchOnListeners() {
        boolean b_saved_state_of_logging = true;
        if (logcat != null)
            b_saved_state_of_logging = logcat.isEnabled();
        else throw new AppRuntimeException(logcat, "logcat is null in: FragmentEdit::switchONListeners()");

        if (logcat != null)
            logcat.setEnabled(false);  //disable debug logging on runtime

        if (logcat != null)
            logcat.logTagged("FragmentEdit::switchONListeners()", "Started: FragmentEdit::switchONListeners()");

        try {
            if (nameFocusListener == null)
                nameFocusListener = new NameFocusListener(1, this);
            if (repeatFocusListener == null)
                repeatFocusListener = new DefaultValueFocusListener(1);
            if (metronomFocusListener == null)
                metronomFocusListener = new DefaultValueFocusListener(0);
            if (nameWatcher == null)
                nameWatcher = new TextSyncWatcher(this);
            if (repeatWatcher == null)
                repeatWatcher = new RedrawTextWatcher(this);
            if (metronomWatcher == null)
                metronomWatcher = new IntegerTextWatcher(this);
            if (repeatSliderListener == null)
                repeatSliderListener = new RepeatSliderListener(this);
            if (saveClickListener == null)
                saveClickListener = new ClickRelay(5, this);

            // addTextChangedListener adds to a list, while the setOn... calls replace the single
            // listener slot.
            asanaNameInput.addTextChangedListener(nameWatcher);
            asanaNameInput.setOnFocusChangeListener(nameFocusListener);
            repeatValue.setOnFocusChangeListener(repeatFocusListener);
            repeatValue.addTextChangedListener(repeatWatcher);
            repeatValue.setOnFocusChangeListener(repeatFocusListener);
            metronomInput.addTextChangedListener(metronomWatcher);
            metronomInput.setOnFocusChangeListener(metronomFocusListener);
            repeatSlider.setOnSeekBarChangeListener(repeatSliderListener);
            saveButton.setOnClickListener(saveClickListener);
        } catch (OutOfMemoryError ofm) {
            if (logcat != null)
                logcat.handleOutOfMemory(ofm);
            else throw new OutOfMemoryError("The out of memory issue in switchONListeners: \n" + ofm);
        } catch (Throwable t) {
            throw new AppException("FragmentEdit::switchONListeners(). Error switchONListeners: \n" + t);
        } finally {
            if (logcat != null)
                logcat.setEnabled(b_saved_state_of_logging);
        }
    }

    /**
     * Detaches the text watchers and swaps the slider to a no-op listener, since a SeekBar keeps
     * only one change listener. Focus and click listeners stay attached.
     */
    public final void switchOffListeners() {
        if (asanaNameInput != null)
            asanaNameInput.removeTextChangedListener(nameWatcher);
        if (repeatValue != null)
            repeatValue.removeTextChangedListener(repeatWatcher);
        if (metronomInput != null)
            metronomInput.removeTextChangedListener(metronomWatcher);
        if (noOpSliderListener == null)
            noOpSliderListener = new NoOpSeekBarListener();
        if (repeatSlider != null)
            repeatSlider.setOnSeekBarChangeListener(noOpSliderListener);
    }

    /**
     * Writes data into every widget with the watchers detached, so the programmatic setText and
     * setProgress calls do not feed back into data mid-update. The finally block reattaches them
     * even on error. A non-null menu item is then handled.
     */
    @Override
    @SneakyThrows
    public final void onRedraw(MenuItemEvent item) throws AppException {
        try {
            switchOffListeners();
            updateTimeViews();

            int tempRepeatValue = data.repeatCount;
            if (asanaNameInput != null)
                asanaNameInput.setText(data.getName());
            if (repeatValue != null)
                repeatValue.setText("");
            if (repeatValue != null)
                repeatValue.append(String.valueOf(tempRepeatValue));
            if (repeatSlider != null) {
                // Slider progress is zero-based: a repeat count of 1 maps to progress 0, and 5
                // maps to 4.
                tempRepeatValue -= 1;
                repeatSlider.setProgress(tempRepeatValue);
            }
            if (metronomInput != null)
                metronomInput.setText("");
            if (metronomInput != null)
                metronomInput.append(String.valueOf(data.mode));

            if (item != null)
                switch (item.itemId) {
                    case R.id.menuitem_save_changes:
                        // The save menu item goes through the save button's click listener, so
                        // both paths behave the same.
                        saveButton.callOnClick();
                        break;
                    default:
                        if (logcat != null)
                            logcat.logError(this, getString(R.string.text_unknown_command) + ": " + item);
                }
        } catch (IllegalStateException ise) {
            // An IllegalStateException is only logged, and the listeners are still reattached in
            // finally.
            if (logcat != null)
                logcat.logDebug(this, "FragmentEdit::onRedraw(): \n" + ise);
        } catch (Exception e) {
            throw new AppException("ReDraw: \n" + e);
        } finally {
            this.switchOnListeners();
        }
    }

    /**
     * Ends the edit session on the activity side. After this, the id lookups in saveChanges and
     * onCancel find -1.
     */
    public final void clearTempTokens() {
        mainActivity.getTokens().remove("TOKEN_NEW_ITEM");
        mainActivity.getTokens().remove("TOKEN_TIMER_ID_TO_EDIT");
    }

    //Отрисовка видов объектов согоасно данным
    public final void updateTimeViews() {

        // Splits data.time and fills each wheel with its value and its neighbours. For example,
        // 0:00:59 gives hour prev "▼", seconds prev formatted from 58 and seconds next "▲".
        Vector<Long> v_p_HMS_Time = TimeFormatter.toHms(data.getTime());
        Long l_hour = v_p_HMS_Time.get(0);
        Long l_min = v_p_HMS_Time.get(1);
        Long l_sec = v_p_HMS_Time.get(2);

        if (hourValue != null)
            hourValue.setText(TimeFormatter.formatUnit(l_hour));
        if (minutesValue != null)
            minutesValue.setText(TimeFormatter.formatUnit(l_min));
        if (secondsValue != null)
            secondsValue.setText(TimeFormatter.formatUnit(l_sec));

        if (hourPrev != null)
            hourPrev.setText((l_hour - 1) < 0 ? "▼" : TimeFormatter.formatUnit(l_hour - 1));
        if (minutesPrev != null)
            minutesPrev.setText((l_min - 1) < 0 ? "▼" : TimeFormatter.formatUnit(l_min - 1));
        if (secondsPrev != null)
            secondsPrev.setText((l_sec - 1) < 0 ? "▼" : TimeFormatter.formatUnit(l_sec - 1));

        if (hourNext != null)
            hourNext.setText((l_hour + 1) > 23 ? "▲" : TimeFormatter.formatUnit(l_hour + 1));
        if (minutesNext != null)
            minutesNext.setText((l_min + 1) > 59 ? "▲" : TimeFormatter.formatUnit(l_min + 1));
        if (secondsNext != null)
            secondsNext.setText((l_sec + 1) > 59 ? "▲" : TimeFormatter.formatUnit(l_sec + 1));
    }

    /**
     * Undoes the session. A new item is discarded by the activity; otherwise the snapshot is
     * written back into the timer's slot. The tokens are cleared in both cases. A missing id or
     * snapshot aborts with an error.
     */
    @Override
    @SneakyThrows
    public final void onCancel() {
        boolean b_saved_state_of_logging = true;

        if (logcat != null)
            b_saved_state_of_logging = logcat.isEnabled();
        else throw new AppRuntimeException(logcat, "logcat is null in: FragmentEdit::Cancel()");

        if (logcat != null)
            logcat.setEnabled(false);  //disable debug logging on runtime

        if (logcat != null)
            logcat.logTagged("FragmentEdit::Cancel()", "Started: FragmentEdit::Cancel()");

        try {
            if (this.isNewItem)
                mainActivity.discardNewTimer();
            else {
                int ID = mainActivity.getTokens().getInt("TOKEN_TIMER_ID_TO_EDIT", -1);
                if (ID == -1)
                    throw new AppRuntimeException(logcat, "FragmentEdit::Cancel()::ID == -1");
                if (oldData == null)
                    throw new AppRuntimeException(logcat, "FragmentEdit::Cancel()::old_data == null");
                mainActivity.setTimer(ID, oldData);
                mainActivity.notifyDataChanged();
            }
            clearTempTokens();
        } catch (OutOfMemoryError ofm) {
            if (logcat != null)
                logcat.handleOutOfMemory(ofm);
            else throw new OutOfMemoryError("The out of memory issue in Cancel: \n" + ofm);
        } catch (Throwable t) {
            throw new AppException("FragmentEdit::Cancel(). Error Cancel: \n" + t);
        } finally {
            if (logcat != null)
                logcat.setEnabled(b_saved_state_of_logging);
        }
    }

    /**
     * Only inflates the layout and keeps the bundle; the widget wiring and data loading wait for
     * onResume.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            this.rootView = inflater.inflate(R.layout.fragment_edit, container, false);
            savedState = savedInstanceState;
            return rootView;
        } catch (Throwable t) {
            throw new AppRuntimeException("EditFragment::onCreateView: \n" + t + "\n");
        }
    }

    /**
     * Saves, ends the session and then lets the caller continue. proceed is reached only if
     * saveChanges did not throw.
     */
    @Override
    public final void onConfirm(ActivityCallback ch) {
        saveChanges();
        clearTempTokens();
        ch.proceed();
    }

    @Override
    public final int getMenuResId() {
        return R.menu.edit_timer;
    }

    /**
     * First commits the wheel labels into data, then decides. A new item always counts as changed;
     * otherwise it compares with the snapshot through TimerData.equals. When nothing changed, the
     * session tokens are cleared at once.
     */
    @Override
    @SneakyThrows
    public final boolean onNeedToSaveChanges() {

        boolean b_saved_state_of_logging = true;
        if (logcat != null)
            b_saved_state_of_logging = logcat.isEnabled();
        else throw new AppRuntimeException(logcat, "logcat is null in: FragmentEdit::onNeedToSaveChanges()");

        if (logcat != null)
            logcat.setEnabled(false);  //disable debug logging on runtime

        if (logcat != null)
            logcat.logTagged("FragmentEdit::onNeedToSaveChanges()", "Started: FragmentEdit::onNeedToSaveChanges()");

        boolean hasChanges = false;
        try {
            readTimeFromRolls(); //reads the time fields into the data
            if (isNewItem)
                hasChanges = true;
            else {
                // Throws if oldData is null; the error is wrapped in an AppRuntimeException.
                hasChanges = !oldData.equals(data);
                if (!hasChanges)
                    clearTempTokens();
            }
        } catch (OutOfMemoryError ofm) {
            if (logcat != null)
                logcat.handleOutOfMemory(ofm);
            else throw new OutOfMemoryError("The out of memory issue in onNeedToSaveChanges: \n" + ofm);
        } catch (Throwable t) {
            throw new AppRuntimeException(logcat, "FragmentEdit::onNeedToSaveChanges(). Error onNeedToSaveChanges: \n" + t);
        } finally {
            if (logcat != null)
                logcat.setEnabled(b_saved_state_of_logging);
        }
        return hasChanges;
    }

    /**
     * Replaces one component of the time with the scrolled value and redraws. For example, time
     * 1:02:03 with index 1 and value 30 becomes 1:30:03. The value goes straight into data without
     * the range checks of readTimeFromRolls.
     */
    public final class TimeFieldListener implements ValueListener<Long> {
        /**
         * 0 selects hours, 1 minutes and 2 seconds, matching the order from TimeFormatter.toHms.
         */
        public final int index;

        public TimeFieldListener(int index) {
            this.index = index;
        }

        @Override
        @SneakyThrows
        public final void onChanged(ListenerEvent<Long> event) {
            Vector<Long> time = TimeFormatter.toHms(data.getTime());
            time.set(this.index, event.value);
            data.time = TimeFormatter.fromHms(time);
            onRedraw(null);
        }
    }
}
