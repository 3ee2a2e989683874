package info.ellefen.javaasanatimer.ui.timer;

import android.os.AsyncTask;

/**
 * Задача обновления счетчиков таймера
 * Само обновление выполняется в UI-потоке
 */
public final class TimerUpdateTask extends AsyncTask<Void, Void, Void> {
    public static final int default_code = 0;
    public final FragmentTimer.PlayingTask host;

    public TimerUpdateTask(FragmentTimer.PlayingTask host) {
        this.host = host;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // The background thread only hands the update to the UI thread, since views may be touched
        // only there.
        host.owner.activity.runOnUiThread(host::showResumeButton);
        return null;
    }
}
