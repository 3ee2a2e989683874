/*
 * Builds a full-width, untitled, non-cancelable edit dialog with a title, a text field, an OK
 * button and a Cancel button, and keeps the given EditCallback as a string value callback. The
 * constructor gets the activity's logger, inflates the two-button layout and looks up each view,
 * throwing NullPointerException with the id of any view not found. When a logger exists, such
 * setup failures are logged and rethrown as AppException. Unlike the one-button NameInputDialog,
 * it keeps no reference to the activity after construction.
 */
package app.dialog;

import util.MessageFormatter;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.R;

import info.ellefen.logging.AppLogger;

import app.click.ClickRelay;
import app.click.ConfirmButtonListener;

import app.base.BaseActivity;

import app.error.AppException;
import app.error.AppRuntimeException;

import callbacks.ValueListener;

public final class TwoButtonEditDialog extends Dialog {
	public final AppLogger logger;
    public static final int DEFAULT_VALUE = 0;
	
    public TextView titleView;
    public EditText inputView;
    
    public ValueListener<String> callback;

    public TwoButtonEditDialog(BaseActivity activity, JavaAsanaVoiceTimerMainActivity.EditCallback callback) throws AppException {
        super(activity, R.style.ellefen_progress);
        if (activity == null) {
            throw new AppRuntimeException("EllefenEditDialog::context is null");
        }
        
        this.callback = callback;
        
        try {
            logger = activity.getLogger();
        } catch (AppException e) {
        	// A failing logger lookup is wrapped with a null logger, so that error only reaches
        	// the stack trace and Logcat.
        	throw new AppRuntimeException(null, MessageFormatter.format("Не возможно создать объект логирования в диалоге: \n", e));
		}
		try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.ellefen_edit_dialog_layout_two_buttons);

            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Starting from the current window attributes leaves everything except width and
            // height unchanged.
            lp.copyFrom(getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(lp);
            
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
            // OK goes to a ConfirmButtonListener and Cancel to a ClickRelay, both built with tag 2
            // and this dialog.
            ok.setOnClickListener(new ConfirmButtonListener(2, this));

            Button cancel = findViewById(R.id.buttonCancel);
            if (cancel == null) {
                throw new NullPointerException("R.id.buttonCancel");
            }
            cancel.setOnClickListener(new ClickRelay(2, this));
            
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
