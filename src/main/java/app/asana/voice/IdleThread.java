/*
 * Thread with an empty run, so starting it does no work.
 */
package app.asana.voice;

public final class IdleThread extends Thread {
	@Override
	public final void run() {
	}
}
