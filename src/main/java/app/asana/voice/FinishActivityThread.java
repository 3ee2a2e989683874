/*
 * Thread whose run calls finish on the main activity's activity field, ending that screen once the
 * thread is started.
 */
package app.asana.voice;

import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;

public final class FinishActivityThread extends Thread {
	public final JavaAsanaVoiceTimerMainActivity activity;

	public FinishActivityThread(final JavaAsanaVoiceTimerMainActivity activity){
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.activity.finish();
	}
}
