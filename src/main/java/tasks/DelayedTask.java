package tasks;

import app.asana.voice.SphinxStartRunnable;
import app.asana.voice.SphinxStartupTask;

/**
 * Starts Sphinx again once Android's recognizer has been released (posted with a delay by
 * SphinxStartupTask).
 */
public final class DelayedTask implements Runnable {
    public final SphinxStartupTask task;
    public final String description;

    public DelayedTask(int kind, SphinxStartupTask task, String description) {
        this.task = task;
        this.description = description;
    }

    @Override
    public final void run() {
        // Runs the start on the thread that runs this task, with the stored description. The 0 is
        // passed on unchanged.
        new SphinxStartRunnable(task.activity, description, 0).run();
    }
}
