package info.ellefen.javaasanatimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.edit.listeners.ScrollTouchListener;

/** Drives the started app as a user does: bottom menu, toolbar menu, rows, context menus, dialogs. */
abstract class AppDriver {
    ActivityController<JavaAsanaVoiceTimerMainActivity> controller;
    JavaAsanaVoiceTimerMainActivity a;

    void start() {
        controller = Robolectric.buildActivity(JavaAsanaVoiceTimerMainActivity.class).setup();
        a = controller.get();
        // the lists are filled by postAtTime(r, 1000): let the clock pass uptime 1000 ms
        idle(1000);
    }

    /** Timers already stored, as a user made them earlier. */
    void given(app.timer.data.TimerData... timers) {
        // Written out with saveSets, so a later loadData or a restart reads them back.
        a.timers.addAll(java.util.Arrays.asList(timers));
        a.saveSets();
    }

    /**
     * Runs the main-looper tasks that fall due within ms of simulated time; idle() runs only those
     * already due.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static void idle() { idle(0); }

    void menu(int id) { shadowOf(a).clickMenuItem(id); idle(); }

    void bottom(int id) { a.bottomMenu.setSelectedItemId(id); idle(); }

    void back() { a.onBackPressed(); idle(); }

    String title() { return String.valueOf(((Toolbar) a.findViewById(R.id.tool_bar)).getTitle()); }

    RecyclerView list(int id) {
        RecyclerView rv = a.findViewById(id);
        // Measure and lay out at a fixed 1000 x 2000 px. Without a layout the RecyclerView has no
        // child rows to read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    /** The rows as shown: "number title". */
    List<String> rows(int id) {
        RecyclerView rv = list(id);
        List<String> out = new ArrayList<>();
        // Only laid-out children count, so rows below the 2000 px height are not listed.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.text_item_number)).getText() + " "
                    + ((TextView) row.findViewById(R.id.text_timer_title)).getText());
        }
        return out;
    }

    View row(int listId, int i) { return list(listId).getChildAt(i); }

    void tap(int listId, int i) { row(listId, i).performClick(); idle(); }

    /** Opens the row's context menu by its menu button and picks the i-th item. */
    void contextItem(int listId, int row, int item) {
        row(listId, row).findViewById(R.id.buttonTimerMenu).performClick();
        idle();
        // The menu button opens an AlertDialog list, and item is the index in it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Answers the save/discard question. */
    void answer(boolean save) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Neutral is the discard button; positive saves.
        d.getButton(save ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
    }

    /** A long-press drag of a row, by touch events on the list, dy pixels down (negative: up) in steps. */
    void drag(int listId, int i, float dy) {
        RecyclerView rv = list(listId);
        View row = rv.getChildAt(i);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Hold past the long-press timeout, so the list starts a drag before the finger moves.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        // Ten moves, 50 ms apart, each a tenth further: for dy 100 the finger is at 10, 20, ...
        // 100.
        for (int step = 1; step <= 10; step++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * step / 10, 0));
            idle(50);
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        // Let the drop settle before rows are read.
        idle(500);
    }

    /** A fling on a time roll: finger down, then up dy pixels lower (negative: upwards). */
    static void fling(View roll, float dy) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        roll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 500, 0));
        // The finger lifts 50 ms after the down event, dy pixels away.
        roll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 500 + dy, 0));
        // ScrollRollTask steps every 50 ms on a background thread
        AsyncTask<?, ?, ?> steps = ((ScrollTouchListener) shadowOf(roll).getOnTouchListener()).scrollTask;
        // Real sleeps let the background task run, and idle() delivers the steps it posts. The
        // loop gives up after 500 rounds, about 10 s.
        for (int i = 0; i < 500 && steps.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            idle();
        }
    }
}
