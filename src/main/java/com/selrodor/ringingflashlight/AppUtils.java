/*
 * Static helpers shared by the receiver and activities. They read keyed strings from properties
 * assets, read and write one preferences file, get the battery level and the English weekday name,
 * show a one-button dialog, post a notification that opens StopFlash, apply asset fonts to views,
 * and test whether the clock lies inside an hour–minute window. The four preference helpers all
 * open the file named by PrefKeys.prefsFileName, so a value written by a setter is what the
 * matching getter returns in any component. SmsReceiver uses the weekday and window helpers
 * together to pick and test the stored window for the current day.
 */
package com.selrodor.ringingflashlight;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

@SuppressLint("SimpleDateFormat")
public class AppUtils {
    // Read string for a given key from a specified asset
	public static String readAssetProperty(Context context, String key,
			String asset_name) {
		// Stays null when the asset cannot be opened or the key is absent, so callers get null in
		// both cases; e.g. key "click_to_stop_flash" in asset "english.properties" yields that
		// entry's text.
		String value = null;
		AssetManager assetManager = context.getResources().getAssets();

		InputStream inputStream = null;
		try {
			try {
				inputStream = assetManager.open(asset_name);
			} catch (IOException e) {
				System.err.println("Failed to open microlog property file");
				e.printStackTrace();
				return value;
			}
			try {
				Properties properties = new Properties();
				properties.load(inputStream);

				value = properties.getProperty(key);

			} catch (IOException e) {
				System.err.println("Failed to open microlog property file");
				e.printStackTrace();
			}
		} finally {
			// The early return after a failed open still runs this block; closing the null stream
			// then throws, and the catch swallows it.
			try {
				inputStream.close();
			} catch (Exception e) {
				// Do nothing
			}
		}

		return value;
	}

	// Battery Level
	public static int getBatteryLevel(Context context) {
		int ret = -1;
		try {
			IntentFilter ifilter = new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver returns the current sticky battery broadcast without
			// subscribing to later ones.
			Intent batteryStatus = context.registerReceiver(null, ifilter);

			// A missing level extra gives -1, while -100 below marks any exception, such as a null
			// broadcast; SmsReceiver treats -100 as permission to proceed.
			ret = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			Log.d("SAC", ret + "");
		} catch (Exception e) {
			Log.d("SAC", "EXCEPTION " + e.getMessage());
			ret = -100;
		}
		return ret;
	}

	/**
	 * MODE_MULTI_PROCESS makes the file be reloaded when another process has changed it, and the
	 * passed value is returned when the key is missing.
	 */
	public static int getIntPref(Context context, String key, int value) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				PrefKeys.prefsFileName,
				(Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS));
		return sharedPref.getInt(key, value);
	}

	// Get id of current day in week
	public static String getCurrentDayName() {
		// Locale.US keeps the names in English ("Monday" to "Sunday"), which SmsReceiver
		// upper-cases and matches against fixed strings; the device locale could otherwise produce
		// localized names.
		SimpleDateFormat formatter = new SimpleDateFormat("EEEE",
				Locale.US);
		return formatter.format(Calendar.getInstance().getTime());

	}

	public static String getStringPref(Context context, String key, String value) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				PrefKeys.prefsFileName,
				(Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS));
		return sharedPref.getString(key, value);
	}

	public static void setIntPref(Context context, String key, int value) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				PrefKeys.prefsFileName,
				(Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS));
		// commit() writes synchronously, so the value is stored before this method returns.
		sharedPref.edit().putInt(key, value).commit();
	}

	public static void setStringPref(Context context, String key, String value) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				PrefKeys.prefsFileName,
				(Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS));
		sharedPref.edit().putString(key, value).commit();
	}

	public static void showDialog(Context context, String title, String msg,
			String buttonLabel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The empty listener is enough, because tapping a dialog button dismisses the dialog.
		builder.setTitle(title)
				.setMessage(msg)
				.setNegativeButton(buttonLabel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Nothing to do, the dialog just closes
							}
						});

		// Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// Show Notification
	@SuppressWarnings("deprecation")
	public static void showNotification(final Context context,
			final String tickerText, final String title, final String text) {
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(icon, tickerText, when);
		// FLAG_AUTO_CANCEL removes the notification once it is tapped.
		n.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent intent = new Intent(context, StopFlash.class);
		// Tapping the notification launches StopFlash, which stops the flashing services.
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
				0);
		n.setLatestEventInfo(context.getApplicationContext(), title, text,
				pending);
		// SmsReceiver and StopFlash pass this same id 6789 to cancel(), so a change here must be
		// matched there.
		mNotificationManager.notify(6789, n);
	}

	// -----------------------------------------------------------------------------
	// ----------------------------- FONTS -----------------------------------------
	// -----------------------------------------------------------------------------
	public static void setTextViewFont(AssetManager asset, TextView tv,
			String fontName) {
		// fontName is an asset-relative path such as PrefKeys.robotoRegularFont, and each call
		// loads a new Typeface.
		Typeface tf = Typeface.createFromAsset(asset, fontName);
		tv.setTypeface(tf);
	}

	public static void setEditTextFont(AssetManager asset, EditText et,
			String fontName) {
		Typeface tf = Typeface.createFromAsset(asset, fontName);
		et.setTypeface(tf);
	}

	public static void setButtonFont(AssetManager asset, Button bt,
			String fontName) {
		Typeface tf = Typeface.createFromAsset(asset, fontName);
		bt.setTypeface(tf);
	}

	// Check if current time is inside our schedule
	@SuppressLint("SimpleDateFormat")
	public static boolean isWithinTimeWindow(String stringStartHour,
			String stringStartMinute, String stringEndHour,
			String stringEndMinute) throws ParseException {

		// Check if the window ends on the next day
		boolean afterMidnightTime = false;
		// Hour and minute are compared together: only an end at or before the start puts the end
		// on the next day, so 22:00–06:00 counts as overnight and 08:10–08:50 does not.
		if (Integer.parseInt(stringStartHour + stringStartMinute) >= Integer
				.parseInt(stringEndHour + stringEndMinute)) {
			afterMidnightTime = true;
		}

		// Hours and minutes are expected as two-digit strings such as "08" and "05"; the digit
		// concatenation above and the string comparison below both rely on that padding.
		String stringStartDate = stringStartHour + ":" + stringStartMinute
				+ ":" + "00";
		String stringEndDate = stringEndHour + ":" + stringEndMinute + ":"
				+ "00";
		boolean withinTimeWindow = false;
		DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd HH:mm:ss");
		// The fixed dates carry only the day, and an overnight end moves to the following day so
		// that the end stays after the start.
		String stringStart = "2000-01-01 " + stringStartDate;
		String stringEnd = null;
		if (afterMidnightTime)
			stringEnd = "2000-01-02 " + stringEndDate;
		else
			stringEnd = "2000-01-01 " + stringEndDate;

		Date startTime = dateFormat.parse(stringStart);
		Date endTime = dateFormat.parse(stringEnd);

		SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");

		// Only the clock time of now is kept, and it is then placed on one of the two fixed days.
		String stringCurrentTime = fmt.format(new Date());
		// For overnight windows a current time before the end is placed on the next day.
		String stringCurrent;
		// For 22:00–06:00: 05:30 sorts before "06:00:00" and goes to day two, so it is inside.
		// 23:30 stays on day one, after 22:00 and before the next day's 06:00, so it is also
		// inside. 12:00 is on day one before 22:00, so it is outside.
		if (afterMidnightTime && stringCurrentTime.compareTo(stringEndDate) < 0)
			stringCurrent = "2000-01-02 " + stringCurrentTime;
		else
			stringCurrent = "2000-01-01 " + stringCurrentTime;

		Date currentTime = dateFormat.parse(stringCurrent);
		// Both tests are strict, so a time exactly at the start or the end counts as outside.
		if (currentTime.after(startTime)) {
			if (currentTime.before(endTime)) {
				withinTimeWindow = true;
			}
		}
		return withinTimeWindow;
	}
}
