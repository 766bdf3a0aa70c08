/*
 * Exercises three AppUtils helpers under Robolectric: the quiet-window check against the current
 * clock, reading keys from language property files in assets, and the battery level taken from the
 * battery broadcast. The window tests build their bounds from the real current hour and minute, so
 * some branches run only at certain times of day.
 */
package com.selrodor.ringingflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

	/**
	 * Pads each bound to two digits, since isWithinTimeWindow takes the parts as strings; for
	 * example 8 and 5 become "08" and "05".
	 */
	private static boolean within(int fromHour, int fromMinute, int toHour, int toMinute) throws Exception {
		return AppUtils.isWithinTimeWindow(String.format("%02d", fromHour), String.format("%02d", fromMinute),
				String.format("%02d", toHour), String.format("%02d", toMinute));
	}

	@Test
	public void quietWindowHoldsOnlyTheTimeBetweenItsBounds() throws Exception {
		assertTrue(within(0, 0, 23, 59));
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int minute = Calendar.getInstance().get(Calendar.MINUTE);
		// a window inside one hour that has not begun yet
		if (hour < 23) {
			// At 14:xx the window 15:10 to 15:50 has not begun, so it must not hold. The guard
			// keeps hour + 1 a valid hour, and at 23:xx the fallback window is usable only while
			// the minute is below 58.
			assertFalse(within(hour + 1, 10, hour + 1, 50));
		} else if (minute < 58) {
			assertFalse(within(23, 58, 23, 59));
		}
		// an overnight window that began two minutes ago holds the evening part
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MINUTE, -2);
		// end is one minute before start, so the window wraps past midnight; at 22:00, start is
		// 21:58 and end is 21:57, and now falls inside.
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.MINUTE, -1);
		assertTrue(within(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE),
				end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE)));
		// and one that is over
		if (hour > 0) {
			// Only when hour > 0, so that hour - 1 is a valid hour; both windows end before the
			// current hour begins.
			assertFalse(within(hour - 1, 10, hour - 1, 50));
			assertFalse(within(0, 0, hour - 1, 59));
		}
	}

	@Test
	public void missingLanguageFileOrKeyReadsNull() {
		Context context = RuntimeEnvironment.getApplication();
		assertNull(AppUtils.readAssetProperty(context, "close", "klingon.properties"));
		assertNull(AppUtils.readAssetProperty(context, "no_such_key", PrefKeys.englishFile));
		assertEquals("Close", AppUtils.readAssetProperty(context, "close", PrefKeys.englishFile));
	}

	@Test
	public void failedBatteryReadGivesMinusHundred() {
		Context context = RuntimeEnvironment.getApplication();
		// Before any battery broadcast the read fails and gives -100; after a sticky
		// ACTION_BATTERY_CHANGED with level 42 is sent, it reads 42.
		assertEquals(-100, AppUtils.getBatteryLevel(context));
		PhoneCallReceiverTest.setBattery(context, 42);
		assertEquals(42, AppUtils.getBatteryLevel(context));
	}
}
