package info.ellefen.javaasanatimer.ui.asanas;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;

import app.error.AppException;
import app.error.AppRuntimeException;

import info.ellefen.javaasanatimer.ActivityCallback;
import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.R;

import info.ellefen.logging.AppLogger;

import menu.MenuItemEvent;

import util.MessageFormatter;

import app.timerlist.TimerListAdapter;

/**
 * Fragment showing the list of asanas
 */

public class FragmentListOfAsanas extends BaseFragment {
    public static final int NO_FLAGS = 0;

    public JavaAsanaVoiceTimerMainActivity mainActivity = null;    //links to the main activity
    public AppLogger logger = null;  //link to track the logs

    public RecyclerView recyclerView;  //link to the list
    public View rootView;   //link to the interface

    //Properties for creating a list (from the Timer List adapter)
    public TimerListAdapter adapter;    //list filling adapter
    public boolean isPaused; //flag whether the timer is paused
    //END properties

    /**
     * Constructor - to create a Fragment
     */
    public FragmentListOfAsanas() { }

    /**
     * Creating a Fragment Interface
     * @param inflater Interface layout
     * @param container parent of the interface
     * @param savedInstanceState Table for saving Fragment states if you need to create it again (we do not use it)
     * @return created interface
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            //get the list interface
            rootView = inflater.inflate(R.layout.fragment_list_timers, container, false);

            return rootView;
        } catch (Exception e) {
            // Every failure while inflating is rethrown unchecked, so onCreateView never returns
            // null.
            throw new AppRuntimeException(logger, MessageFormatter.format("FragmentListOfAsanas::onCreateView(): \n", e));
        }
    } //end onCreateView

    /**
     * Called when the fragment resumes:
     * connects to the main activity, fills the list and redraws it
     */
    @Override
    public final void onResume() {
        super.onResume();

        try {
            //establish a connection with the activity so that from the fragment you can call methods in it
            registerActivity();

            // init adapter for timerList
            adapter = new TimerListAdapter(logger, isPaused);
            // The adapter is rebuilt on every resume so it picks up the current isPaused value
            // that registerActivity has just read from the tokens.
            adapter.setData(mainActivity.getTimers());

            // deferred action on the root view
            // postAtTime takes an uptime in milliseconds, so 1000 means one second after boot,
            // which has already passed; the runnable runs as soon as the main looper reaches it,
            // not after a delay.
            new Handler().postAtTime(new fragment.violation.FragmentTaskRunnable(3, this, rootView), 1000);
            // onRedraw assigns the same timers and refreshes again; an IllegalStateException from
            // that refresh is logged, not thrown.
            onRedraw(null);
            mainActivity.onFragmentResumed("FragmentListOfAsanas::onResume()");
        } catch (AppException e) {
            throw new AppRuntimeException(logger, MessageFormatter.format("FragmentListOfTimers::onResume(): \n", e));
        }
    }

    /**
     * Determining the desired menu to be displayed in the toolbar
     * @return resource file (actually, an integer)
     */
    @Override
    public final int getMenuResId() {
        // Menu shown in the toolbar for this screen.
        return R.menu.menu_timers;
    } //end getMenuResId

    @Override
    public final boolean isSelectable() {
        return false;
    }

    @Override
    public final void onCancel() {
    }

    /**
      * On item selection
     */
    @Override
    public final void onConfirm(ActivityCallback activityCallback) {
        // Runs the callback directly on the calling thread.
        activityCallback.proceed();
    } //end onConfirm

    /**
     * Refreshes the list with the current timers
     * @param event menu event (not used)
     */
    @Override
    public final void onRedraw(MenuItemEvent event) throws AppException {
        // IllegalStateException is only logged, and only when a logger exists; AppException is
        // wrapped and passed to the caller.
        try {
            // refresh the adapter with the current list of timers
            adapter.setData(mainActivity.getTimers());
        } catch (IllegalStateException e) {
            if (logger != null) {
                logger.logDebug(this, "FragmentListOfAsanas::onRedraw(): \n" + e);
            }
        } catch (AppException e) {
            throw new AppException(MessageFormatter.format("Error create new adapter: \n", e));
        }
    } //end onRedraw

    /** Connect to activity
     * - getting a link to the main activity
     * - getting the token (whether timer running or stopped)
     * - getting a working tool for creating a log
     */
    public final void registerActivity() throws AppException {
        // check if MainActivity available and get link
        try {
            // getActivity() returns null once the fragment is detached; that case becomes an
            // AppException instead of a later NullPointerException.
            mainActivity = (JavaAsanaVoiceTimerMainActivity) getActivity();  // getting a link to the main activity
            if (mainActivity != null) {
                logger = mainActivity.getLogger();
            }
             else { throw new AppException("No main activity"); }

            //get token whether the timer is paused or not
            isPaused = mainActivity.getTokens().getBoolean("TOKEN_TIMER_IS_PAUSE", false);
            // TOKEN_NEW_ITEM is always written here, true unless the timer is paused, so a value
            // left by another screen never carries over.
            if(isPaused) {
                // no new item while the timer is paused
                mainActivity.getTokens().putBoolean("TOKEN_NEW_ITEM", false);
            }
            else {
                mainActivity.getTokens().putBoolean("TOKEN_NEW_ITEM", true);
            }

            // set fragment as reactor for events
            mainActivity.registerFragment(
                    this
            );

        } catch (AppException e) {
            throw new AppException(MessageFormatter.format("ListFragment::registerActivity(): \n", e));
        }
        // This runs after the try block, so the fragment is registered a second time whenever
        // registration inside the try succeeded.
        mainActivity.registerFragment(
                FragmentListOfAsanas.this
        );
    } // END registerActivity
} // END Class FragmentListOfAsanas
