/*
 * Activity opened by tapping the flash notification. On creation it stops MyCamService and
 * SmsCamService if they are running, then hands over to MainActivity. Both running checks scan the
 * system's running services by class name. The stop helpers swallow any exception, so a missing
 * service or a failed stop falls through to the next step.
 */
package com.selrodor.ringingflashlight;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class StopFlash extends Activity {

	// Check if a service is running
	private boolean isSmsServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (SmsCamService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	// Check if a service is running
	private boolean isMyServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (MyCamService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	// Stop Myservice by stopping flash and shutting down the service
	private void stopMyService(Context context) {
		// Cancels the notification only when MyCamService is running, using the id AppUtils posts
		// with; a tap has already removed it through FLAG_AUTO_CANCEL.
		if (isMyServiceRunning(context)) {
			try {
				context.stopService(new Intent(context,
						MyCamService.class));
				NotificationManager mNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(6789);
			} catch (Exception e) {
			}
		}
	}

	// Stop Sms Service by stopping flash only
	private void stopSmsService(Context context) {
		if (isSmsServiceRunning(context)) {
			try {
				context.stopService(new Intent(context,
						SmsCamService.class));
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_flash);
		// Both services are stopped, so whichever one is flashing ends.
		stopMyService(getApplicationContext());
		stopSmsService(getApplicationContext());
		Intent mainActivityIntent = new Intent(StopFlash.this,
			       MainActivity.class);
			// CLEAR_TOP closes any activities stacked above an existing MainActivity so that it
			// comes to the front.
			mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mainActivityIntent);
	}
}
