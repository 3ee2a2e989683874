package callbacks;

import app.error.AppException;
import menu.MenuItemEvent;

/**
 * What the main activity calls on the fragment it shows: menu and voice events, its menu
 * resource, and the save/discard question asked before leaving it.
 */
public interface ActivityCallback {
    void onRedraw(MenuItemEvent event) throws AppException;

    int getMenuResId();

    default boolean onNeedToSaveChanges() { return false; }

    /** Saves the changes, then lets the activity go on. */
    default void onConfirm(info.ellefen.javaasanatimer.ActivityCallback next) throws AppException {
        next.proceed();
    }

    /** Drops the changes. */
    default void onCancel() { }

    default boolean isSelectable() { return true; }

    /** @return true when the fragment has handled Back itself */
    default boolean onBackPressed() { return false; }
}
