/*
 * Sends a broadcast of one incoming SMS, built as a raw PDU timed some minutes back, and runs the
 * main looper. It then reads which SmsCamService start or stop the receiver requested. setUp turns
 * the SMS feature on before each test. The tests expect a flash for fresh messages and none for
 * old ones, a restart when the flash is already running, and no flash when the silent-ringer,
 * battery-level or quiet-time settings apply.
 */
package com.selrodor.ringingflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppUtils.setIntPref(app, PrefKeys.smsOnOffKey, 1);
	}

	/**
	 * Puts the ones digit in the high nibble and the tens digit in the low one. For example, 23
	 * gives (3<<4)|2 = 0x32. Only values 0 to 99 fit.
	 */
	private static byte bcd(int value) {
		return (byte) ((value % 10) << 4 | value / 10);
	}

	// a GSM SMS-DELIVER PDU with the text "hi", sent the given minutes ago (UTC time stamp)
	private static byte[] pdu(int minutesAgo) {
		Calendar sent = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Calendar carries the subtraction across hour, day and year boundaries, so the stamp
		// stays valid near midnight.
		sent.add(Calendar.MINUTE, -minutesAgo);
		return new byte[] { 0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x00,
				bcd(sent.get(Calendar.YEAR) % 100), bcd(sent.get(Calendar.MONTH) + 1),
				bcd(sent.get(Calendar.DAY_OF_MONTH)), bcd(sent.get(Calendar.HOUR_OF_DAY)),
				bcd(sent.get(Calendar.MINUTE)), bcd(sent.get(Calendar.SECOND)), 0x00,
				0x02, (byte) 0xE8, 0x34 };
	}

	private Intent receive(int minutesAgo) {
		Bundle extras = new Bundle();
		extras.putSerializable("pdus", new Object[] { pdu(minutesAgo) });
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtras(extras));
		// Delivers the queued broadcast so that the receiver has run before the started services
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the next recorded start; it is null when the receiver started nothing.
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void aFreshMessageStartsTheSmsFlashAndAnOldOneDoesNothing() {
		MainActivityTest.assertFor(SmsCamService.class, receive(0));
		assertNull(receive(60));
	}

	@Test
	public void aFreshMessageRestartsARunningSmsFlash() {
		// With the service marked as running, the test expects a stop for it.
		MainActivityTest.setRunning(app, SmsCamService.class);
		receive(0);
		MainActivityTest.assertFor(SmsCamService.class, shadowOf(app).getNextStoppedService());
	}

	@Test
	public void ringerQuietTimeAndBatteryRulesKeepTheSmsFlashOff() {
		AppUtils.setIntPref(app, PrefKeys.disableWhenSilentKey, 1);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		assertNull(receive(0));
		// Each rule is reset after its check so that the next check tests one rule alone.
		AppUtils.setIntPref(app, PrefKeys.disableWhenSilentKey, 0);

		AppUtils.setIntPref(app, PrefKeys.batteryLevelKey, 50);
		PhoneCallReceiverTest.setBattery(app, 49);
		assertNull(receive(0));
		// Raises the battery back to the threshold so that only the quiet-time setting blocks the
		// last message.
		PhoneCallReceiverTest.setBattery(app, 50);

		PhoneCallReceiverTest.setQuietAllDay(app);
		assertNull(receive(0));
	}
}
