/*
 * Logger subclass that adds no behavior and passes the application and base activity straight to
 * AppLogger.
 */
package app.asana.voice;

import android.app.Application;

import app.base.BaseActivity;

import info.ellefen.logging.AppLogger;

public final class MainActivityLogger extends AppLogger {
	public MainActivityLogger(Application application, BaseActivity baseActivity) {
		super(application, baseActivity);
	}
}
