package app.settings.listeners;

/**
 * Used as a dialog button action that must do nothing when it runs.
 */
public final class NoOpThread extends Thread {
    @Override
    public final void run() {
    }//ничего не делать
}
