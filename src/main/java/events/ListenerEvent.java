package events;

public final class ListenerEvent<T> {
    public final T value;

    public ListenerEvent(T value) {
        this.value = value;
    }
}
