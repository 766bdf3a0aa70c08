/*
 * Sends phone-state and outgoing-call broadcasts to the app's manifest receiver and checks which
 * flash service it starts or stops under each setting: the incoming switch, flash while calling,
 * silent and vibrate modes, quiet-time windows and the battery threshold. setUp turns the incoming
 * switch on, so ringing flashes unless a test changes something. setBattery and setQuietAllDay are
 * shared with other test classes.
 */
package com.selrodor.ringingflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallReceiverTest {
	private Application app;

	/**
	 * The seven day keys, Monday to Sunday; setQuietAllDay writes every one.
	 */
	static final String[] DAY_KEYS = { PrefKeys.mondayKey, PrefKeys.tuesdayKey, PrefKeys.wednesdayKey,
			PrefKeys.thursdayKey, PrefKeys.fridayKey, PrefKeys.saturdayKey, PrefKeys.sundayKey };

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppUtils.setIntPref(app, PrefKeys.onOffKey, 1);
	}

	// the phone's state broadcast, delivered to the manifest receiver
	private Intent phoneState(int state) {
		// The broadcast carries no state extra, so the state is set on the TelephonyManager shadow
		// for the receiver to read.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		Intent intent = new Intent("android.intent.action.PHONE_STATE");
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when the receiver started no service.
		return shadowOf(app).getNextStartedService();
	}

	static void setBattery(Context context, int level) {
		// Sent sticky, so the last level stays available after the send.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level));
	}

	static void setQuietAllDay(Context context) {
		for (String key : DAY_KEYS) {
			// 00:00 to 23:59 on every day, so whatever day the test runs on is quiet.
			AppUtils.setStringPref(context, key, "00#00#23#59");
		}
	}

	@Test
	public void ringingStartsTheFlashWithItsNotification() {
		AppUtils.setStringPref(app, PrefKeys.langKey, PrefKeys.russianFile);
		Intent started = phoneState(TelephonyManager.CALL_STATE_RINGING);
		MainActivityTest.assertFor(MyCamService.class, started);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ticker comes from the stored Russian language file.
		assertEquals("Нажмите, чтобы остановить вспышку",
				shadowOf(notifications).getNotification(6789).tickerText.toString());
	}

	@Test
	public void ringingDoesNothingWithTheIncomingSwitchOffOrNoNotificationWhenTurnedOff() {
		// A stored 1 here turns the notification off, so ringing must post none.
		AppUtils.setIntPref(app, PrefKeys.showNotificationKey, 1);
		phoneState(TelephonyManager.CALL_STATE_RINGING);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(6789));

		AppUtils.setIntPref(app, PrefKeys.onOffKey, 0);
		// With the incoming switch at 0, no service starts at all.
		assertNull(phoneState(TelephonyManager.CALL_STATE_RINGING));
	}

	@Test
	public void offHookStopsUnlessFlashWhileCallingAndIdleStops() {
		MainActivityTest.setRunning(app, MyCamService.class);
		phoneState(TelephonyManager.CALL_STATE_OFFHOOK);
		// With flash while calling off, off-hook stops the running service. Once it is on and
		// nothing is running, off-hook starts the service instead.
		MainActivityTest.assertFor(MyCamService.class, shadowOf(app).getNextStoppedService());

		MainActivityTest.setRunning(app);
		AppUtils.setIntPref(app, PrefKeys.callingOnOffKey, 1);
		MainActivityTest.assertFor(MyCamService.class, phoneState(TelephonyManager.CALL_STATE_OFFHOOK));

		MainActivityTest.setRunning(app, MyCamService.class);
		// Idle starts nothing and stops the running service.
		assertNull(phoneState(TelephonyManager.CALL_STATE_IDLE));
		MainActivityTest.assertFor(MyCamService.class, shadowOf(app).getNextStoppedService());
	}

	@Test
	public void outgoingCallStartsOnlyWithFlashWhileCalling() {
		Intent outgoing = new Intent("android.intent.action.NEW_OUTGOING_CALL")
				.putExtra("android.intent.extra.PHONE_NUMBER", "5551234");
		app.sendBroadcast(outgoing);
		shadowOf(Looper.getMainLooper()).idle();
		// Without flash while calling, an outgoing call starts nothing.
		assertNull(shadowOf(app).getNextStartedService());

		AppUtils.setIntPref(app, PrefKeys.callingOnOffKey, 1);
		app.sendBroadcast(outgoing);
		shadowOf(Looper.getMainLooper()).idle();
		MainActivityTest.assertFor(MyCamService.class, shadowOf(app).getNextStartedService());
	}

	@Test
	public void silentAndVibrateSwitchesKeepTheFlashOffOnlyInTheirMode() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		AppUtils.setIntPref(app, PrefKeys.disableWhenSilentKey, 1);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// The silent switch blocks only in silent mode, so vibrate still flashes until its own
		// switch is on, and normal mode flashes with both switches on.
		assertNull(phoneState(TelephonyManager.CALL_STATE_RINGING));
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		MainActivityTest.assertFor(MyCamService.class, phoneState(TelephonyManager.CALL_STATE_RINGING));

		AppUtils.setIntPref(app, PrefKeys.disableWhenVibrateKey, 1);
		assertNull(phoneState(TelephonyManager.CALL_STATE_RINGING));
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		MainActivityTest.assertFor(MyCamService.class, phoneState(TelephonyManager.CALL_STATE_RINGING));
	}

	@Test
	public void quietTimeKeepsTheFlashOff() {
		setQuietAllDay(app);
		assertNull(phoneState(TelephonyManager.CALL_STATE_RINGING));
	}

	@Test
	public void batteryBelowTheThresholdKeepsTheFlashOffButAtItOrUnreadItFlashes() {
		AppUtils.setIntPref(app, PrefKeys.batteryLevelKey, 20);
		// No battery broadcast has been sent yet, so the read fails and the flash still goes. At
		// 19, below the threshold of 20, it is kept off; at exactly 20 it flashes.
		MainActivityTest.assertFor(MyCamService.class, phoneState(TelephonyManager.CALL_STATE_RINGING));

		setBattery(app, 19);
		assertNull(phoneState(TelephonyManager.CALL_STATE_RINGING));
		setBattery(app, 20);
		MainActivityTest.assertFor(MyCamService.class, phoneState(TelephonyManager.CALL_STATE_RINGING));
	}
}
