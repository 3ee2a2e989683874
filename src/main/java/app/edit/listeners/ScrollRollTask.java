/*
 * Turns a fling speed into a burst of single-unit steps on an integer value, off the UI thread.
 * Each step clamps the value to zero through the maximum, hands it to the listener on the UI
 * thread and pauses; a failure is returned and logged once the task ends.
 */
package app.edit.listeners;

import android.os.AsyncTask;

import app.base.BaseActivity;
import callbacks.ValueListener;
import events.ListenerEvent;
import info.ellefen.logging.AppLogger;
import lombok.SneakyThrows;

/**
 * Steps the value in the background according to the fling velocity
 */
public final class ScrollRollTask extends AsyncTask {

  public static final int baseStep = 0;

  /**
   * Set by the caller before execution; its sign picks the direction and its size the step count.
   */
  public float velocity;

  public final AppLogger logger;
  public final BaseActivity host;
  public Integer current;
  public final ValueListener<Long> listener;
  public final Integer maxValue;

  /**
   * Constructor
   *
   * @param logger the logger instance
   * @param current the current value
   */
  @SneakyThrows
  public ScrollRollTask(final AppLogger logger, final Integer current,
      final Integer maxValue, final ValueListener<Long> listener) {
    this.logger = logger;
    this.host = logger.getActivity();
    this.current = current;
    this.listener = listener;
    this.maxValue = maxValue;

    if (current == null) {
      throw new NullPointerException("ScrollRollAsyncTask()");
    }
  }

  @Override
  public final Object doInBackground(final Object[] objects) {
    Exception e = null;

    try {

      // Example: velocity -600 passes the 500 bound, so six steps of +1 run; from 10 the value
      // reaches 16 over about 300 ms. Below 12 nothing moves.
      if (Math.abs(velocity) < 12 || isCancelled()) {
        return null;
      }
      int steps = 1;
      if (Math.abs(velocity) > 250) {
        steps = 3;
      }
      if (Math.abs(velocity) > 500) {
        steps = 6;
      }
      if (Math.abs(velocity) > 750) {
        steps = 12;
      }

      // Negative velocity counts up, positive counts down.
      int polishCount = velocity < 0 ? 1 : -1;
      int interval = 50;

      for (int i = 0; i < (steps); i++) {
        if (isCancelled()) {
          return null;
        }

        current = current + polishCount;
        if (current < 0) {
          current = 0;
        }
        if (current > maxValue) {
          current = maxValue;
        }

        // A copy fixes the value for this step, since the field changes again before the posted
        // call may run.
        int finalCurrent = current;

        host.runOnUiThread(() -> listener.onChanged(new ListenerEvent<>((long) finalCurrent)));

        try {
          Thread.sleep(interval);
        } catch (InterruptedException ignored) { }
      }
    } catch (Throwable t) {
      e = new Exception(t.toString());
    }

    return e;
  }

  @Override
  public final void onPostExecute(final Object something) {
    Exception e = (Exception) something;
    super.onPostExecute(e);
    if (e != null && logger != null) {
      logger.logError(this, e.toString());
    }
  }
}
