/*
 * Thread subclass with an empty run method, so starting it returns immediately.
 */
package info.ellefen.javaasanatimer;

public final class TimerThread extends Thread {
    @Override
    public final void run() {
    }
}
