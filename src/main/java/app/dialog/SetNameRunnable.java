/*
 * Runnable that writes a fixed text into a NameInputDialog's input field each time it runs;
 * inputView must already be set.
 */
package app.dialog;

public final class SetNameRunnable implements Runnable {
    public final NameInputDialog dialog;
    public final String text;

    public SetNameRunnable(NameInputDialog dialog, String text) {
        this.dialog = dialog;
        this.text = text;
    }

    @Override
    public final void run() {
        dialog.inputView.setText(text);
    }
}
