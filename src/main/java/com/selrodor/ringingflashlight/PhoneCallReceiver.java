/*
 * Decides on each call broadcast whether the flashing service should run. onReceive first applies
 * filters in order: a silent or vibrate ringer mode whose matching preference is 1, today's
 * schedule window, and a minimum battery level; any of them ends handling with no change. An
 * outgoing-call action or an off-hook state starts or stops MyCamService by the calling
 * preference, ringing starts it when the incoming preference is 1, and idle stops it. Start and
 * stop both check the running-services list first, so a repeated broadcast does not send the same
 * command twice.
 */
package com.selrodor.ringingflashlight;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.ParseException;

public class PhoneCallReceiver extends BroadcastReceiver {
	/**
	 * Static so the ringing flag and number outlive one receiver object across broadcasts in the
	 * same process; they only feed the off-hook and idle log lines.
	 */
	private static boolean callRinging = false;
	private static String incomingNumber = null;

	private boolean isServiceRunning(Context context) {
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

	private void stopFlashService(Context context) {
		if (isServiceRunning(context)) {
			try {
				context.stopService(new Intent(context, MyCamService.class));
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// 6789 is the prompt's notification id; SmsCamService cancels the same id when it
				// finishes.
				notificationManager.cancel(6789);
			} catch (Exception ex) {
			}
		}
	}

	private void startFlashService(Context context) {
		if (!isServiceRunning(context)) {
			try {
				// The prompt is shown only when this preference is 0, its default; its text comes
				// from the asset properties of the chosen language file, English by default.
				if (AppUtils.getIntPref(context, PrefKeys.showNotificationKey,
						0) == 0) {
					String clickToStop = AppUtils.readAssetProperty(context,
							"click_to_stop_flash",
							AppUtils.getStringPref(context, PrefKeys.langKey,
									PrefKeys.englishFile));

					AppUtils.showNotification(context, clickToStop,
							"Ringing Flashlight", clickToStop);
				}
				context.startService(new Intent(context, MyCamService.class));
			} catch (Exception ex) {
			}
		}
	}

	// check to see if current time is within schedule
	private boolean isOutsideSchedule(Context context) {
		// Returns true, letting the flash go ahead, when today has no entry, the time falls
		// outside the window, or parsing fails; only a match inside the window gives false.
		boolean isOutside = true;
		String times = "";

		try {
			String day = AppUtils.getCurrentDayName();
			if (day.toUpperCase().equals("MONDAY")) {
				times = AppUtils.getStringPref(context, PrefKeys.mondayKey, "");
			} else if (day.toUpperCase().equals("TUESDAY")) {
				times = AppUtils
						.getStringPref(context, PrefKeys.tuesdayKey, "");
			} else if (day.toUpperCase().equals("WEDNESDAY")) {
				times = AppUtils
						.getStringPref(context, PrefKeys.wednesdayKey, "");
			} else if (day.toUpperCase().equals("THURSDAY")) {
				times = AppUtils
						.getStringPref(context, PrefKeys.thursdayKey, "");
			} else if (day.toUpperCase().equals("FRIDAY")) {
				times = AppUtils.getStringPref(context, PrefKeys.fridayKey, "");
			} else if (day.toUpperCase().equals("SATURDAY")) {
				times = AppUtils
						.getStringPref(context, PrefKeys.saturdayKey, "");
			} else if (day.toUpperCase().equals("SUNDAY")) {
				times = AppUtils.getStringPref(context, PrefKeys.sundayKey, "");
			}

			if (times.trim().length() > 0) {
				String startHour = "", startMinute = "", endHour = "", endMinute = "";
				// The entry needs at least four '#'-separated fields: start hour, start minute,
				// end hour, end minute. Fewer throws ArrayIndexOutOfBoundsException, which is not
				// caught here.
				String[] schedProps = times.split("#");
				startHour = schedProps[0];
				startMinute = schedProps[1];
				endHour = schedProps[2];
				endMinute = schedProps[3];

				// For an entry "22#0#6#30" the fields are "22", "0", "6" and "30"; fields past the
				// fourth are ignored.
				if (AppUtils.isWithinTimeWindow(startHour, startMinute,
						endHour, endMinute)) {
					isOutside = false;
				}
			} else {
				isOutside = true;
			}

		} catch (ParseException e) {
			e.printStackTrace();
			isOutside = true;
		}

		return isOutside;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// We need these properties
		int isSilentOff = AppUtils.getIntPref(context,
				PrefKeys.disableWhenSilentKey, 0);
		int isVibrateOff = AppUtils.getIntPref(context,
				PrefKeys.disableWhenVibrateKey, 0);
		// get ringer mode
		AudioManager audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audio.getRingerMode();

		// Check sound and vibration
		if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
			if (isSilentOff == 1) {
				return;
			}
		} else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
			if (isVibrateOff == 1) {
				return;
			}
		}
		// end sound and vibration check

		boolean isOutside = isOutsideSchedule(context);
		// check to see if current time is within schedule
		if (!isOutside) {
			return;
		}

		// battery check
		int batLevel = AppUtils.getIntPref(context,
				PrefKeys.batteryLevelKey, 0);
		int currLevel = AppUtils.getBatteryLevel(context.getApplicationContext());

		// With a minimum of 20, a reading of 15 ends handling here, while a reading of -100 never
		// blocks, whatever the minimum.
		if (currLevel < batLevel && currLevel != -100)
			return;

		// Clearing the flag keeps a later off-hook broadcast from being logged as an accepted
		// incoming call.
		if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
			callRinging = false;
			String outgoingNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
			Log.i("SAC", "call OUT:" + outgoingNumber);
			// check to see if out going call is on/off
			if (AppUtils.getIntPref(context, PrefKeys.callingOnOffKey, 0) == 0) {
				stopFlashService(context);
			} else {
				startFlashService(context);
			}
		} // end of if

		else {

			TelephonyManager telephony = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			switch (telephony.getCallState()) {

			case TelephonyManager.CALL_STATE_RINGING:

				callRinging = true;
				incomingNumber = intent.getStringExtra("incoming_number");
				Log.i("SAC", "RINGING :" + incomingNumber);

				// check to see if incoming call is on/off
				if (AppUtils.getIntPref(context, PrefKeys.onOffKey, 0) == 1) {
					startFlashService(context);
				}

				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				// Off-hook follows both answering and placing a call, so the calling preference
				// decides here as it does for the outgoing action.
				if (callRinging)
					Log.i("SAC", "incoming ACCEPT :" + incomingNumber);

				// check to see if out going call is on/off
				if (AppUtils.getIntPref(context, PrefKeys.callingOnOffKey, 0) == 0)
					stopFlashService(context);
				else {
					startFlashService(context);
				}

				break;

			case TelephonyManager.CALL_STATE_IDLE:
				if (callRinging)
					Log.i("SAC", "incoming IDLE");

				// Idle stops the service whatever the preferences, ending the flash once the call
				// ends or is missed.
				stopFlashService(context);

				break;
			}

		}
	}
}
