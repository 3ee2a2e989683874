/*
 * Sends a click to whichever timer control fits the current state, so one view can toggle between
 * pausing and starting.
 */
package timer.click;

import android.view.View;

import info.ellefen.javaasanatimer.ui.timer.FragmentTimer;

public final class TimerProxyClickListener implements View.OnClickListener {

    private final FragmentTimer timer;

    public TimerProxyClickListener(final FragmentTimer timer) {
        this.timer = timer;
    }

    @Override
    public void onClick(View v) {
        // A live, uncancelled task means pause; when start is disabled, the click does nothing.
        if ((timer.playingTask != null) && (!timer.playingTask.isCancelled()))
            timer.pauseButton.callOnClick();
        else if (timer.startButton.isEnabled())
            timer.startButton.callOnClick();
    }
}
