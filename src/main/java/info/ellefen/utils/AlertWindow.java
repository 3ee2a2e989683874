/*
 * Builds styled Android alert dialogs on top of an AppLogger, which supplies the activity, the
 * application resources and a switch for logging. The constructor rejects a null logger or one
 * without an activity. The create methods then check their text arguments, set up an
 * AlertDialog.Builder with the ellefen_alert style and return the created dialog without showing
 * it. Button handlers either dismiss and post the task to a Handler, or run the task and then
 * dismiss. Failures are wrapped in AppException or AppRuntimeException, while OutOfMemoryError
 * passes through unchanged.
 */
package info.ellefen.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.widget.TextView;

import androidx.annotation.Keep;

import info.ellefen.logging.AppLogger;

import info.ellefen.javaasanatimer.R;

import app.error.AppException;
import app.error.AppRuntimeException;

/*
    Класс выполняющий роль окна предупреждения
*/

@Keep()
public class AlertWindow {

    /**
     * Объект логирования, через который доступны активность и ресурсы приложения
     */
    private AppLogger logcat = null;


    /**
     * The null check throws a NullPointerException inside the try. The catch below turns it into
     * an AppException, so callers only ever see AppException from this constructor.
     */
    public AlertWindow(AppLogger logcat) throws AppException {
        /*
            @param logcat - объект логирования, используемый для доступа к активности и
                        ресурсам приложения.
        */
        try {
            if (logcat != null) {
                this.logcat = logcat;
            } else throw new NullPointerException("Не передан объект логирования.");
        } catch (OutOfMemoryError e){throw e;} catch (Exception e) {
            throw new AppException("Ошибка конструктора объекта ПОМОЩНИК ДИАЛОГОВ: " + e);
        }

        // The branch for an available activity is empty, so the only failure here is a logger
        // without an activity. The instance keeps no other state.
        if (this.logcat.hasActivity())
        {
        } else throw new AppException("Не доступна активность.");
    }

    //Закрывает диалог и выполняет задачу нажатой кнопки
    private void run_task(DialogInterface dialog, Runnable task){
        // The dialog is dismissed before anything else, so it is already closing when the task
        // later runs.
        dialog.dismiss();
        try {
            // The returned activity is discarded, and the call serves only to confirm one is still
            // reachable. Its checked AppException becomes an unchecked AppRuntimeException because
            // onClick cannot throw checked exceptions.
            logcat.getActivity();
        }
        catch (AppException e) {
            throw new AppRuntimeException(logcat, "Диалог запроса 2 кнопок не получил активность: \n"+ e);
        }

        // Post the task to the current thread's message queue
        Handler handler = new Handler();
        // The no-argument Handler binds to the calling thread's looper, here the thread delivering
        // the click. The task therefore runs after this click callback returns, not inside it.
        handler.post(task);
    }

    //Диалог 2.-----------------------------
    public  AlertDialog createAlert_two_buttons(
                            String title,
                            String message,
                            String button_0,
                            Runnable task_0,
                            String button_1,
                            Runnable task_1) throws AppException {
        /*
        @param title  - Заголовок окна
        @param message  - Текст сообщения в окне
        @param button_0  - Текст кнопки 0 (реакции на кнопку-справа)
        @param button_1  - Текст кнопки 1 (реакции на кнопку-слева)
        */
        try {
                // All six arguments must be non-null. This throw sits outside the inner try, so it
                // is wrapped only once, by the outer catch.
                if (
                    button_0 == null
                    || task_0 == null
                    || button_1 == null
                    || task_1 == null
                    || title == null
                    || message == null ) throw new AppException("Invalid argument");

            try {
            if (logcat.hasActivity())
            {
                //АлертДиалог
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(logcat.getActivity(), R.style.ellefen_alert);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                //Окно закрывается только нажатием кнопки
                alertDialogBuilder.setCancelable(false);

                {   //Кнопка 0
                    // Button 0 becomes the positive button and button 1 the neutral one. Both go
                    // through run_task, so each click dismisses the dialog and then posts its
                    // task.
                    alertDialogBuilder.setPositiveButton(button_0,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    run_task(dialog, task_0);
                                }
                            });
                }

                {   //Кнопка 1
                    alertDialogBuilder.setNeutralButton(button_1,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    run_task(dialog, task_1);
                                }
                            });
                }

                // The listener is attached after create so that it can refer to the final dialog.
                // The message view is looked up in onShow, when the dialog's content is in place.
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override public void onShow(DialogInterface dialogInterface) {
                        TextView messageView = alertDialog.findViewById(android.R.id.message);

                        {
                            // _get_font_size returns the dimension in scaled pixels, which is the
                            // unit that setTextSize with a single float expects.
                            float pixel = _get_font_size(logcat, R.dimen.mid_text_size);

                            messageView.setTextSize(pixel);

                        }
                    }
                });

            // The dialog is returned unshown, and the caller must call show().
            return alertDialog;}
             else throw new AppException("Не доступна активность.");
            } catch (OutOfMemoryError e) {throw e;  } catch (Exception e) {
                // An exception raised inside the inner block is wrapped here and then again by the
                // outer catch. Its message therefore carries the prefix and the message text
                // twice.
                throw new AppException("Ошибка создания диалога предупреждения: "+ message + ": " + e);
            }
                }catch (OutOfMemoryError e) {throw e;  } catch (Exception e) {
            throw new AppException("Ошибка создания диалога предупреждения: "+ message + ": " + e);
        }
    }
    //------------------------------------
    public AlertDialog createAlert(
            String title,
            CharSequence message
    ) throws AppException {
        /*
        @param title  - Заголовок окна
        @param message  - Текст сообщения требующего подтверждения пользователем
         */

        //Ссылка на диалог используется в анонимном классе в обратном вызове
        final AlertDialog[] alertDialog = {null};
        try {
            // Both null and the literal text "null" are rejected for title and message.
            if (
                    title == null || title.equals("null")
                            || message == null || message.equals("null") ) throw new AppException("Ошибка параметров диалога предупреждения");

            if ((logcat.hasActivity()))
            {
                //АлертДиалог
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(logcat.getActivity(), R.style.ellefen_alert);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                //Кнопка "OK" - Закрыть окно
                {
                    // DismissListener only closes the dialog. Cancelable is not turned off here,
                    // so the back button can also close this dialog.
                    alertDialogBuilder.setPositiveButton("OK", new DismissListener());
                }

                AppException exception = null;
                // Any Throwable from create or from attaching the listener, OutOfMemoryError
                // included, is turned into an AppException here. The outer catch then wraps it a
                // second time.
                try {
                    alertDialog[0] = alertDialogBuilder.create();
                    alertDialog[0].setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            TextView messageView = alertDialog[0].findViewById(android.R.id.message);

                            {
                                float pixel = _get_font_size(logcat, R.dimen.mid_text_size);

                                messageView.setTextSize(pixel);
                            }
                        }
                    });
                } catch (Throwable e) {
                    exception = new AppException(e.toString());
                }

                if (exception != null)
                {
                    throw exception;
                }
            }
            else throw new AppException("Не возможно создать окно - не доступна активность.");
        } catch (OutOfMemoryError e){throw e;} catch (Exception e) {
            throw new AppException("Ошибка создания диалога предупреждения: "+ message + ": " + e);
        }

        // On success the array holds the created dialog, which is returned without being shown.
        return alertDialog[0];
    }

    /**
     * getDimension resolves the resource to raw pixels, and dividing by scaledDensity converts
     * that back to sp. For example, 36 px with a scaledDensity of 2.0 gives 18.
     */
    public static float _get_font_size(AppLogger logcat, int resource) {
        Resources resources = logcat.getApplication().getResources();

        float pixel = resources.getDimension(resource);

        // we used pixels, but need scaled pixels (sp) here
        pixel /= resources.getDisplayMetrics().scaledDensity;

        return pixel;
    }

    //Диалог создание простого окна
    public AlertDialog createTextAlert(String message) {
        /*
        @param message  -  Текст сообщения
         */

        //Запрещаем писать в логи
        boolean log = logcat.isEnabled();
        // The previous logging state is saved above and restored in finally on every path. The
        // AppRuntimeException objects built in the catch blocks are therefore created while
        // logging is still switched off.
        logcat.setEnabled(false);
        try {
            // The NullPointerException thrown here is caught below and rewrapped as
            // AppRuntimeException. Unlike the other methods, this one makes no hasActivity check
            // first.
            if (
                            message == null || message.equals("null")) throw new NullPointerException("Не передан заголовок или сообщение.");
            AlertDialog alertDialog = null;
            try {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(logcat.getActivity(), R.style.ellefen_alert);

                // The title is set to an empty string. The dialog gets no buttons, so it closes
                // only through cancelling.
                alertDialogBuilder.setTitle("");
                alertDialogBuilder.setMessage(message);

                alertDialog = alertDialogBuilder.create();
            } catch (OutOfMemoryError e){throw e;} catch (Exception e) {
                throw new AppRuntimeException(logcat, "Ошибка создания диалога текстового сообщения: "+ e);
            }
                return alertDialog;
        } catch (OutOfMemoryError e){throw e;} catch (Exception e) {
            throw new AppRuntimeException(logcat, "Ошибка создания диалога предупреждения"+ message + ": " + e);
        } finally{
            logcat.setEnabled(log);
        }
    }

    /**
     * A new AlertWindow is built for a single call, and its constructor's checked AppException
     * becomes an unchecked AppRuntimeException.
     */
    public static AlertDialog _createAlert_one_button(AppLogger logcat, String title, String message,
                                                      String button_0, Runnable task) {
        try {
            return new AlertWindow(logcat).createAlert_1_button(title, message, button_0, task);
        } catch (AppException e) {
            throw new AppRuntimeException(logcat, "Ошибка создания диалога предупреждения: " + e);
        }
    }

    /**
     * Unlike createAlert and createAlert_two_buttons, this method declares no checked exception
     * and reports every failure as AppRuntimeException.
     */
    public  AlertDialog createAlert_1_button(
              String title
            , String message
            , String button_0
            , Runnable task
    ) {

//        @param title  - Заголовок окна
//        @param message  - Текст сообщения в окне
//        @param button_0  - Текст кнопки 0 (реакции на кнопку-справа)
//        @param task  - Задача, выполняемая при нажатии кнопки 0
        try {
                // Only title and message are checked, while button_0 and task are passed through
                // as given.
                if (
                            title == null || title.equals("null")
                            || message == null || message.equals("null") ) throw new NullPointerException("Не передан заголовок или сообщение.");
            try {
                if (logcat.hasActivity())
                {
                    //АлертДиалог
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(logcat.getActivity(), R.style.ellefen_alert);
                    alertDialogBuilder.setTitle(title);
                    alertDialogBuilder.setMessage(message);
                    //Окно закрывается только нажатием кнопки
                    alertDialogBuilder.setCancelable(false);
                    // Unlike run_task, the task runs synchronously inside the click and before the
                    // dismiss, and no activity check is made.
                    alertDialogBuilder.setPositiveButton(button_0,
                            (DialogInterface dialog, int id) -> {
                                task.run();
                                dialog.dismiss();
                            });

                    return alertDialogBuilder.create();
                }
                else throw new AppException("Нет доступа к контексту активности.");
            } catch (OutOfMemoryError e){throw e;} catch (Exception e) {
                throw new AppRuntimeException(logcat, "Ошибка создания диалога предупреждения: "+ message + ": " + e);
            }
        } catch (OutOfMemoryError e){throw e;} catch (Exception e) {
            throw new AppRuntimeException(logcat, "Ошибка создания диалога предупреждения: "+ message + ": " + e);
        }
    }

}
