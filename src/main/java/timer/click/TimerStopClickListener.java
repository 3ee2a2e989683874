/*
 * Handles the timer's resume and stop clicks, chosen by mode. Mode 0 hides the resume control and
 * wakes threads waiting on the activity's shared timer lock. Any other mode cancels the playing
 * task and returns the screen to its idle state.
 */
package timer.click;

import android.view.View;

import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.ui.timer.FragmentTimer;

public final class TimerStopClickListener implements View.OnClickListener {

    private final FragmentTimer timer;
    private final int mode;

    public TimerStopClickListener(final FragmentTimer timer, final int mode) {
        this.mode = mode;
        this.timer = timer;
    }

    @Override
    public void onClick(View v) {
        switch (this.mode) {
            case 0: {
                timer.setResumeVisibility(View.GONE);

                // notifyAll must run while holding the lock's monitor, or it throws
                // IllegalMonitorStateException.
                synchronized (JavaAsanaVoiceTimerMainActivity.timerLock){
                    JavaAsanaVoiceTimerMainActivity.timerLock.notifyAll();
                }

                break;
            }
            default: {
                try {
                    timer.playingTask.cancelTasks();
                    timer.playingTask.cancel(true);
                    // Cleared so the proxy listener sees no task and sends the next click to
                    // start.
                    timer.playingTask = null;
                } catch (final Throwable throwable) {
                    // the task may be missing or already finished
                }
                timer.setResumeVisibility(View.GONE);
                timer.resetProgress();
                timer.setRestored(false);
                timer.setRestored(false);
                timer.onRedraw(null);
                timer.startButton.setEnabled(true);
                break;
            }
        }
    }
}
