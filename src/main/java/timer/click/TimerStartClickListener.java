/*
 * Handles the timer's start and pause clicks, chosen by mode: mode 0 launches a new playing task,
 * and any other mode pauses it. The start button's enabled flag carries state between them.
 */
package timer.click;

import android.os.AsyncTask;
import android.view.View;

import info.ellefen.javaasanatimer.ui.timer.FragmentTimer;

import app.error.AppRuntimeException;

public final class TimerStartClickListener implements View.OnClickListener {

    private final FragmentTimer timer;
    private final int mode;

    public TimerStartClickListener(final FragmentTimer timer, final int mode) {
        this.mode = mode;
        this.timer = timer;
    }

    @Override
    public void onClick(View v) {
        switch (this.mode) {
            case 0: {
                try {
                    // Disabled first so a second click cannot launch another task; the failure
                    // path enables it again.
                    timer.startButton.setEnabled(false);
                    timer.playingTask = timer.new PlayingTask(timer.logger);
                    // The thread pool executor lets this task run alongside other AsyncTasks
                    // instead of queuing behind them on the serial executor.
                    timer.playingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (final Throwable throwable) {
                    try {
                        // The alert's callback re-enables start, so a failed launch does not leave
                        // the button stuck disabled.
                        timer.activity.showOneButtonAlert("Cannot start timer", () -> timer.startButton.setEnabled(true));
                    } catch (Exception e) {
                        throw new AppRuntimeException(timer.logger, "Error start timer: \n".concat(e.toString()));
                    }
                }
                break;
            }
            default: {
                // An enabled start button means no timer was started, so there is nothing to
                // pause.
                if (!timer.startButton.isEnabled()) {
                    try {
                        timer.pauseTimer();
                        timer.onRedraw(null);
                        timer.startButton.setEnabled(true);
                    } catch (final Throwable exc) {
                        if (timer.logger != null) {
                            final String message = "Error pause process: \n".concat(exc.toString());
                            if (timer.logger != null) {
                                timer.logger.logError(timer, message);
                            }
                            timer.logger.toast(message);
                        }
                    }
                }
                break;
            }
        }
    }
}
