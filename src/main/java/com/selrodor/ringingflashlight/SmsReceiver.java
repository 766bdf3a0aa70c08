/*
 * Decides whether an incoming SMS broadcast should start the flash service. onReceive applies its
 * checks in order: the ringer-mode preferences, the stored window for the day, the minimum battery
 * level, and whether any message part was sent within the last minute. When all of them pass and
 * SMS flashing is switched on, it restarts SmsCamService. Starting may post the notification built
 * by AppUtils, and stopping cancels it by the shared id. A failed check ends onReceive without
 * action.
 */
package com.selrodor.ringingflashlight;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.text.ParseException;
import java.util.Calendar;

public class SmsReceiver extends BroadcastReceiver {
	final SmsManager smsManager = SmsManager.getDefault();

	private boolean isSmsServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks for SmsCamService by class name among all running services.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (SmsCamService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	// Stop Sms Service by stopping flash only
	private void stopSmsService(Context context) {
		if (isSmsServiceRunning(context)) {
			try {
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels the notification posted by AppUtils.showNotification, which uses the
				// same id.
				mNotificationManager.cancel(6789);
				context.stopService(new Intent(context, SmsCamService.class));
			} catch (Exception e) {
			}
		}
	}

	// Start Sms Service
	private void startSmsService(Context context) {
		if (!isSmsServiceRunning(context)) {
			try {
				// Check for notifications
				if (AppUtils.getIntPref(context, PrefKeys.showNotificationKey, 0) == 0) {
					String notificationMsg = AppUtils.readAssetProperty(context, "click_to_stop_flash",
							AppUtils.getStringPref(context, PrefKeys.langKey, PrefKeys.englishFile));
					AppUtils.showNotification(context, notificationMsg, "Ringing Flashlight", notificationMsg);
				}
				context.startService(new Intent(context, SmsCamService.class));
			} catch (Exception e) {
			}
		}
	}

	// Check if we are outside the specified schedule for the current day of the
	// week
	private boolean isOutsideSchedule(Context context) {
		boolean ret = false;
		String times = "";
		// The English weekday name picks which day key to read; a name that matches none of them
		// leaves times empty.
		String currentDay = AppUtils.getCurrentDayName();
		if (currentDay.toUpperCase().equals("MONDAY")) {
			times = AppUtils.getStringPref(context, PrefKeys.mondayKey, "");
		} else if (currentDay.toUpperCase().equals("TUESDAY")) {
			times = AppUtils.getStringPref(context, PrefKeys.tuesdayKey, "");
		} else if (currentDay.toUpperCase().equals("WEDNESDAY")) {
			times = AppUtils.getStringPref(context, PrefKeys.wednesdayKey, "");
		} else if (currentDay.toUpperCase().equals("THURSDAY")) {
			times = AppUtils.getStringPref(context, PrefKeys.thursdayKey, "");
		} else if (currentDay.toUpperCase().equals("FRIDAY")) {
			times = AppUtils.getStringPref(context, PrefKeys.fridayKey, "");
		} else if (currentDay.toUpperCase().equals("SATURDAY")) {
			times = AppUtils.getStringPref(context, PrefKeys.saturdayKey, "");
		} else if (currentDay.toUpperCase().equals("SUNDAY")) {
			times = AppUtils.getStringPref(context, PrefKeys.sundayKey, "");
		}
		if (times.trim().length() > 0) {
			// Expects four parts; e.g. "22#00#06#00" gives a start of 22:00 and an end of 06:00.
			String time[] = times.split("#");

			boolean insideSchedule = false;
			try {
				insideSchedule = AppUtils.isWithinTimeWindow(time[0], time[1],
						time[2], time[3]);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (!insideSchedule) {
				ret = true;
			}
		} else // We didnt specify a schedule for this day
		{
			// With no window stored for today, nothing here suppresses flashing.
			ret = true;
		}
		return ret;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		boolean ignore = false;
		int ringingMode = 0;

		// --THINGS TO CHECK BEFORE BLINKING START HERE
		int smsDisableWhenSilent = AppUtils.getIntPref(context,
				PrefKeys.disableWhenSilentKey, 0);
		int smsDisableWhenVibrate = AppUtils.getIntPref(context,
				PrefKeys.disableWhenVibrateKey, 0);
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Silent and vibrate modes each suppress flashing only if their preference is 1; the
		// normal mode is not checked here.
		ringingMode = am.getRingerMode();

		if (ringingMode == AudioManager.RINGER_MODE_SILENT) {
			if (smsDisableWhenSilent == 1) {
				ignore = true;
			}
		} else if (ringingMode == AudioManager.RINGER_MODE_VIBRATE) {
			if (smsDisableWhenVibrate == 1) {
				ignore = true;
			}
		}

		if (!ignore) {
			// Being inside the window for the day suppresses flashing, so the stored times act as
			// a quiet period.
			if (!isOutsideSchedule(context)) {
				ignore = true;
			}
		}

		if (!ignore) {
			// Check battery level
			boolean bProceed = false;
			int batteryLevel = AppUtils.getIntPref(context,
					PrefKeys.batteryLevelKey, 0);
			int currentBatteryLevel = AppUtils.getBatteryLevel(context
					.getApplicationContext());
			// With a threshold of 20, a level of 15 stops here and a level of 20 passes; -100 from
			// a failed battery read passes whatever the threshold.
			if (currentBatteryLevel >= batteryLevel
					|| currentBatteryLevel == -100) {
				bProceed = true;
			}
			if (bProceed) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					boolean valid = false;
					try {
						// A missing "pdus" extra leaves pdusObj null; the resulting exception is
						// caught below, logged, and ends the receive.
						Object[] pdusObj = (Object[]) bundle.get("pdus");
						for (int i = 0; i < pdusObj.length; i++) {
							try {
								SmsMessage currentMessage = SmsMessage
										.createFromPdu((byte[]) pdusObj[i]);
								Calendar sentCalendar = Calendar.getInstance();
								sentCalendar.setTimeInMillis(currentMessage
										.getTimestampMillis());
								// Seconds since the message was sent: up to one minute counts as fresh.
								double dateDifference = (Calendar.getInstance()
										.getTimeInMillis() - sentCalendar
										.getTimeInMillis()) / 1000;

								// The long difference is divided by 1000 before it is widened, so
								// ages are whole seconds: 60.9 s counts as 60 and passes.
								if (dateDifference <= 60) {
									valid = true;
									// One fresh part is enough, so the loop stops at it.
									break;
								}
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {
						Log.e("SmsReceiver", "Exception smsReceiver" + e);
						return;
					}
					try {
						if (valid) {
							// Check if on/off
							if (AppUtils.getIntPref(context,
									PrefKeys.smsOnOffKey, 0) == 1) {
								// Stopping first means a new message restarts a running service
								// instead of being skipped; stopping also clears the notification,
								// which starting may post again.
								if (isSmsServiceRunning(context)) {
									stopSmsService(context);
								}
								startSmsService(context);
							}
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}
}
