package callbacks;

import events.ListenerEvent;

/**
 * Receives a value entered or chosen by the user.
 */
public interface ValueListener<T> {
    void onChanged(ListenerEvent<T> event);
}
