package app.callback;

import callbacks.ValueListener;
import events.ListenerEvent;
import info.ellefen.javaasanatimer.ui.sets.FragmentSet;

/**
 * Name typed for a new set: names the edited set and shows it as the title; Save stores it.
 */
public final class NameEnteredListener implements ValueListener<String> {
    public final FragmentSet fragment;

    public NameEnteredListener(FragmentSet fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(ListenerEvent<String> event) {
        fragment.mAdapter.currentSet.name = event.value;
        fragment.activity.getSupportActionBar().setTitle(event.value);
    }
}
