/*
 * Shows an "about" dialog from a settings button. It joins the app version and the device
 * description reported by the settings fragment's logger into one HTML message, shows that message
 * in an alert, and logs it at debug level. Any exception while building or showing the dialog is
 * logged as an error and not rethrown.
 */
package app.settings.listeners;

import android.view.View;

import info.ellefen.utils.AlertWindow;
import info.ellefen.javaasanatimer.R;
import info.ellefen.javaasanatimer.ui.settings.FragmentSettings;

import androidx.core.text.HtmlCompat;

public final class AboutClickListener implements View.OnClickListener {
    /**
     * Owner fragment; its logger and getString are read on every click.
     */
    public final FragmentSettings settings;

    public AboutClickListener(final FragmentSettings settings) {
        super();
        this.settings = settings;
    }

    // вывод окна с информаций "о программе"
    @Override
    public final void onClick(final View v) {
        try {
            String appVersion = settings.logger.getAppVersion(); // версия приложения
            String deviceStateDescription = settings.logger.getDeviceInfo(); // состояние устройства
            // The version line and the device description are joined as markup, because the text
            // is rendered through HtmlCompat in legacy mode before it reaches the alert.
            String message = settings.getString(R.string.text_app_version) + ": "
                    + appVersion + "<BR //>" + deviceStateDescription;
            new AlertWindow(settings.logger).createAlert(settings.getString(R.string.about_program),
                    HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY)).show();
            if (settings.logger != null)
                settings.logger.logDebug(this, "Пользователю выведено сообщение: " + message);
        } catch (Exception e) {
            if (settings.logger != null)
                settings.logger.logError(this, "Ошибка обработки нажатия клавиши buttonAboutProgram: " + e);
        }
    }
}
