/*
 * Opens the system screen for granting notification-policy access, then asks for external-storage
 * write permission if it is not yet granted. The settings screen is started from activity, while
 * the permission dialog is requested through permissionActivity, so the grant result is delivered
 * to that second activity. Any exception is logged and its stack trace printed instead of being
 * propagated.
 */
package app.asana.voice;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;

import info.ellefen.logging.AppLogger;

import androidx.core.app.ActivityCompat;

public final class MutePermissionThread extends Thread {
	public final JavaAsanaVoiceTimerMainActivity activity;
	public final JavaAsanaVoiceTimerMainActivity permissionActivity;

	public MutePermissionThread(	final JavaAsanaVoiceTimerMainActivity activity,
									final JavaAsanaVoiceTimerMainActivity permissionActivity) {
		this.activity = activity;
		this.permissionActivity = permissionActivity;
	}

	@Override
	public final void run() {
		try {
			final Intent policyIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
			// Request code 105 tags this screen's result, and the permission check below runs at
			// once without waiting for the screen to close.
			this.activity.startActivityForResult(policyIntent, 105);

			// From API 23 the activity's own checkSelfPermission is used; below that,
			// ContextCompat checks against the application context.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (this.activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(
							this.permissionActivity,
							new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
							7099);
				}
			} else {
				if (ContextCompat.checkSelfPermission(
						this.activity.activity.getApplicationContext(),
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(
							this.permissionActivity,
							new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
							7099);
				}
			}
		} catch (final Exception ex) {
			final AppLogger ln_logger = this.activity.logger;
			if (ln_logger != null) {
				ln_logger.logError(this, "requestMutePermissions(): \n" + ex);
			}

			ex.printStackTrace();
		}
	}
}
