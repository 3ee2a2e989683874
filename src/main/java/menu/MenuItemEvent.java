package menu;

/**
 * A menu item, context item or voice command passed from the activity to the shown fragment.
 */
public final class MenuItemEvent {
    public final int itemId;

    public MenuItemEvent(int itemId) {
        this.itemId = itemId;
    }

    @Override
    public String toString() {
        // Gives, for example, "MenuItemEvent(7)" for item id 7.
        return "MenuItemEvent(" + itemId + ")";
    }
}
