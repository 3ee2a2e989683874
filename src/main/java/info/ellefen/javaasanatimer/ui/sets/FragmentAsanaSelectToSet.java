/*
 * Shows the timer list from which a timer is picked for a set. onCreateView inflates the layout.
 * onResume attaches to the hosting main activity, takes its logger, registers this fragment and
 * then calls connectUI, which builds the RecyclerView around a TimerListAdapter filled with the
 * activity's timers. The pause token read there is passed to the adapter and sets the action-bar
 * subtitle. onRedraw reloads the adapter data.
 */
package info.ellefen.javaasanatimer.ui.sets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.timerlist.TimerListAdapter;
import app.base.BaseFragment;

import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.ActivityCallback;
import info.ellefen.javaasanatimer.R;

import app.error.AppRuntimeException;

import menu.MenuItemEvent;

import info.ellefen.logging.AppLogger;

public class FragmentAsanaSelectToSet extends BaseFragment { 
	
	public RecyclerView mRecyclerView;
	public AppLogger mLog;

	public JavaAsanaVoiceTimerMainActivity activity;

	/**
	 * Copy of TOKEN_TIMER_IS_PAUSE, read again on every connectUI and defaulting to false when the
	 * token is absent.
	 */
	public boolean pauseFlag = false;

	public TimerListAdapter mAdapter;
	
	public View rootView;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try { 
			rootView = inflater.inflate(R.layout.fragment_list_select_timers, container, false); 
			return rootView;
		}
		catch(Exception e) { 
			String Error = ("FragmentAsanaSelectToSet::onCreateView(): \n" + e);
			// mLog is assigned only in onResume, so here it can still be null.
			throw new AppRuntimeException(mLog, Error); 
		}
	}

	// Fragment resume callback
	@Override 
	public final void onResume() {
		super.onResume();
		
		try { 
			// If the host is another activity, the cast throws ClassCastException, which the catch
			// below wraps.
			activity = (JavaAsanaVoiceTimerMainActivity) getActivity(); 
			this.mLog = activity.getLogger();
			if (mLog == null) {
				throw new AppRuntimeException("logcat is null");
			}
			activity.registerFragment(this);
		}
		catch(Throwable e) { String Error = ("Cannot registerActivity(): \n" + e); throw new AppRuntimeException(this.mLog, Error); }
		
		// Runs on every resume, so a fresh adapter is built each time with the current timers and
		// pause state.
		connectUI();
	}
	
	private void connectUI() {
		try {

			pauseFlag = activity.getTokens().getBoolean("TOKEN_TIMER_IS_PAUSE", false);
			if (pauseFlag)
				activity.getSupportActionBar().setSubtitle(getString(R.string.pause_title));

			mRecyclerView = rootView.findViewById(R.id.list_of_timers);
			if (mRecyclerView == null) {
				throw new AppRuntimeException(
						"FragmentTimerSelectToSet::onCreateView::R.id.list_of_timers");
			}
			mRecyclerView.setHasFixedSize(true);
			LinearLayoutManager mLayoutManager = new LinearLayoutManager(requireContext());
			mRecyclerView.setLayoutManager(mLayoutManager);
			mAdapter = new TimerListAdapter(mLog, pauseFlag);
			mAdapter.setData(activity.getTimers());
			mRecyclerView.setAdapter(mAdapter);
		}
		catch (Throwable e) {
			String error = ("FragmentTimerSelectToSet::connectUI: \n" + e);
			throw new AppRuntimeException(mLog, error);
		}

	}

	@Override
	public final void onConfirm(ActivityCallback callback) {
		// Nothing is pending on this screen, so confirmation continues at once.
		callback.proceed();
	}

	@Override
	public final void onCancel() { }

	@Override
	public final boolean onNeedToSaveChanges() {
		// Dropping the pause token means a later connectUI reads false unless the token is set
		// again; reports nothing to save.
		activity.getTokens().remove("TOKEN_TIMER_IS_PAUSE");
		return false;

	}

	@Override
	public final int getMenuResId() {
		return R.menu.menu_timers_select;
	}

	@Override
	public final void onRedraw(MenuItemEvent event) {
		try { 
			// An IllegalStateException here is only logged at debug level. Anything else, such as
			// a NullPointerException when mAdapter is not built yet, is wrapped and rethrown.
			mAdapter.setData(activity.getTimers());
		}
		catch (IllegalStateException e) {
			if (this.mLog != null) {
				mLog.logDebug(this, "FragmentAsanaSelectToSet::onRedraw(): \n" + e);
			}
		}
		catch (Throwable e) { 
			String Error = ("FragmentAsanaSelectToSet::onRedraw(): \n" + e);
			throw new AppRuntimeException(this.mLog, Error); 
		}
	}
}
