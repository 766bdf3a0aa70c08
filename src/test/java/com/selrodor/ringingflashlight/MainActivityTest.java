/*
 * Drives MainActivity under Robolectric with no language stored, so texts are expected in English.
 * The tests check that stored preferences show on start; that switches, seek bars and save buttons
 * write preferences; and that the help tooltips, the quiet-time dialog and its wrapping arrows,
 * the language picker, the stop and test buttons and the back key behave as expected. Helpers find
 * views by id, compare drawables by the resource they came from, and fake the running-services
 * list in the ActivityManager shadow. setRunning and assertFor are shared with the other test
 * classes. Each test calls start itself, because some must store preferences before the activity
 * reads them.
 */
package com.selrodor.ringingflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;
	private MainActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	private MainActivity start() {
		// setup runs create, start and resume, and visible attaches the window so that clicks,
		// locations and sizes work. Idling then runs posted work before any assertion.
		activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int image(int id) {
		// Compares the resource id the drawable was created from, so the check holds whichever
		// drawable instance the activity sets.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private String latestMessage() {
		// Reads the newest AlertDialog. A click that shows no dialog leaves the previous one as
		// newest.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Each entry has only its service component set. Called with no classes, the list is empty and
	 * nothing counts as running.
	 */
	static void setRunning(Context context, Class<?>... services) {
		List<ActivityManager.RunningServiceInfo> infos = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (Class<?> service : services) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(context, service);
			infos.add(info);
		}
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
	}

	// the intent is for that component
	static void assertFor(Class<?> component, Intent intent) {
		assertEquals(component.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void startShowsEverySettingAsStored() {
		AppUtils.setIntPref(app, PrefKeys.onOffKey, 1);
		AppUtils.setIntPref(app, PrefKeys.blinkSpeedKey, 4);
		AppUtils.setIntPref(app, PrefKeys.smsBlinkTimeKey, 5);
		AppUtils.setIntPref(app, PrefKeys.batteryLevelKey, 30);
		// Stored before start so that creation reads them. "08#10#09#20" holds from hour, from
		// minute, to hour and to minute, shown as 08:10 | 09:20.
		AppUtils.setStringPref(app, PrefKeys.mondayKey, "08#10#09#20");
		start();

		assertEquals("Flash on incoming calls", text(R.id.txtSwitch));
		assertEquals("English", text(R.id.btnChooseLanguage));
		assertEquals("Monday", text(R.id.lblMonday));
		assertEquals(R.drawable.btn_on, image(R.id.imgSwitch));
		assertEquals(R.drawable.btn_off, image(R.id.imgSwitchSMS));
		assertEquals(4, ((SeekBar) activity.findViewById(R.id.sbBlinkSpeed)).getProgress());
		// No SMS speed is stored, so 10 is what the bar shows by default; Sunday is unset and
		// shows the dash placeholder.
		assertEquals(10, ((SeekBar) activity.findViewById(R.id.sbBlinkSpeedSMS)).getProgress());
		assertEquals("5", text(R.id.txtBlinkTime));
		assertEquals("30", text(R.id.txtBatteryLevel));
		assertEquals("08:10  |  09:20", text(R.id.lblMondayTime));
		assertEquals("- -:- -  |  - -:- -", text(R.id.lblSundayTime));
		assertEquals("Ad", text(R.id.adView));
	}

	// each tap flips the image and stores 1, then 0
	private void assertSwitches(int[] images, String[] keys) {
		start();
		for (int i = 0; i < images.length; i++) {
			click(images[i]);
			// Reads with default 0 here and default 1 below, so a missing key cannot pass either
			// check.
			assertEquals(1, AppUtils.getIntPref(app, keys[i], 0));
			assertEquals(R.drawable.btn_on, image(images[i]));
			click(images[i]);
			assertEquals(0, AppUtils.getIntPref(app, keys[i], 1));
			assertEquals(R.drawable.btn_off, image(images[i]));
		}
	}

	@Test
	public void flashSwitchesFlipImageAndStoredValue() {
		assertSwitches(new int[] { R.id.imgSwitch, R.id.imgSwitchCalling, R.id.imgSwitchSMS },
				new String[] { PrefKeys.onOffKey, PrefKeys.callingOnOffKey, PrefKeys.smsOnOffKey });
	}

	@Test
	public void otherSettingSwitchesFlipImageAndStoredValue() {
		assertSwitches(new int[] { R.id.imgSwitchDisableWhenSilent, R.id.imgSwitchDisableWhenVibrate,
				R.id.imgSwitchTurnOffNotification, R.id.imgSwitchShakeToStopFlash },
				new String[] { PrefKeys.disableWhenSilentKey, PrefKeys.disableWhenVibrateKey,
						PrefKeys.showNotificationKey, PrefKeys.shakeToStopKey });
	}

	@Test
	public void speedBarsStoreTheirSpeed() {
		start();
		((SeekBar) activity.findViewById(R.id.sbBlinkSpeed)).setProgress(3);
		((SeekBar) activity.findViewById(R.id.sbBlinkSpeedSMS)).setProgress(7);
		assertEquals(3, AppUtils.getIntPref(app, PrefKeys.blinkSpeedKey, 0));
		assertEquals(7, AppUtils.getIntPref(app, PrefKeys.smsBlinkSpeedKey, 0));
	}

	@Test
	public void saveSmsBlinkCountStoresANumberButNotAnEmptyField() {
		start();
		EditText input = (EditText) activity.findViewById(R.id.txtBlinkTime);
		input.setText("6");
		click(R.id.btnSaveBlinkTimeSMS);
		assertEquals(6, AppUtils.getIntPref(app, PrefKeys.smsBlinkTimeKey, 0));
		assertEquals("Saved successfully.", latestMessage());

		AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
		// A blank field must leave the stored 6 in place and show no new dialog, which is checked
		// by the identity of the newest AlertDialog.
		input.setText(" ");
		click(R.id.btnSaveBlinkTimeSMS);
		assertEquals(6, AppUtils.getIntPref(app, PrefKeys.smsBlinkTimeKey, 0));
		assertTrue(saved == ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void saveBatteryStoresZeroToHundredAndRefusesTheRest() {
		start();
		EditText input = (EditText) activity.findViewById(R.id.txtBatteryLevel);
		input.setText("100");
		click(R.id.btnSaveBatteryLevel);
		assertEquals("Saved successfully.", latestMessage());
		assertEquals(100, AppUtils.getIntPref(app, PrefKeys.batteryLevelKey, 0));

		// Each input is paired with the English message key expected for it. A non-number shares
		// the above-hundred message.
		String[] inputs = { "-1", "101", "ten", "" };
		String[] keys = { "battery_greater_zero", "battery_smaller_hundred",
				"battery_smaller_hundred", "alert_battery_percent" };
		for (int i = 0; i < inputs.length; i++) {
			input.setText(inputs[i]);
			click(R.id.btnSaveBatteryLevel);
			assertEquals(AppUtils.readAssetProperty(app, keys[i], PrefKeys.englishFile), latestMessage());
			assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		}
		// None of the refused inputs may overwrite the stored 100.
		assertEquals(100, AppUtils.getIntPref(app, PrefKeys.batteryLevelKey, 0));
	}

	@Test
	public void helpIconShowsOneTooltipThatATouchElsewhereDismisses() {
		start();
		ViewGroup tips = (ViewGroup) activity.findViewById(R.id.activity_main_tooltipframelayout);
		click(R.id.imgHelpSilent);
		// A help icon fills the tooltip frame with one text, and a second icon replaces it instead
		// of adding another.
		assertEquals(1, tips.getChildCount());
		assertEquals("No flash while the phone is in silent mode.",
				((TextView) tips.getChildAt(0)).getText().toString());

		click(R.id.imgHelpShakeToStopFlash);
		assertEquals(1, tips.getChildCount());
		View help = activity.findViewById(R.id.imgHelpShakeToStopFlash);
		int[] helpAt = new int[2];
		int[] tipAt = new int[2];
		help.getLocationInWindow(helpAt);
		tips.getLocationInWindow(tipAt);
		// The tip's y must be the icon's top relative to the frame plus the icon's height, so the
		// tip sits just below the icon. For example, an icon at window y 900 in a frame at 100
		// with height 40 gives 840, with half a pixel of tolerance.
		assertEquals(helpAt[1] - tipAt[1] + help.getHeight(), tips.getChildAt(0).getY(), 0.5f);

		long now = SystemClock.uptimeMillis();
		// A down touch at 5,5, away from the icon, must clear the tooltip.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(0, tips.getChildCount());
	}

	private Dialog openMonday() {
		click(R.id.rlMonday);
		return ShadowDialog.getLatestDialog();
	}

	private TextView field(Dialog dialog, int id) {
		return (TextView) dialog.findViewById(id);
	}

	@Test
	public void timeDialogSetsRefusesClearsAndResetsADay() {
		start();
		Dialog dialog = openMonday();
		assertEquals("Choose quiet time for Monday", field(dialog, R.id.lblHeader).getText().toString());
		field(dialog, R.id.lblFromHour).setText("08");
		field(dialog, R.id.lblFromMinute).setText("10");
		field(dialog, R.id.lblToHour).setText("08");
		field(dialog, R.id.lblToMinute).setText("05");
		dialog.findViewById(R.id.btnSetTime).performClick();
		// 08:05 ends before 08:10, so the set is refused with a message.
		assertEquals("The end time must be later than the start time.", latestMessage());

		field(dialog, R.id.lblToMinute).setText("--");
		dialog.findViewById(R.id.btnSetTime).performClick();
		// One field left at "--" while the others are set is refused, and nothing is stored.
		assertEquals("Please set all four fields, or reset them all.", latestMessage());
		assertEquals("", AppUtils.getStringPref(app, PrefKeys.mondayKey, ""));

		field(dialog, R.id.lblToMinute).setText("50");
		dialog.findViewById(R.id.btnSetTime).performClick();
		// Idling lets the dismissal finish before isShowing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("08#10#08#50", AppUtils.getStringPref(app, PrefKeys.mondayKey, ""));
		assertEquals("08:10  |  08:50", text(R.id.lblMondayTime));

		dialog = openMonday();
		assertEquals("08", field(dialog, R.id.lblFromHour).getText().toString());
		field(dialog, R.id.lblFromHour).setText("09");
		// Close drops the edit to 09, and the stored value stays.
		dialog.findViewById(R.id.btnClose).performClick();
		assertEquals("08#10#08#50", AppUtils.getStringPref(app, PrefKeys.mondayKey, ""));

		dialog = openMonday();
		dialog.findViewById(R.id.btnReset).performClick();
		assertEquals("--", field(dialog, R.id.lblToMinute).getText().toString());
		dialog.findViewById(R.id.btnSetTime).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Reset puts "--" back in every field, and setting then stores an empty string. The
		// default "x" makes sure the key really exists and is empty.
		assertEquals("", AppUtils.getStringPref(app, PrefKeys.mondayKey, "x"));
		assertEquals("- -:- -  |  - -:- -", text(R.id.lblMondayTime));
	}

	@Test
	public void timeDialogArrowsWrap() {
		start();
		Dialog dialog = openMonday();
		// each row: arrow, its field, what the field shows after the press; all start at "--"
		int[][] presses = { { R.id.lblUpFromHour, R.id.lblFromHour }, { R.id.lblDownFromHour, R.id.lblFromHour },
				{ R.id.lblUpFromHour, R.id.lblFromHour }, { R.id.lblUpFromHour, R.id.lblFromHour },
				{ R.id.lblDownFromMinutes, R.id.lblFromMinute }, { R.id.lblUpFromMinutes, R.id.lblFromMinute },
				{ R.id.lblDownFromMinutes, R.id.lblFromMinute }, { R.id.lblDownFromMinutes, R.id.lblFromMinute },
				{ R.id.lblUpToHour, R.id.lblToHour }, { R.id.lblDownToHour, R.id.lblToHour },
				{ R.id.lblDownToHour, R.id.lblToHour }, { R.id.lblUpToHour, R.id.lblToHour },
				{ R.id.lblDownToMinutes, R.id.lblToMinute }, { R.id.lblUpToMinutes, R.id.lblToMinute },
				{ R.id.lblUpToMinutes, R.id.lblToMinute } };
		// From "--", up gives 00, and down gives 23 for hours or 59 for minutes; hours wrap
		// between 23 and 00, minutes between 59 and 00. The first four presses trace -- to 00, 23,
		// 00 and 01.
		String[] shown = { "00", "23", "00", "01", "59", "00", "59", "58", "00", "23", "22", "23",
				"59", "00", "01" };
		for (int i = 0; i < presses.length; i++) {
			dialog.findViewById(presses[i][0]).performClick();
			assertEquals("press " + i, shown[i], field(dialog, presses[i][1]).getText().toString());
		}
	}

	@Test
	public void emergencyStopStopsBothServices() {
		start();
		// Set after start: the running list only has to be in place when the stop button is
		// clicked.
		setRunning(app, MyCamService.class, SmsCamService.class);
		click(R.id.btnStop);
		assertFor(MyCamService.class, shadowOf(app).getNextStoppedService());
		assertFor(SmsCamService.class, shadowOf(app).getNextStoppedService());
		assertEquals("The flash has been stopped.", latestMessage());
	}

	@Test
	public void testPhoneFlashStartsAndStops() {
		start();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		click(R.id.btnTestPhone);
		assertFor(MyCamService.class, shadowOf(app).getNextStartedService());
		// Starting the test flash also posts the stop notification, with its ticker in English.
		assertEquals("Click to stop flash", shadowOf(notifications).getNotification(6789).tickerText.toString());
		assertEquals("STOP", text(R.id.btnTestPhone));
		assertEquals(R.drawable.red_button,
				shadowOf(activity.findViewById(R.id.btnTestPhone).getBackground()).getCreatedFromResId());

		// With the service reported running, the second click must stop it, cancel the
		// notification, and restore the TEST label and the blue background.
		setRunning(app, MyCamService.class);
		click(R.id.btnTestPhone);
		assertFor(MyCamService.class, shadowOf(app).getNextStoppedService());
		assertNull(shadowOf(notifications).getNotification(6789));
		assertEquals("TEST", text(R.id.btnTestPhone));
		assertEquals(R.drawable.blue_button,
				shadowOf(activity.findViewById(R.id.btnTestPhone).getBackground()).getCreatedFromResId());
	}

	@Test
	public void testSmsFlashStartsTheSmsService() {
		start();
		click(R.id.btnTestSMS);
		assertFor(SmsCamService.class, shadowOf(app).getNextStartedService());
	}

	/**
	 * Collects instead of printing, with the same depth-first walk as in LaunchApp.
	 */
	private static void collectTexts(View view, List<String> texts) {
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	@Test
	public void choosingALanguageSwitchesEveryText() {
		start();
		String[] names = { "Tiếng Việt", "Русский", "Português", "Türkçe", "English" };
		String[] files = { PrefKeys.vietnameseFile, PrefKeys.russianFile, PrefKeys.portugueseFile,
				PrefKeys.turkishFile, PrefKeys.englishFile };
		for (int i = 0; i < names.length; i++) {
			click(R.id.btnChooseLanguage);
			// Items are clicked at indices 1, 2, 3, 4 and 0 in turn, pairing with names and files,
			// so the last pick is English at index 0.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem((i + 1) % 5);
			assertEquals(files[i], AppUtils.getStringPref(app, PrefKeys.langKey, ""));
			assertEquals(names[i], text(R.id.btnChooseLanguage));
			List<String> texts = new ArrayList<String>();
			collectTexts(activity.findViewById(android.R.id.content), texts);
			// After each switch, no view in the content area or in the Monday dialog may show an
			// empty string or the word null.
			assertFalse(files[i], texts.contains("") || texts.contains("null"));

			Dialog dialog = openMonday();
			texts.clear();
			collectTexts(dialog.getWindow().getDecorView(), texts);
			assertFalse(files[i], texts.contains("") || texts.contains("null"));
			dialog.dismiss();
		}
	}

	@Test
	public void backTwiceCloses() {
		start();
		// The first press only shows a toast; the second finishes the activity.
		activity.onBackPressed();
		assertEquals("Press Back again to quit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void interstitialIsShownOnceLoaded() {
		start();
		Dialog ad = ShadowDialog.getLatestDialog();
		// Right after start, the newest dialog is expected to be the interstitial, already showing
		// and containing "Ad".
		assertTrue(ad.isShowing());
		List<String> texts = new ArrayList<String>();
		collectTexts(ad.getWindow().getDecorView(), texts);
		assertTrue(texts.contains("Ad"));
	}
}
