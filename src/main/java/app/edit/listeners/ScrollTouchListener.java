/*
 * Turns a vertical swipe on a text field into a stepped change of its number. A press cancels any
 * running task and builds a new one from the field's current number; a release or cancel measures
 * the vertical distance since the press and runs that task with it; moves are consumed. The logger
 * is muted while an event is handled and restored afterwards, and failures are rethrown unchecked.
 */
package app.edit.listeners;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import callbacks.ValueListener;
import app.error.AppException;
import app.error.AppRuntimeException;
import info.ellefen.javaasanatimer.ui.edit.FragmentEdit;
import info.ellefen.logging.AppLogger;

import java.util.Calendar;

/**
 * Handles touches on the Scroll. The ScrollRollTask decides the Velocity/Animation.
 * @see ScrollRollTask
 */
public final class ScrollTouchListener implements View.OnTouchListener {

  public final AppLogger logger;
  /**
   * Upper bound passed to each task as its maximum value.
   */
  public final Integer value;
  public final ValueListener<Long> listener;
  public float lastY = 0F;
  public ScrollRollTask scrollTask = null;

  /**
   * Constructor
   *
   * @param logger the logger
   * @param value the maximum value
   * @param listener the listener
   */
  public ScrollTouchListener(final AppLogger logger, final Integer value,
      final FragmentEdit.TimeFieldListener listener) {
    this.logger = logger;

    try {
      // Fetched only to fail early, during construction, if the logger has no activity.
      logger.getActivity();
    } catch (AppException e) {
      throw new AppRuntimeException(logger, "OnTimeListTouchListener(): \n" + e);
    }

    this.value = value;
    this.listener = listener;
  }

  @SuppressLint("StaticFieldLeak")
  @Override
  public boolean onTouch(final View view, final MotionEvent motionEvent) {
    if (logger == null) {
      throw new AppRuntimeException(logger, "logcat is null in: OnTimeListTouchListener::onTouchEvent()");
    }

    boolean wasEnabled = logger.isEnabled();
    logger.setEnabled(false);
    logger.logTagged("OnTimeListTouchListener::onTouchEvent()",
        "Started: OnTimeListTouchListener::onTouchEvent()");

    try {
      if (!(view instanceof TextView)) {
        return false;
      }

      final int action = motionEvent.getAction();
      switch (action) {
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
          final float y = motionEvent.getY();

          // Distance from the press point serves as velocity: pressing at y 100 and releasing at y
          // 400 gives 300, three downward steps. A release needs a prior press, since the task is
          // created there.
          float force = y - lastY;
          scrollTask.velocity = force;
          scrollTask.execute();
          return true;
        case MotionEvent.ACTION_MOVE:
          return true;
        case MotionEvent.ACTION_DOWN:
          TextView editInput = (TextView) view;
          restartScroll(editInput);
          // Recorded after the restart, which zeroes it.
          lastY = motionEvent.getY();

          Calendar.getInstance()
              .getTimeInMillis();

          return true;
        default:
          if (logger != null) {
            logger.logError(this, motionEvent.toString());
          }
          return true;
      }
    } catch (OutOfMemoryError e) {
      if (logger != null) {
        logger.handleOutOfMemory(e);
        throw null;
      } else {
        throw new OutOfMemoryError("The out of memory issue in onTouchEvent: \n" + e);
      }
    } catch (Throwable e) {
      throw new AppRuntimeException(logger,
          "OnTimeListTouchListener::onTouchEvent(). Error onTouchEvent: \n" + e);
    } finally {
      if (logger != null) {
        logger.setEnabled(wasEnabled);
      }
    }
  }

  /**
   * Restart the scroll when the user has touched the Element
   * @param scrollInput the TextView
   */
  public final void restartScroll(final TextView scrollInput) {
    lastY = 0F;
    // An unfinished task is cancelled so it stops stepping before a new one is built.
    if (scrollTask != null) {
      scrollTask.cancel(true);
    }

    if (scrollInput != null) {
      // The field must hold a plain integer, or parsing throws and onTouch rethrows it unchecked.
      Integer value = Integer.parseInt(scrollInput.getText()
                                                  .toString());
      scrollTask = new ScrollRollTask(logger, value, this.value, listener);
    }
  }

  @Override
  public void finalize() {
    if (logger != null) {
      logger.logDebug(this, "finalize");
    }

    // Stops a task still running when this listener is collected.
    if (scrollTask != null && !scrollTask.isCancelled()) {
      scrollTask.cancel(true);
      scrollTask = null;
      lastY = 0F;
    }
  }
}
