/*
 * Builds a full-width, untitled, non-cancelable dialog with a title, a text field and one OK
 * button, and keeps the listener it is given as a string value callback. The constructor first
 * gets the activity's logger, then inflates the layout and looks up each view, throwing
 * NullPointerException with the id of any view not found. When a logger exists, setup failures are
 * logged and rethrown as AppException. OK clicks go to a ClickRelay holding this dialog, and
 * SetNameRunnable fills inputView from outside.
 */
package app.dialog;

import util.MessageFormatter;

import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.callback.NameEnteredListener;

import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.R;

import info.ellefen.logging.AppLogger;

import app.click.ClickRelay;

import app.base.BaseActivity;

import app.error.AppException;
import app.error.AppRuntimeException;

import callbacks.ValueListener;

public final class NameInputDialog extends Dialog {
	public final BaseActivity activity;
	public final AppLogger logger;

	public TextView titleView;
	public EditText inputView;

	public ValueListener<String> callback;

	public NameInputDialog(JavaAsanaVoiceTimerMainActivity activity, NameEnteredListener callback) throws AppException {
        super(activity, R.style.ellefen_progress);
        if (activity == null) {
            throw new AppRuntimeException("EllefenEditDialog::context is null");
        }
        this.activity = activity;
        this.callback = callback;

        try {
            // A failing logger lookup is wrapped with a null logger, so that error only reaches
            // the stack trace and Logcat.
            logger = activity.getLogger();
        } catch (AppException e) {
            throw new AppRuntimeException(null, MessageFormatter.format("Не возможно создать объект логирования в диалоге: \n", e));
        }
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.ellefen_edit_dialog_layout_one_button);

            // Copying the current attributes first means only width and height change, and
            // MATCH_PARENT stretches the dialog across its window.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(layoutParams);

            titleView = findViewById(R.id.title);
            if (titleView == null) {
                throw new NullPointerException("R.id.title");
            }

            inputView = findViewById(R.id.editText);
            if (inputView == null) {
                throw new NullPointerException("R.id.editText");
            }

            Button ok = findViewById(R.id.buttonOK);
            if (ok == null) {
                throw new NullPointerException("R.id.buttonOK");
            }
            ok.setOnClickListener(new ClickRelay(1, this));

            // Back presses and outside taps cannot close it, so it stays up until code dismisses
            // it.
            setCancelable(false);
        } catch (Exception e) {
            // Without a logger the setup failure is silently ignored
            if (logger != null) {
                String err = MessageFormatter.format("EllefenEditDialog::connect_interface: \n", e);
                logger.logError(this, err);
                throw new AppException(err);
            }
        }
    }
}
