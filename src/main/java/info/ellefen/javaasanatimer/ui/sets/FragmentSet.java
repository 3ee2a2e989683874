/*
 * Edits one AsanaSet picked by TOKEN_SET_ID_TO_EDIT in the activity's token store. onResume
 * registers with the main activity and posts delayedOnResume, which builds the list and save
 * button, loads the set into the SetElementAdapter, snapshots it into mOldSet, appends a pending
 * timer and asks for a name if the set has none. Edits live in the adapter's currentSet: drag
 * reordering through SetItemCallback and deletion through onRedraw. saveChanges writes them to the
 * activity and refreshes the snapshot. Confirm saves the set or removes it when empty; cancel
 * removes a new set or restores mOldSet; both then clear the editing tokens.
 */
package info.ellefen.javaasanatimer.ui.sets;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.SetElementAdapter;
import app.base.BaseFragment;

import app.callback.NameEnteredListener;

import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.ActivityCallback;
import info.ellefen.javaasanatimer.R;

import info.ellefen.logging.AppLogger;

import menu.MenuItemEvent;

import app.dialog.NameInputDialog;
import app.dialog.SetNameRunnable;

import app.error.AppException;
import app.error.AppRuntimeException;

import app.timer.data.AsanaSet;

import lombok.SneakyThrows;

public class FragmentSet extends BaseFragment {
	
	public Button mButtonSave;
	public RecyclerView mRecyclerView;
	public SetElementAdapter mAdapter;
	public AppLogger mLog;

	public JavaAsanaVoiceTimerMainActivity activity;

	public static final int INITIAL_VALUE = 0;
	/**
	 * Clone of the set as first loaded or last saved. It is compared with the adapter's set to
	 * detect changes and written back on cancel.
	 */
	public AsanaSet mOldSet = null;
	/**
	 * Copy of TOKEN_NEW_ITEM. A new set always counts as unsaved and is deleted on cancel.
	 */
	public boolean newItem = false;

	/**
	 * Created once with the fragment and attached through a new ItemTouchHelper on each connectUI.
	 */
	public SetItemCallback mItemCallback = new SetItemCallback();
	public View rootView;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			rootView = inflater.inflate(R.layout.fragment_set, container, false);
			return rootView;
		}
		catch(Exception e) { 
			String error = "FragmentSet::onCreateView(): \n" + e;
			// mLog is set only by registerActivity in onResume, so here it may be null.
			throw new AppRuntimeException(mLog, error);
		}
	}

	// Fragment resume callback
	@Override 
	public final void onResume() { 
		super.onResume();
		try {
			registerActivity();
			Handler h = new Handler();
			// The handler is stored in a static field of the main activity, replacing any earlier
			// one.
			JavaAsanaVoiceTimerMainActivity.handler = h;
			// the rest of the resume work runs from the handler
			h.postAtTime(() -> {
				delayedOnResume();
			}, 1000);
		}
		catch (Throwable e) { 
			String error = "FragmentSet::onResume(): \n" + e;
			throw new AppRuntimeException(mLog, error); 
		}
	}
	
	@SneakyThrows
	public final void delayedOnResume() {
		if (mLog == null) {
			throw new AppRuntimeException(mLog, "logcat is null in: FragmentSet::DelayedOnResume()");
		}
		boolean enabled = mLog.isEnabled();
		mLog.setEnabled(false);
		mLog.logTagged("FragmentSet::DelayedOnResume()", "Started: FragmentSet::DelayedOnResume()");
		try {

			activity.refreshUi();
			connectUI(rootView);
			setupSet();
			AsanaSet set = mAdapter.currentSet;
			if (set != null) {
				activity.getSupportActionBar().setTitle(set.name);
			}

			addPendingTimer();

			// newItem is refreshed from the token on each delayed resume, before the name dialog
			// may open.
			newItem = activity.getTokens().getBoolean("TOKEN_NEW_ITEM");

			showNameDialog();
		}
		catch (OutOfMemoryError e) {
			// Out-of-memory is passed to the logger and swallowed. Without a logger it is rethrown
			// with context.
			if (mLog != null) {
				mLog.handleOutOfMemory(e);
			}
			else {
				String Error = ("The out of memory issue in DelayedOnResume: \n" + e);
				throw new OutOfMemoryError(Error);
			}
		}
		catch (Throwable error) {
			// Other failures become an AppException; @SneakyThrows lets this checked exception
			// leave without a throws clause.
			error = new Throwable("FragmentSet::DelayedOnResume(). Error DelayedOnResume: \n" + error);
			throw new AppException(error.getLocalizedMessage());
		}
		finally {
			if (mLog != null) {
				mLog.setEnabled(enabled);
			}
		}
	}

	public final void addPendingTimer() {
		// -1 means no timer is waiting to be added.
		int index = activity.getTokens().getInt("TOKEN_TIMER_TO_ADD_TO_SET", -1);
		if (index == -1) {
			return;
		}

		if (mLog != null) {
			mLog.logDebug(this, "Added timer with ID: " + index);
		}

		// The token value goes to the elements list's add; the log above calls it a timer ID.
		mAdapter.currentSet.getElements().add(index);
		mAdapter.notifyDataSetChanged();
		// Both tokens are removed after adding, so the same timer is not appended again on the
		// next resume.
		activity.getTokens().remove("TOKEN_TIMER_TO_ADD_TO_SET");
		activity.getTokens().remove("TOKEN_TIMER_IS_PAUSE");
	}

	@SneakyThrows
	public final void connectUI(View v) {
		try {
			mRecyclerView = v.findViewById(R.id.list_of_set_elements);
			// A missing view raises NullPointerException, which the catch below turns into an
			// AppException.
			if (mRecyclerView == null) { throw new NullPointerException("R.id.list_of_set_elements"); }
			mRecyclerView.setHasFixedSize(true);
			mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
			// A new adapter is built on each call; its currentSet stays unset until setupSet
			// assigns it.
			mAdapter = new SetElementAdapter(mLog);
			ItemTouchHelper helper = new ItemTouchHelper(mItemCallback);
			helper.attachToRecyclerView(mRecyclerView);
			mRecyclerView.setAdapter(mAdapter);
			
			mButtonSave = v.findViewById(R.id.button_save_set);
			if (mButtonSave == null) { throw new NullPointerException("R.id.button_save_set"); }
			// The save button and menuitem_save_changes in onRedraw both end in saveChanges.
			mButtonSave.setOnClickListener((View view) -> {
				saveChanges();
			});
		} 
		catch (OutOfMemoryError e) { 
			if (mLog != null) {
				mLog.handleOutOfMemory(e);
			}
			else {
				String Error = ("Нехватка памяти при connectUI: \n" + e);
				throw new OutOfMemoryError(Error);
			}
			
		}
		catch (Throwable e) { 
			String Error = ("Ошибка connectUI: \n" + e);
			throw new AppException(Error); 
		}
	}

	@SneakyThrows
	public final void registerActivity()
	{
		try {
			// Only AppException is wrapped here. A ClassCastException or NullPointerException
			// passes unchanged to the catch in onResume.
			activity = (JavaAsanaVoiceTimerMainActivity) getActivity();
			this.mLog = activity.getLogger();
			activity.registerFragment(this);
		}
		catch (AppException e) { 
			e = new AppException("CFragmentAddSet::registerActivity: \n" + e);
			throw e; 
		}
	}

	@Override
	public final void onConfirm(ActivityCallback callback) throws AppException {
		// An empty set is deleted rather than saved. Tokens are cleared only after either step
		// succeeds, then the callback continues.
		if (mAdapter.currentSet.getElements().size() == 0) {
			removeSet();
		}
		else {
			saveChanges();
		}
		clearTokens();
		callback.proceed();
	}

	@Override
	public final void onCancel() {
		if (mLog == null) {
			throw new AppRuntimeException(mLog, "logcat is null in: FragmentSet::Cancel()");
		}
		boolean enabled = mLog.isEnabled();
		mLog.setEnabled(false);
		mLog.logTagged(
				"FragmentSet::Cancel()", 
				"Started: FragmentSet::Cancel()"
		);
		try {
			// A new set is discarded. An existing one is overwritten with the snapshot from first
			// load or last save.
			if (this.newItem) {
				removeSet();
			}
			else {
				int setId = activity.getTokens().getInt("TOKEN_SET_ID_TO_EDIT", -1);
				// A missing token becomes a NullPointerException, which is caught below and
				// rethrown as AppRuntimeException.
				if (setId == -1) { throw new NullPointerException("TOKEN_SET_ID_TO_EDIT");	}
				if (mOldSet == null) {
					throw new NullPointerException("FragmentSet::Cancel()::mOldSet"); 
				}
				activity.updateSet(setId, mOldSet);
				if (mLog != null) {
					mLog.showToast(getString(R.string.the_old_value_was_restored), 5, false, true);
				}
			}
			clearTokens();
		}
		catch (OutOfMemoryError e) {
			if (mLog != null) {
				mLog.handleOutOfMemory(e);
			}
			else {
				String Error = ("The out of memory issue in Cancel: \n" + e);
				throw new OutOfMemoryError(Error);
			}
		}
		catch (Throwable error) { 
			error = new Throwable("FragmentSet::Cancel(). Error Cancel: \n" + error);
			throw new AppRuntimeException(mLog, error.getLocalizedMessage()); 
		}
		finally {
			if (mLog != null) {
				mLog.setEnabled(enabled);
			}
		}
	}

	@Override
	public final int getMenuResId() { return R.menu.menu_set; }

	@Override // BaseFragment
	public final boolean onNeedToSaveChanges() {
		// Returns true for a new set, or when the adapter's set differs from mOldSet by
		// AsanaSet.equals. When nothing changed, an empty set is removed and the tokens are
		// cleared, so nothing is left pending.
		if (newItem) { return true; }
		
		AsanaSet set = mAdapter.currentSet;
		boolean dataWasNotChanged = set.equals(mOldSet);
		if (dataWasNotChanged) {
			if (set.getElements().size() == 0) {
				try {
					removeSet();
				}
				catch (AppException e) {
					throw new AppRuntimeException(mLog, "FragmentSet::onNeedToSaveChanges()::removeSet(): \n" + e);
				}
			}
			clearTokens();
		}
		
		
		return !dataWasNotChanged;
	}

	/**
	 * Only these three editing keys are cleared; TOKEN_POSITION_IN_SET is left in place.
	 */
	public final void clearTokens() {
		activity.getTokens().remove("TOKEN_NEW_ITEM");
		activity.getTokens().remove("TOKEN_SET_ID_TO_EDIT");
		activity.getTokens().remove("TOKEN_TIMER_IS_PAUSE");
	}

	@Override 
	public final void onRedraw(MenuItemEvent event) {
		if (mLog == null) {
			throw new AppRuntimeException(mLog, "logcat is null in: FragmentSet::onRedraw()");
		}
		boolean enabled = mLog.isEnabled();
		mLog.setEnabled(false);
		mLog.logTagged("FragmentSet::onRedraw()", "Started: FragmentSet::onRedraw()");
		try {
			// A null event only reloads through setupSet. For a delete, position 2 removes the
			// element at index 2 and notifies that row as removed. setupSet then reassigns
			// currentSet by TOKEN_SET_ID_TO_EDIT; mOldSet is kept because it is assigned only
			// while null.
			if (event != null) {
				int menuId = event.itemId;
				// 109 deletes the selected timer from the set
				if (menuId != 109) {
					if (menuId == R.id.menuitem_save_changes) { mButtonSave.callOnClick(); }
				}
				else {
					int index = activity.getTokens().getInt("TOKEN_POSITION_IN_SET", -1);
					if (index == -1) {
						throw new AppException("Cannot delete timer with position = -1");
					}
					mAdapter.currentSet.getElements().remove(index);
					mAdapter.notifyItemRemoved(index);
				}
			}
			setupSet();
		}
		catch (OutOfMemoryError e) { 
			if (mLog != null) {
				mLog.handleOutOfMemory(e);
			}
			else {
				String Error = ("The out of memory issue in onRedraw: \n" + e);
				throw new OutOfMemoryError(Error);
			}
		}
		catch (IllegalStateException e) {
			// IllegalStateException is only logged at debug level. Other errors below are logged
			// and printed but not rethrown.
			if (this.mLog != null) {
				this.mLog.logDebug(this, "FragmentSet::onRedraw(): \n" + e);
			}
		}
		catch (Throwable error) { 
			String message = "FragmentSet::onRedraw(). Error onRedraw: \n" + error;
			if (mLog != null) {
				this.mLog.logSourceError("FragmentSet::onRedraw()", message);
			}
			error.printStackTrace();
		}
		finally {
			if (mLog != null) {
				mLog.setEnabled(enabled);
			}
		}
	}

	public final void removeSet() throws AppException {
		// Looks the set up by the edited ID, drops it from the activity's list and persists the
		// sets.
		int setId = activity.getTokens().getInt("TOKEN_SET_ID_TO_EDIT", -1);
		if (setId == -1) { throw new NullPointerException("TOKEN_SET_ID_TO_EDIT");	}
		AsanaSet set = activity.getSetById(setId);
		activity.getSets().remove(set);
		activity.saveSets();
		if (mLog != null) {
			mLog.showToast(getString(R.string.empty_set_was_removed), 2, true, false);
		}
	}

	@SneakyThrows
	public final void setupSet() { 
		try { 
			// With no sets at all the screen is left by popping the navigator's back stack.
			if (activity.getSets().size() > 0) {
				int id = activity.getTokens().getInt("TOKEN_SET_ID_TO_EDIT", -1);
				if (id == -1) { throw new NullPointerException("TOKEN_SET_ID_TO_EDIT");	}
				AsanaSet set = activity.getSetById(id);
				if (set != null) {
					if (mAdapter != null) {
						mAdapter.currentSet = set;
						mAdapter.notifyDataSetChanged();
					}
					// The snapshot is taken only once, so reloads keep the baseline; saveChanges
					// refreshes it through backupOldSet.
					if (mOldSet == null) {
						mOldSet = (AsanaSet) set.clone();
					}
				}
			}
			else {				
				activity.getNavigator().popBackStack();
			}
		}
		catch (Throwable e) { 
			String Error = ("FragmentSet::setupSet(): \n" + e);
			// Any failure, including CloneNotSupportedException from clone, becomes an
			// AppException that @SneakyThrows lets escape.
			throw new AppException(Error); 
		}
	}
	
	@SneakyThrows
	public final void saveChanges() { 
		if (mLog == null) {
			throw new AppRuntimeException(mLog, "logcat is null in: FragmentSet::saveChanges()");
		}
		boolean enabled = mLog.isEnabled();
		mLog.setEnabled(false);
		mLog.logTagged("FragmentSet::saveChanges()", "Started: FragmentSet::saveChanges()");
		try {
			int id = activity.getTokens().getInt("TOKEN_SET_ID_TO_EDIT", -1);
			if (id == -1) {
				// This AppRuntimeException is caught below and rethrown as AppException.
				throw new AppRuntimeException(mLog, "Cannot save set with ID = -1");
			}
			// The set is written to the activity, the snapshot refreshed and the new flag cleared
			// before persisting. After this, onNeedToSaveChanges sees no change until the next
			// edit.
			activity.updateSet(id, mAdapter.currentSet);
			backupOldSet();
			newItem = false;
			activity.getTokens().remove("TOKEN_NEW_ITEM");
			activity.saveSets();
			activity.notifyStateSaved("Set's state was saved from FramgentSet");
			// The toast is shown only while the logger has an activity.
			if (mLog.hasActivity()) {
				if (mLog != null) {
					mLog.showToast(getString(R.string.set_was_saved), 4, false, true);
				}
			}
		}
		catch (OutOfMemoryError e) { 
			if (mLog != null) {
				mLog.handleOutOfMemory(e);
			}
			else {
				String Error = ("The out of memory issue in saveChanges: \n" + e);
				throw new OutOfMemoryError(Error);
			}
		}
		catch (Throwable Error) { 
			Error = new Throwable("FragmentSet::saveChanges(). Error saveChanges: \n" + Error);
			throw new AppException(Error.getLocalizedMessage()); 
		}
		finally {
			if (mLog != null) {
				mLog.setEnabled(enabled);
			}
		}
	}
	
	public final void backupOldSet() {
		try {
			mOldSet = (AsanaSet) mAdapter.currentSet.clone();
		} catch (CloneNotSupportedException e) {
			throw new AppRuntimeException(mLog, "Cannot clone old data in FragmetSet: \n" + e);
		}
	}
	
	public final void showNameDialog() throws AppException {
		// Opens only when the current set's name is null or blank. The dialog cannot be cancelled.
		// Its text is set to the new_name string on the UI thread through SetNameRunnable.
		if (mAdapter != null) {
			AsanaSet set = mAdapter.currentSet;
			if (set == null) { return; }
			else {
				String name = set.name;
				if (name == null || name.trim().equals("")) {
					NameInputDialog dlg	= new NameInputDialog
							(
									activity, 
									new NameEnteredListener(this)
									);
					String newName = activity.getResources().getString(R.string.new_name);
					dlg.activity.runOnUiThread(new SetNameRunnable(dlg, newName));
					String title = getString(R.string.enter_new_set_name);
					TextView titleView = dlg.titleView;
					if (titleView != null) {
						titleView.setText(title);
					}
					dlg.setCancelable(false);
					dlg.show();
				}
			}
		}
	}

	/**
	 * Allows vertical drags only and no swipes. onMove hands both holders to the adapter's
	 * moveItem, whose result tells ItemTouchHelper whether the move took place.
	 */
	private class SetItemCallback extends ItemTouchHelper.Callback {

		@Override
		public boolean onMove(RecyclerView rView, RecyclerView.ViewHolder fromHolder, RecyclerView.ViewHolder toHolder) {
			return mAdapter.moveItem((SetElementAdapter.ElementHolder)fromHolder, (SetElementAdapter.ElementHolder)toHolder);
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {}

		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
		}
	}
}
