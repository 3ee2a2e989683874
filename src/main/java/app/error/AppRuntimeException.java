/*
 * Unchecked error that reports itself while it is being constructed. With a logger it logs itself,
 * shows a toast and tries to email the log. Without one it prints its stack trace and writes to
 * Logcat under the tag Crime.
 */
package app.error;

import android.util.Log;

import info.ellefen.logging.AppLogger;

public final class AppRuntimeException extends RuntimeException {
    public AppRuntimeException(AppLogger logger, String message) {
        super(message);
        if (logger != null) {
            logger.logError(this, message);
        } else {
            printStackTrace();
            Log.e("Crime", message);
        }

        if (logger != null) {
            // Toast failures are ignored, so a failed toast does not stop the email step.
            try {
                logger.toast("Критическая ошибка: " + message);
            } catch (Exception ignored) {
            }
        }

        if (logger != null) {
            try {
                logger.sendLogByEmail(true);
            } catch (OutOfMemoryError e) {
                logger.handleOutOfMemory(e);
            } catch (Throwable t) {
                logger.logError(this, "Ошибка отправки лога ошибок по email: " + t);
            }
        }
    }

    public AppRuntimeException(String message) {
        super(message);

        printStackTrace();
        Log.e("Crime", message);
    }
}
