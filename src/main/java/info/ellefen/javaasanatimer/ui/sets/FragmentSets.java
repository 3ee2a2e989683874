/*
 * Shows the host activity's sets in a vertical RecyclerView and keeps that list in step with the
 * activity. onCreateView inflates the layout. onResume then fetches the activity and its logger,
 * sets a token, registers the fragment, marks it attached, builds the adapter from the activity's
 * sets and reports the resume. onRedraw reloads those sets into the same adapter while the
 * attached flag is set, and onPause clears that flag. connectUI depends on rootView from
 * onCreateView and on mainActivity and logger from registerWithActivity, so that order must hold.
 */
package info.ellefen.javaasanatimer.ui.sets;

import util.MessageFormatter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;
import app.timerlist.SetListAdapter;

import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.ActivityCallback;
import info.ellefen.javaasanatimer.R;
import info.ellefen.logging.AppLogger;

import menu.MenuItemEvent;

import app.error.AppException;
import app.error.AppRuntimeException;

import lombok.SneakyThrows;

public class FragmentSets
        extends BaseFragment {

    public AppLogger logger;
    public boolean attached = false;
    public JavaAsanaVoiceTimerMainActivity mainActivity;
    public RecyclerView recyclerView;
    public SetListAdapter setsAdapter;
    public View rootView;

    public FragmentSets() {
        super();
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The view is not added to container here; the fragment framework attaches it itself.
            rootView = inflater.inflate(R.layout.fragment_sets, container, false);
        } catch (Throwable a) {
            // On first creation logger is still unset, because only registerWithActivity assigns
            // it and that runs later, in onResume.
            throw new AppRuntimeException(
                    logger, MessageFormatter.format("Cannot create view FragmentSets: \n", a));
        }
        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            // Registration must run first because connectUI reads mainActivity and logger.
            registerWithActivity();
            attached = true;
            connectUI(rootView);
            mainActivity.onFragmentResumed("FragmentSet::onResume()");
        } catch (IllegalStateException a) {
            if (null != logger) {
                logger.logError(this,"FragmentSets::onResume(): \n" + a);
            }

        } catch (Throwable a) {
            throw new AppRuntimeException(
                    MessageFormatter.format("FragmentSets::onResume(): \n", a));
        }
    }

    public final void connectUI(View v) {
        try {
            recyclerView = v.findViewById(R.id.list_sets);
            // findViewById gives null when the layout lacks this id, so failing here names the
            // missing view.
            if (recyclerView == null) {
                throw new NullPointerException("R.id.list_sets");
            }
            // A fixed size lets the list skip re-measuring itself when its items change.
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
            recyclerView.setLayoutManager(layoutManager);
            setsAdapter = new SetListAdapter(logger);
            // The adapter takes the activity's set collection as is, and it is notified before
            // being attached to the list.
            setsAdapter.sets = mainActivity.getSets();
            setsAdapter.notifyDataSetChanged();
            recyclerView.setAdapter(setsAdapter);
        } catch(Throwable a) {
            throw new AppRuntimeException(
                    MessageFormatter.format("FragmentSets::connectUI: \n", a));
        }

    }

    public final void registerWithActivity() {
        try {
            // Only AppException is wrapped here; a failed cast or a null activity propagates to
            // onResume's handlers.
            mainActivity = (JavaAsanaVoiceTimerMainActivity) getActivity();
            logger = mainActivity.getLogger();
            mainActivity.getTokens().putBoolean("TOKEN_NEW_ITEM",true);
            mainActivity.registerFragment(this);
        } catch (AppException e) {
            throw new AppRuntimeException(
                    logger, MessageFormatter.format("Cannot register for Main Activity: \n", e));
        }
    }

    /**
     * Runs only while attached is true: onAttach and onResume set it and onPause clears it, so
     * redraws are skipped while the fragment is paused.
     */
    @SneakyThrows
    @Override
    public final void onRedraw(MenuItemEvent event) {
        // logger is only set once onResume has registered the fragment, so a redraw before that
        // throws.
        if (null == logger) {
            throw new AppRuntimeException(logger,"logcat is null in: FragmentSets::onRedraw()");
        }
        // Logging is muted while redrawing and restored afterwards.
        boolean currentSoftLog = logger.isEnabled();
        logger.setEnabled(false);
        logger.logTagged("FragmentSets::onRedraw()",
                "Started: FragmentSets::onRedraw()");

        try {
            if (attached) {

                // Reuses the adapter built in connectUI and only swaps in the current sets.
                setsAdapter.sets = mainActivity.getSets();
                setsAdapter.notifyDataSetChanged();
            }
        } catch (OutOfMemoryError e) {

            if (null != logger) {
                // Out-of-memory errors are passed to the logger instead of being rethrown.
                logger.handleOutOfMemory(e);
            } else {
                throw new OutOfMemoryError(
                        "The out of memory issue in onRedraw: \n" +
                                e);
            }
        } catch (Throwable a) {
            // AppException is thrown without a throws clause, which @SneakyThrows allows.
            throw new AppException(
                    "FragmentSets::onRedraw(). Error onRedraw: \n" +
                            a);
        } finally {

            if (null != logger) {
                // Runs on success and on failure, so the logger's earlier enabled state is always
                // restored.
                logger.setEnabled(currentSoftLog);
            }
        }
    }


    @Override
    public final void onPause() {
        // Cleared before the superclass call so that no redraw runs against a paused fragment.
        attached = false;
        super.onPause();
    }

    @Override
    public final void onCancel() {

    }

    @Override
    public final void onConfirm(ActivityCallback callback) {
        // Confirming simply lets the pending action go ahead.
        callback.proceed();
    }

    @Override
    public final int getMenuResId() {
        return R.menu.menu_sets;
    }

    @Override
    public final boolean isSelectable() {
        return false;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
    }
}
