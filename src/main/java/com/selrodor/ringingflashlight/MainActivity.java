/*
 * Builds a settings screen whose switches, seek bars and text fields read and write integer and
 * string preferences through AppUtils, and which starts and stops the two background services
 * MyCamService and SmsCamService. onCreate binds every view field, shows each stored value and
 * ends with updateTexts, which fills the labels from the asset property file named by the language
 * preference. onClick then dispatches every tap by comparing view ids, so all those fields must
 * already be assigned. Per-day time windows are stored as "HH#MM#HH#MM" strings, edited in a
 * dialog, and redrawn through timeHandler. A banner ad and an interstitial ad are requested at
 * start-up.
 */
package com.selrodor.ringingflashlight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.haarman.supertooltips.ToolTip;
import com.haarman.supertooltips.ToolTipRelativeLayout;
import com.haarman.supertooltips.ToolTipView;

/**
 * The lint suppression covers the anonymous Handler subclass assigned to timeHandler, which keeps
 * a reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends Activity implements OnClickListener,
	OnSeekBarChangeListener {

    /**
     * Counts Back presses. 0 means the next press only warns, and 1 means the next press finishes
     * the activity.
     */
    int backPressCount = 0;

    /**
     * Adds nothing to the base implementation. Screen state is loaded once in onCreate, not
     * refreshed on resume.
     */
    @Override
    public void onResume() {
	super.onResume();
    }

    /**
     * Main call switch. Its image shows the onOffKey preference, where 0 is off and any other
     * value is on.
     */
    private ImageView switchImage;
    private SeekBar blinkSpeedBar;

    /**
     * Inputs for the SMS blink count and the battery threshold. Their save buttons parse them as
     * integers.
     */
    private EditText blinkTimeInput, batteryLevelInput = null;
    private Button saveBlinkTimeSmsButton, saveBatteryButton = null, testSmsButton = null;
    private Button testPhoneButton = null;
    private ImageView smsSwitchImage;
    /**
     * The help images open tooltips, and the disable and shake images toggle integer preferences.
     * All of them are dispatched in onClick.
     */
    private ImageView helpSilentImage = null, helpVibrateImage = null,
    helpNotificationImage = null, disableWhenSilentImage = null,
    disableWhenVibrateImage = null, turnOffNotificationImage = null,
    shakeToStopImage = null, helpShakeImage = null;
    private Button stopButton = null, chooseLanguageButton = null;
    private SeekBar blinkSpeedSmsBar;
    private ImageView callingSwitchImage;

    private TextView switchText = null, spareText = null,
	    blinkSpeedText = null, switchCallingText = null,
	    switchSmsText = null, blinkTimeLabel = null, smsNoteLabel = null,
	    blinkSpeedSmsText = null, otherSettingLabel = null,
	    disableWhenSilentText = null, disableWhenVibrateText = null,
	    turnOffNotificationText = null, stopText = null, slowText = null,
	    fastText = null, slowSmsText = null, fastSmsText = null,
	    chooseLanguageText = null, supportLanguageText = null,
	    batteryBelowText = null, batteryBelowLabel = null,
	    disableTimeLabel = null, disableTimeIntroLabel = null;
    private TextView shakeToStopTitleText = null, shakeToStopText = null;

    /**
     * Found again by id on every showToolTip call, so this field keeps only the most recent
     * lookup.
     */
    private ToolTipRelativeLayout toolTipLayout;
    /**
     * Holds the one tooltip on screen, or null. showToolTip and dispatchTouchEvent remove it and
     * set it back to null.
     */
    private ToolTipView toolTipView;

    /**
     * Created in onCreate and shown by its load listener as soon as an ad arrives.
     */
    private InterstitialAd interstitialAd;

    private TextView mondayLabel = null, tuesdayLabel = null,
	    wednesdayLabel = null, thursdayLabel = null,
	    fridayLabel = null, saturdayLabel = null, sundayLabel = null;

    /**
     * Clickable rows, one per weekday. Each opens showTimePickerDialog for that day's preference
     * key.
     */
    private RelativeLayout mondayLayout, tuesdayLayout, wednesdayLayout,
	    thursdayLayout, fridayLayout, saturdayLayout, sundayLayout;

    @Override
    public void onBackPressed() {
	// The first press shows a toast and raises the count to 1, and the second press finishes.
	// Nothing else in this class resets the counter, so the second press may come any time later.
	if (backPressCount == 1) {
	    backPressCount = 0;
	    MainActivity.this.finish();
	} else {
	    Toast.makeText(getApplicationContext(), "Press Back again to quit",
		    Toast.LENGTH_SHORT).show();
	    backPressCount++;
	}
    }

    @Override
    public void onPause() {
	super.onPause();
	// Passing 0 for both animations turns off the transition animation as this activity leaves the
	// screen.
	this.overridePendingTransition(0, 0);
    }

    /**
     * Shows an HTML-formatted tooltip in the blue resource colour, anchored to the view with the
     * given id. Any tooltip already shown is removed first, so at most one exists at a time.
     */
    private void showToolTip(String message, int buttonId) {
	if (toolTipView != null) {
	    toolTipView.remove();
	    toolTipView = null;
	}
	toolTipLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipframelayout);
	// Html.fromHtml turns the <font color> wrapper built in onClick into styled text, which makes
	// the tooltip text white.
	toolTipView = toolTipLayout.showToolTipForView(
		new ToolTip().withText(Html.fromHtml(message)).withColor(
			getResources().getColor(R.color.holo_blue)).b(
				101), findViewById(buttonId));

	// The click listener is empty, so tapping the tooltip does nothing. It is dismissed by the
	// touch handling in dispatchTouchEvent instead.
	toolTipView
	.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
	    @Override
	    public void onToolTipViewClicked(ToolTipView toolTipView) {
	    }
	});
    }
    /**
     * Binds every view to its field, applies the Roboto fonts, sets each control from its stored
     * preference and registers this activity as the click and seek listener. It finishes with
     * updateTexts. updateTexts and onClick use these fields directly, so a view left unassigned
     * here would make them throw a NullPointerException.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_main);

	final RelativeLayout headerLayout = (RelativeLayout) this
		.findViewById(R.id.llHeader);

	// The interstitial reuses the banner's ad unit id resource and the same request.
	interstitialAd = new InterstitialAd(this);
	interstitialAd.setAdUnitId(getString(R.string.banner_ad_unit_id));

	AdView adView = (AdView) headerLayout.findViewById(R.id.adView);

	// The emulator and the device id from resources are registered as test devices, so they
	// receive test ads.
	AdRequest adRequest = new AdRequest.Builder().addTestDevice(
		AdRequest.DEVICE_ID_EMULATOR)
		.addTestDevice(getString(R.string.test_device_id)).build();
	adView.loadAd(adRequest);
	interstitialAd.loadAd(adRequest);

	// The interstitial appears as soon as loading completes, through showInterstitial.
	interstitialAd.setAdListener(new AdListener() {
	    @Override
	    public void onAdLoaded() {
		showInterstitial();
	    }
	});
	switchText = (TextView) findViewById(R.id.txtSwitch);
	AppUtils.setTextViewFont(getAssets(), switchText,
		PrefKeys.robotoMediumFont);

	blinkSpeedText = (TextView) findViewById(R.id.txtBlinkSpeed);
	AppUtils.setTextViewFont(getAssets(), blinkSpeedText,
		PrefKeys.robotoMediumFont);

	stopText = (TextView) findViewById(R.id.txtStop);
	AppUtils.setTextViewFont(getAssets(), stopText,
		PrefKeys.robotoMediumFont);

	slowText = (TextView) findViewById(R.id.txtSlow);
	AppUtils.setTextViewFont(getAssets(), slowText,
		PrefKeys.robotoMediumFont);

	fastText = (TextView) findViewById(R.id.txtFast);
	AppUtils.setTextViewFont(getAssets(), fastText,
		PrefKeys.robotoMediumFont);

	slowSmsText = (TextView) findViewById(R.id.txtSlowSMS);
	AppUtils.setTextViewFont(getAssets(), slowSmsText,
		PrefKeys.robotoMediumFont);

	fastSmsText = (TextView) findViewById(R.id.txtFastSMS);
	AppUtils.setTextViewFont(getAssets(), fastSmsText,
		PrefKeys.robotoMediumFont);

	chooseLanguageText = (TextView) findViewById(R.id.txtChooseLanguage);
	AppUtils.setTextViewFont(getAssets(), chooseLanguageText,
		PrefKeys.robotoMediumFont);

	switchCallingText = (TextView) findViewById(R.id.txtSwitchCalling);
	AppUtils.setTextViewFont(getAssets(), switchCallingText,
		PrefKeys.robotoMediumFont);

	supportLanguageText = (TextView) findViewById(R.id.txtEmailUsSupportLanguage);
	AppUtils.setTextViewFont(getAssets(), supportLanguageText,
		PrefKeys.robotoMediumFont);

	batteryBelowText = (TextView) findViewById(R.id.txtTurnOffFlashWhenBatteryBelow);
	AppUtils.setTextViewFont(getAssets(), batteryBelowText,
		PrefKeys.robotoMediumFont);

	batteryBelowLabel = (TextView) findViewById(R.id.lblTurnOffWhenBatteryBelow);
	AppUtils.setTextViewFont(getAssets(), batteryBelowLabel,
		PrefKeys.robotoMediumFont);

	disableTimeLabel = (TextView) findViewById(R.id.lblDisableTime);
	AppUtils.setTextViewFont(getAssets(), disableTimeLabel,
		PrefKeys.robotoMediumFont);

	disableTimeIntroLabel = (TextView) findViewById(R.id.lblDisableTimeIntro);
	AppUtils.setTextViewFont(getAssets(), disableTimeIntroLabel,
		PrefKeys.robotoMediumFont);

	mondayLabel = (TextView) findViewById(R.id.lblMonday);
	AppUtils.setTextViewFont(getAssets(), mondayLabel,
		PrefKeys.robotoMediumFont);

	tuesdayLabel = (TextView) findViewById(R.id.lblTuesday);
	AppUtils.setTextViewFont(getAssets(), tuesdayLabel,
		PrefKeys.robotoMediumFont);

	wednesdayLabel = (TextView) findViewById(R.id.lblWednesday);
	AppUtils.setTextViewFont(getAssets(), wednesdayLabel,
		PrefKeys.robotoMediumFont);

	thursdayLabel = (TextView) findViewById(R.id.lblThursday);
	AppUtils.setTextViewFont(getAssets(), thursdayLabel,
		PrefKeys.robotoMediumFont);

	fridayLabel = (TextView) findViewById(R.id.lblFriday);
	AppUtils.setTextViewFont(getAssets(), fridayLabel,
		PrefKeys.robotoMediumFont);

	saturdayLabel = (TextView) findViewById(R.id.lblSaturday);
	AppUtils.setTextViewFont(getAssets(), saturdayLabel,
		PrefKeys.robotoMediumFont);

	sundayLabel = (TextView) findViewById(R.id.lblSunday);
	AppUtils.setTextViewFont(getAssets(), sundayLabel,
		PrefKeys.robotoMediumFont);

	switchImage = (ImageView) findViewById(R.id.imgSwitch);
	switchImage.setOnClickListener(this);
	// A stored 0 shows the off image and any other value shows the on image. This is the same rule
	// updateSwitchImage applies to the settings switches.
	if (AppUtils.getIntPref(getApplicationContext(), PrefKeys.onOffKey, 0) == 0) {
	    switchImage.setImageDrawable(getResources().getDrawable(
		    R.drawable.btn_off));
	} else {
	    switchImage.setImageDrawable(getResources().getDrawable(
		    R.drawable.btn_on));
	}
	blinkSpeedBar = (SeekBar) findViewById(R.id.sbBlinkSpeed);
	blinkSpeedBar.setOnSeekBarChangeListener(this);
	// The default progress is 10 when no speed has been saved yet.
	int blinkSpeed = AppUtils.getIntPref(getApplicationContext(),
		PrefKeys.blinkSpeedKey, 10);
	// The listener is already attached here, so this call can reach onProgressChanged. It only
	// writes back the value just read.
	blinkSpeedBar.setProgress(blinkSpeed);

	switchSmsText = (TextView) findViewById(R.id.txtSwitchSMS);
	AppUtils.setTextViewFont(getAssets(), switchSmsText,
		PrefKeys.robotoMediumFont);

	blinkTimeLabel = (TextView) findViewById(R.id.lblBlinkTime);
	AppUtils.setTextViewFont(getAssets(), blinkTimeLabel,
		PrefKeys.robotoMediumFont);

	smsNoteLabel = (TextView) findViewById(R.id.lblSMSNote);
	AppUtils.setTextViewFont(getAssets(), smsNoteLabel,
		PrefKeys.robotoItalicFont);

	blinkTimeInput = (EditText) findViewById(R.id.txtBlinkTime);
	AppUtils.setEditTextFont(getAssets(), blinkTimeInput,
		PrefKeys.robotoMediumFont);

	// The SMS blink count defaults to 3 and is shown as text in the input.
	int smsBlinkTime = AppUtils.getIntPref(getApplicationContext(),
		PrefKeys.smsBlinkTimeKey, 3);
	blinkTimeInput.setText(String.valueOf(smsBlinkTime));

	saveBlinkTimeSmsButton = (Button) findViewById(R.id.btnSaveBlinkTimeSMS);
	AppUtils.setButtonFont(getAssets(), saveBlinkTimeSmsButton,
		PrefKeys.robotoMediumFont);

	saveBlinkTimeSmsButton.setOnClickListener(this);

	smsSwitchImage = (ImageView) findViewById(R.id.imgSwitchSMS);
	smsSwitchImage.setOnClickListener(this);

	blinkSpeedSmsText = (TextView) findViewById(R.id.txtBlinkSpeedSMS);
	AppUtils.setTextViewFont(getAssets(), blinkSpeedSmsText,
		PrefKeys.robotoMediumFont);

	// Same 0 = off rule as the main switch, applied to smsOnOffKey.
	if (AppUtils.getIntPref(getApplicationContext(),
		PrefKeys.smsOnOffKey, 0) == 0)
	{
	    smsSwitchImage.setImageDrawable(getResources().getDrawable(
		    R.drawable.btn_off));
	} else {
	    smsSwitchImage.setImageDrawable(getResources().getDrawable(
		    R.drawable.btn_on));
	}

	blinkSpeedSmsBar = (SeekBar) findViewById(R.id.sbBlinkSpeedSMS);
	blinkSpeedSmsBar.setOnSeekBarChangeListener(this);
	int smsBlinkSpeed = AppUtils.getIntPref(getApplicationContext(),
		PrefKeys.smsBlinkSpeedKey, 10);
	blinkSpeedSmsBar.setProgress(smsBlinkSpeed);

	callingSwitchImage = (ImageView) findViewById(R.id.imgSwitchCalling);
	callingSwitchImage.setOnClickListener(this);

	// Same 0 = off rule, applied to callingOnOffKey.
	if (AppUtils.getIntPref(getApplicationContext(),
		PrefKeys.callingOnOffKey, 0) == 0) {
	    callingSwitchImage.setImageDrawable(getResources().getDrawable(
		    R.drawable.btn_off));
	} else {
	    callingSwitchImage.setImageDrawable(getResources().getDrawable(
		    R.drawable.btn_on));
	}

	helpSilentImage = (ImageView) findViewById(R.id.imgHelpSilent);
	helpVibrateImage = (ImageView) findViewById(R.id.imgHelpVibrate);
	helpNotificationImage = (ImageView) findViewById(R.id.imgHelpNotification);
	helpShakeImage = (ImageView) findViewById(R.id.imgHelpShakeToStopFlash);
	helpSilentImage.setOnClickListener(this);
	helpVibrateImage.setOnClickListener(this);
	helpNotificationImage.setOnClickListener(this);
	helpShakeImage.setOnClickListener(this);

	otherSettingLabel = (TextView) findViewById(R.id.lblOtherSetting);
	AppUtils.setTextViewFont(getAssets(), otherSettingLabel,
		PrefKeys.robotoMediumFont);

	disableWhenSilentText = (TextView) findViewById(R.id.txtSwitchDisableWhenSilent);
	AppUtils.setTextViewFont(getAssets(), disableWhenSilentText,
		PrefKeys.robotoMediumFont);

	disableWhenVibrateText = (TextView) findViewById(R.id.txtSwitchDisableWhenVibrate);
	AppUtils.setTextViewFont(getAssets(), disableWhenVibrateText,
		PrefKeys.robotoMediumFont);

	turnOffNotificationText = (TextView) findViewById(R.id.txtSwitchTurnOffNotification);
	AppUtils.setTextViewFont(getAssets(), turnOffNotificationText,
		PrefKeys.robotoMediumFont);

	disableWhenSilentImage = (ImageView) findViewById(R.id.imgSwitchDisableWhenSilent);
	disableWhenVibrateImage = (ImageView) findViewById(R.id.imgSwitchDisableWhenVibrate);
	turnOffNotificationImage = (ImageView) findViewById(R.id.imgSwitchTurnOffNotification);
	shakeToStopImage = (ImageView) findViewById(R.id.imgSwitchShakeToStopFlash);
	shakeToStopImage.setOnClickListener(this);

	disableWhenSilentImage.setOnClickListener(this);
	disableWhenVibrateImage.setOnClickListener(this);
	turnOffNotificationImage.setOnClickListener(this);

	// These four switches share the 0 = off rule through updateSwitchImage. For
	// showNotificationKey, the "on" image means the value is 1, which suppresses the notification
	// in startCallFlash and startSmsFlash.
	updateSwitchImage(disableWhenSilentImage,
		PrefKeys.disableWhenSilentKey);
	updateSwitchImage(disableWhenVibrateImage,
		PrefKeys.disableWhenVibrateKey);
	updateSwitchImage(turnOffNotificationImage,
		PrefKeys.showNotificationKey);
	updateSwitchImage(shakeToStopImage,
		PrefKeys.shakeToStopKey);

	// Keeps the soft keyboard hidden when the screen opens. Any exception is ignored so that
	// start-up continues.
	try {
	    getWindow().setSoftInputMode(
		    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	} catch (Exception ex) {

	}

	mondayLayout = (RelativeLayout) findViewById(R.id.rlMonday);
	mondayLayout.setOnClickListener(this);

	tuesdayLayout = (RelativeLayout) findViewById(R.id.rlTuesday);
	tuesdayLayout.setOnClickListener(this);

	wednesdayLayout = (RelativeLayout) findViewById(R.id.rlWednesday);
	wednesdayLayout.setOnClickListener(this);

	thursdayLayout = (RelativeLayout) findViewById(R.id.rlThursday);
	thursdayLayout.setOnClickListener(this);

	fridayLayout = (RelativeLayout) findViewById(R.id.rlFriday);
	fridayLayout.setOnClickListener(this);

	saturdayLayout = (RelativeLayout) findViewById(R.id.rlSaturday);
	saturdayLayout.setOnClickListener(this);

	sundayLayout = (RelativeLayout) findViewById(R.id.rlSunday);
	sundayLayout.setOnClickListener(this);

	// Fills each weekday's time label from its stored "HH#MM#HH#MM" string, or shows a placeholder
	// when nothing is stored.
	showDayTime(R.id.lblMondayTime, PrefKeys.mondayKey);
	showDayTime(R.id.lblTuesdayTime, PrefKeys.tuesdayKey);
	showDayTime(R.id.lblWednesdayTime, PrefKeys.wednesdayKey);
	showDayTime(R.id.lblThursdayTime, PrefKeys.thursdayKey);
	showDayTime(R.id.lblFridayTime, PrefKeys.fridayKey);
	showDayTime(R.id.lblSaturdayTime, PrefKeys.saturdayKey);
	showDayTime(R.id.lblSundayTime, PrefKeys.sundayKey);

	stopButton = (Button) findViewById(R.id.btnStop);
	stopButton.setOnClickListener(this);

	// The battery threshold defaults to 0 when unset.
	int batteryLevel = AppUtils.getIntPref(getApplicationContext(),
		PrefKeys.batteryLevelKey, 0);
	batteryLevelInput = (EditText) findViewById(R.id.txtBatteryLevel);
	batteryLevelInput.setText(String.valueOf(batteryLevel));

	saveBatteryButton = (Button) findViewById(R.id.btnSaveBatteryLevel);
	saveBatteryButton.setOnClickListener(this);

	testPhoneButton = (Button) findViewById(R.id.btnTestPhone);
	testPhoneButton.setOnClickListener(this);
	// The tag records the test button's state. true means idle, so the next tap starts the call
	// service. false means testing, so the next tap stops it.
	testPhoneButton.setTag(Boolean.valueOf(true));

	testSmsButton = (Button) findViewById(R.id.btnTestSMS);
	testSmsButton.setOnClickListener(this);

	chooseLanguageButton = (Button) findViewById(R.id.btnChooseLanguage);
	chooseLanguageButton.setOnClickListener(this);

	shakeToStopTitleText = (TextView) findViewById(R.id.txtShakeToStopFlashTitle);
	AppUtils.setTextViewFont(getAssets(), shakeToStopTitleText,
		PrefKeys.robotoMediumFont);


	shakeToStopText = (TextView) findViewById(R.id.txtSwitchShakeToStopFlash);
	AppUtils.setTextViewFont(getAssets(), shakeToStopText,
		PrefKeys.robotoMediumFont);

	// Must run last, because it sets text on nearly every field assigned above.
	updateTexts();
    }


    /**
     * Shows the interstitial only when loading has finished. Otherwise it does nothing.
     */
    public void showInterstitial() {
	if (interstitialAd.isLoaded()) {
	    interstitialAd.show();
	}
    }

    /**
     * Reads the day's preference and splits it on '#'. A stored value must hold at least four
     * fields, or indexing tokens[3] throws. For example, "07#30#17#45" is shown as "07:30  |
     * 17:45". An empty or blank value shows the dashed placeholder.
     */
    private void showDayTime(int viewId, String dayKey) {
	TextView timeText = (TextView) findViewById(viewId);
	String fromHour, fromMinute, toHour, toMinute;
	String value = AppUtils.getStringPref(getApplicationContext(), dayKey,
		"").trim();
	if (value.length() > 0) {
	    String[] tokens = value.split("#");
	    fromHour = tokens[0];
	    fromMinute = tokens[1];
	    toHour = tokens[2];
	    toMinute = tokens[3];
	    timeText.setText(fromHour + ":" + fromMinute + "  |  " + toHour + ":"
		    + toMinute);
	} else {
	    timeText.setText("- -:- -  |  - -:- -");
	}
	AppUtils.setTextViewFont(getAssets(), timeText,
		PrefKeys.robotoMediumFont);
    }

    /**
     * Shows the on image for any non-zero stored value and the off image for 0 or an unset key.
     */
    private void updateSwitchImage(ImageView view, String key) {
	if (AppUtils.getIntPref(getApplicationContext(), key, 0) == 0) {
	    view.setImageDrawable(getResources().getDrawable(R.drawable.btn_off));
	} else {
	    view.setImageDrawable(getResources().getDrawable(R.drawable.btn_on));
	}
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	return true;
    }

    @Override
    public void onClick(View view) {
	String langName = AppUtils.getStringPref(getApplicationContext(), PrefKeys.langKey, PrefKeys.englishFile);
	String close	= AppUtils.readAssetProperty(getApplicationContext(), "close", langName);
	String err		= AppUtils.readAssetProperty(getApplicationContext(), "error", langName);
	String ok		= AppUtils.readAssetProperty(getApplicationContext(), "ok", langName);

	if (view.getId() == switchImage.getId()) {
	    toggleSwitch(switchImage, PrefKeys.onOffKey);
	} else if (view.getId() == saveBlinkTimeSmsButton.getId()) {
	    // An empty or all-space entry falls through, so nothing is saved and no dialog appears.
	    String blinkTimeText = blinkTimeInput.getText().toString();
	    if (blinkTimeText.trim().length() > 0) {
		try {
		    // A parse failure saves nothing and shows an error. Any integer that does parse is
		    // stored with no range check.
		    int blinkTime = Integer.parseInt(blinkTimeText);
		    AppUtils.setIntPref(getApplicationContext(), PrefKeys.smsBlinkTimeKey, blinkTime);
		    String title = AppUtils.readAssetProperty(getApplicationContext(), "notification", langName);
		    String message = AppUtils.readAssetProperty(getApplicationContext(), "save_successful", langName);
		    AppUtils.showDialog(MainActivity.this, title, message, close);
		} catch (Exception ex) {
		    String message = AppUtils.readAssetProperty(getApplicationContext(), "alert_blink_times", langName);
		    AppUtils.showDialog(MainActivity.this, err, message, ok);
		}
	    }
	}
	else if (view.getId() == smsSwitchImage.getId()) {
	    toggleSwitch(smsSwitchImage, PrefKeys.smsOnOffKey);
	} else if (view.getId() == callingSwitchImage.getId()) {
	    toggleSwitch(callingSwitchImage, PrefKeys.callingOnOffKey);
	} else if (view.getId() == helpSilentImage.getId()) {
	    String helpText = AppUtils.readAssetProperty(getApplicationContext(), "help_disable_when_silent", langName);
	    // The help text is wrapped in a white font tag before being shown as an HTML tooltip. The
	    // other three help branches below do the same.
	    String message = "<font color='#FFFFFF'>" + helpText
	    + "</font>";
	    showToolTip(message, helpSilentImage.getId());
	} else if (view.getId() == helpVibrateImage.getId()) {
	    String helpText = AppUtils.readAssetProperty(getApplicationContext(), "help_disable_when_vibrate", langName);
	    String message = "<font color='#FFFFFF'>" + helpText
	    + "</font>";
	    showToolTip(message, helpVibrateImage.getId());
	} else if (view.getId() == helpNotificationImage.getId()) {
	    String helpText = AppUtils.readAssetProperty(getApplicationContext(), "help_disable_notification", langName);
	    String message = "<font color='#FFFFFF'>" + helpText
	    + "</font>";
	    showToolTip(message, helpNotificationImage.getId());
	} else if (view.getId() == helpShakeImage.getId()) {
	    String helpText = AppUtils.readAssetProperty(getApplicationContext(), "help_shake_to_stop_flash", langName);
	    String message = "<font color='#FFFFFF'>" + helpText
	    + "</font>";
	    showToolTip(message, helpShakeImage.getId());
	} else if (view.getId() == disableWhenSilentImage.getId()) {
	    toggleSwitch(disableWhenSilentImage, PrefKeys.disableWhenSilentKey);
	} else if (view.getId() == disableWhenVibrateImage.getId()) {
	    toggleSwitch(disableWhenVibrateImage,
		    PrefKeys.disableWhenVibrateKey);
	} else if (view.getId() == turnOffNotificationImage.getId()) {
	    toggleSwitch(turnOffNotificationImage,
		    PrefKeys.showNotificationKey);
	} else if(view.getId() == shakeToStopImage.getId()) {
	    toggleSwitch(shakeToStopImage, PrefKeys.shakeToStopKey);
	} else if (view.getId() == mondayLayout.getId()) {
	    String dayName = AppUtils.readAssetProperty(getApplicationContext(), "monday", langName);
	    showTimePickerDialog(PrefKeys.mondayKey, dayName);
	} else if (view.getId() == tuesdayLayout.getId()) {
	    String dayName = AppUtils.readAssetProperty(getApplicationContext(), "tuesday", langName);
	    showTimePickerDialog(PrefKeys.tuesdayKey, dayName);
	} else if (view.getId() == wednesdayLayout.getId()) {
	    String dayName = AppUtils.readAssetProperty(getApplicationContext(), "wednesday", langName);
	    showTimePickerDialog(PrefKeys.wednesdayKey, dayName);
	} else if (view.getId() == thursdayLayout.getId()) {
	    String dayName = AppUtils.readAssetProperty(getApplicationContext(), "thursday", langName);
	    showTimePickerDialog(PrefKeys.thursdayKey, dayName);
	} else if (view.getId() == fridayLayout.getId()) {
	    String dayName = AppUtils.readAssetProperty(getApplicationContext(), "friday", langName);
	    showTimePickerDialog(PrefKeys.fridayKey, dayName);
	} else if (view.getId() == saturdayLayout.getId()) {
	    String dayName = AppUtils.readAssetProperty(getApplicationContext(), "saturday", langName);
	    showTimePickerDialog(PrefKeys.saturdayKey, dayName);
	} else if (view.getId() == sundayLayout.getId()) {
	    String dayName = AppUtils.readAssetProperty(getApplicationContext(), "sunday", langName);
	    showTimePickerDialog(PrefKeys.sundayKey, dayName);
	} else if (view.getId() == stopButton.getId()) {
	    // Each service is stopped in its own try block, so a failure stopping the call service
	    // still lets the SMS service stop. The confirmation dialog is shown either way.
	    try {
		stopCallFlash(getApplicationContext());
	    } catch (Exception ex) {

	    }
	    try {
		stopSmsFlash(getApplicationContext());
	    } catch (Exception ex) {

	    }
	    String title = "Ringing flashlight";
	    String message = AppUtils.readAssetProperty(getApplicationContext(), "flash_stopped", langName);
	    AppUtils.showDialog(MainActivity.this, title, message, close);
	} else if (view.getId() == saveBatteryButton.getId()) {
	    // Accepts 0 through 100 inclusive. For example, "100" is saved, "101" reports the
	    // upper-limit message, and "-1" reports the lower-limit message. An empty entry asks for a
	    // percentage.
	    String s = batteryLevelInput.getText().toString().trim();
	    if (s.length() > 0) {
		try {
		    int battery = Integer.parseInt(s);
		    if(battery < 0) {
			String title = err;
			String message = AppUtils.readAssetProperty(getApplicationContext(), "battery_greater_zero", langName);
			AppUtils.showDialog(MainActivity.this, title, message, ok);
		    } else if(battery > 100) {
			String title = err;
			String message = AppUtils.readAssetProperty(getApplicationContext(), "battery_smaller_hundred", langName);
			AppUtils.showDialog(MainActivity.this, title, message, ok);
		    } else {
			String title = AppUtils.readAssetProperty(getApplicationContext(), "notification", langName);
			String message = AppUtils.readAssetProperty(getApplicationContext(), "save_successful", langName);
			AppUtils.setIntPref(getApplicationContext(), PrefKeys.batteryLevelKey, battery);
			AppUtils.showDialog(MainActivity.this, title, message, close);
		    }
		} catch (Exception ex) {
		    String title = err;
		    String message = AppUtils.readAssetProperty(getApplicationContext(), "battery_smaller_hundred", langName);
		    AppUtils.showDialog(MainActivity.this, title, message, ok);
		}
	    } else {
		String title = err;
		String message = AppUtils.readAssetProperty(getApplicationContext(), "alert_battery_percent", langName);
		AppUtils.showDialog(MainActivity.this, title, message, ok);
	    }
	} else if (view.getId() == testPhoneButton.getId()) {
	    // The tag decides the direction. If it is true, any running call service is stopped and a
	    // fresh one is started, and the button turns red with the "stop" label. If it is false,
	    // the service is stopped and the button returns to blue with the "test" label.
	    if ((Boolean) testPhoneButton.getTag()) {
		if(isCallServiceRunning(getApplicationContext())) {
		    stopCallFlash(getApplicationContext());
		}
		testPhoneButton.setTag(Boolean.valueOf(false));
		testPhoneButton.setText(AppUtils.readAssetProperty(getApplicationContext(), "stop", langName));
		startCallFlash(getApplicationContext());
		testPhoneButton.setBackgroundDrawable(getResources()
			.getDrawable(R.drawable.red_button));
	    } else {
		testPhoneButton.setTag(Boolean.valueOf(true));
		testPhoneButton.setText(AppUtils.readAssetProperty(getApplicationContext(), "test", langName));
		stopCallFlash(getApplicationContext());
		testPhoneButton.setBackgroundDrawable(getResources()
			.getDrawable(R.drawable.blue_button));
	    }
	} else if (view.getId() == testSmsButton.getId()) {
	    // Any running SMS service is stopped first, so each tap begins a new run. There is no stop
	    // state on this button.
	    if (isSmsServiceRunning(getApplicationContext())) {
		stopSmsFlash(getApplicationContext());
	    }
	    startSmsFlash(getApplicationContext());
	} else if (view.getId() == chooseLanguageButton.getId()) {
	    // The display names shown in the list are compared back against the same constants to pick
	    // the property file to store. The labels are then refreshed in place.
	    final CharSequence[] languageOptions = {PrefKeys.languageEnglish, PrefKeys.languageVietnamese, PrefKeys.languageRussian, PrefKeys.languagePortuguese, PrefKeys.languageTurkish };
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(AppUtils.readAssetProperty(getApplicationContext(), "choose_your_language", langName));
	    builder.setItems(languageOptions,
		    new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    String langCode = languageOptions[which].toString();
		    if(langCode.equals(PrefKeys.languageEnglish)) {
			AppUtils.setStringPref(getApplicationContext(), PrefKeys.langKey, PrefKeys.englishFile);
		    } else if(langCode.equals(PrefKeys.languageVietnamese)) {
			AppUtils.setStringPref(getApplicationContext(), PrefKeys.langKey, PrefKeys.vietnameseFile);
		    } else if(langCode.equals(PrefKeys.languageRussian)) {
			AppUtils.setStringPref(getApplicationContext(), PrefKeys.langKey, PrefKeys.russianFile);
		    } else if(langCode.equals(PrefKeys.languagePortuguese)) {
			AppUtils.setStringPref(getApplicationContext(), PrefKeys.langKey, PrefKeys.portugueseFile);
		    } else if(langCode.equals(PrefKeys.languageTurkish)) {
			AppUtils.setStringPref(getApplicationContext(), PrefKeys.langKey, PrefKeys.turkishFile);
		    }
		    updateTexts();
		}
	    });
	    builder.create().show();
	}
    }

    /**
     * Reads the language file name (English by default) and sets every label and button text from
     * its property keys. It runs at the end of onCreate and after each language choice.
     */
    private void updateTexts() {
	String langCode = AppUtils.getStringPref(getApplicationContext(), PrefKeys.langKey, PrefKeys.englishFile);

	chooseLanguageButton.setText(AppUtils.readAssetProperty(getApplicationContext(), "current_lang", langCode));

	// emergency stop
	stopText.setText(AppUtils.readAssetProperty(getApplicationContext(), "txt_emergency_stop", langCode));
	stopButton.setText(AppUtils.readAssetProperty(getApplicationContext(), "btn_emergency_stop", langCode));

	// phone flash
	switchText.setText(AppUtils.readAssetProperty(getApplicationContext(), "txt_incoming_phone_flash", langCode));
	switchCallingText.setText(AppUtils.readAssetProperty(getApplicationContext(), "txt_flash_while_calling", langCode));
	blinkSpeedText.setText(AppUtils.readAssetProperty(getApplicationContext(), "txt_blink_speed", langCode));
	slowText.setText(AppUtils.readAssetProperty(getApplicationContext(), "slow", langCode));
	fastText.setText(AppUtils.readAssetProperty(getApplicationContext(), "fast", langCode));

	// This sets the test button to the "test" label without changing its tag, so the label can
	// differ from the current test state after a language change.
	testPhoneButton.setText(AppUtils.readAssetProperty(getApplicationContext(), "test", langCode));

	// sms flash
	switchSmsText.setText(AppUtils.readAssetProperty(getApplicationContext(), "txt_incoming_sms_flash", langCode));
	blinkTimeLabel.setText(AppUtils.readAssetProperty(getApplicationContext(), "txt_blink_times", langCode));
	saveBlinkTimeSmsButton.setText(AppUtils.readAssetProperty(getApplicationContext(), "save", langCode));

	blinkSpeedSmsText.setText(AppUtils.readAssetProperty(getApplicationContext(), "txt_blink_speed", langCode));

	slowSmsText.setText(AppUtils.readAssetProperty(getApplicationContext(), "slow", langCode));
	fastSmsText.setText(AppUtils.readAssetProperty(getApplicationContext(), "fast", langCode));

	testSmsButton.setText(AppUtils.readAssetProperty(getApplicationContext(), "test", langCode));
	smsNoteLabel.setText(AppUtils.readAssetProperty(getApplicationContext(), "txt_sms_note", langCode));
        
	// other settings
	otherSettingLabel.setText(AppUtils.readAssetProperty(getApplicationContext(), "txt_settings", langCode));
	disableWhenSilentText.setText(AppUtils.readAssetProperty(getApplicationContext(), "txt_disable_when_silent", langCode));
	disableWhenVibrateText.setText(AppUtils.readAssetProperty(getApplicationContext(), "txt_disable_when_vibrate", langCode));
	turnOffNotificationText.setText(AppUtils.readAssetProperty(getApplicationContext(), "txt_turn_off_notification", langCode));

	// choose language
	chooseLanguageText.setText(AppUtils.readAssetProperty(getApplicationContext(), "txt_choose_language", langCode));
	supportLanguageText.setText(AppUtils.readAssetProperty(getApplicationContext(), "txt_support_us_language", langCode));

	// turn off when battery below
	batteryBelowText.setText(AppUtils.readAssetProperty(getApplicationContext(), "txt_turn_off_flash_when_battery_below", langCode));
	batteryBelowLabel.setText(AppUtils.readAssetProperty(getApplicationContext(), "txt_set_battery_percent", langCode));
	saveBatteryButton.setText(AppUtils.readAssetProperty(getApplicationContext(), "save", langCode));

	// disable flash on time
	disableTimeLabel.setText(AppUtils.readAssetProperty(getApplicationContext(), "txt_disable_time", langCode));
	disableTimeIntroLabel.setText(AppUtils.readAssetProperty(getApplicationContext(), "txt_disable_time_intro", langCode));
	mondayLabel.setText(AppUtils.readAssetProperty(getApplicationContext(), "monday", langCode));
	tuesdayLabel.setText(AppUtils.readAssetProperty(getApplicationContext(), "tuesday", langCode));
	wednesdayLabel.setText(AppUtils.readAssetProperty(getApplicationContext(), "wednesday", langCode));
	thursdayLabel.setText(AppUtils.readAssetProperty(getApplicationContext(), "thursday", langCode));
	fridayLabel.setText(AppUtils.readAssetProperty(getApplicationContext(), "friday", langCode));
	saturdayLabel.setText(AppUtils.readAssetProperty(getApplicationContext(), "saturday", langCode));
	sundayLabel.setText(AppUtils.readAssetProperty(getApplicationContext(), "sunday", langCode));
	
	shakeToStopTitleText.setText(AppUtils.readAssetProperty(getApplicationContext(), "shaketostopflash", langCode));
	shakeToStopText.setText(AppUtils.readAssetProperty(getApplicationContext(), "enable_disable", langCode));
	
    }

    // refreshes a day's time label; message codes 2..8 stand for Monday..Sunday
    private Handler timeHandler = new Handler() {

	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case 2: {
		showDayTime(R.id.lblMondayTime, PrefKeys.mondayKey);
		break;
	    }
	    case 3: {
		showDayTime(R.id.lblTuesdayTime, PrefKeys.tuesdayKey);
		break;
	    }	
	    case 4: {
		showDayTime(R.id.lblWednesdayTime, PrefKeys.wednesdayKey);
		break;
	    }
	    case 5: {
		showDayTime(R.id.lblThursdayTime, PrefKeys.thursdayKey);
		break;
	    }
	    case 6: {
		showDayTime(R.id.lblFridayTime, PrefKeys.fridayKey);
		break;
	    }

	    case 7: {
		showDayTime(R.id.lblSaturdayTime, PrefKeys.saturdayKey);
		break;
	    }
	    case 8: {
		showDayTime(R.id.lblSundayTime, PrefKeys.sundayKey);
		break;
	    }
	    default:
		break;
	    }
	}
    };
    /**
     * Does nothing if SmsCamService is already running. Otherwise it posts the localized
     * notification, but only while showNotificationKey is 0, and then starts the service. Any
     * exception is ignored, so a failure gives no feedback.
     */
    private void startSmsFlash(Context context) {
	if (!isSmsServiceRunning(context)) {
	    try {
		if (AppUtils.getIntPref(context, PrefKeys.showNotificationKey, 0) == 0) {

		    String langName = AppUtils.getStringPref(getApplicationContext(), PrefKeys.langKey,
			    PrefKeys.englishFile);
		    String flashNoti = AppUtils.readAssetProperty(
			    getApplicationContext(), "click_to_stop_flash", langName);
		    String title = "Ringing Flashlight";
		    AppUtils.showNotification(context, flashNoti, title, flashNoti);
		}
		Intent i = new Intent(context, SmsCamService.class);
		context.startService(i);
	    } catch (Exception ex) {

	    }
	}
    }

    /**
     * Works like startSmsFlash, but for MyCamService. The notification text is read before the
     * preference check, whether or not a notification is then posted.
     */
    private void startCallFlash(Context context) {
	if (!isCallServiceRunning(context)) {
	    try {
		String langName = AppUtils.getStringPref(getApplicationContext(), PrefKeys.langKey,
			PrefKeys.englishFile);
		String flashNoti = AppUtils.readAssetProperty(
			getApplicationContext(), "click_to_stop_flash", langName);
		if (AppUtils.getIntPref(context, PrefKeys.showNotificationKey, 0) == 0) {

		    String title = "Ringing Flashlight";
		    AppUtils.showNotification(context, flashNoti, title, flashNoti);
		}
		Intent i = new Intent(context, MyCamService.class);
		context.startService(i);
	    } catch (Exception ex) {

	    }
	}
    }

    /**
     * Asks for up to Integer.MAX_VALUE running services, which takes them all, and reports whether
     * any of them has SmsCamService's class name.
     */
    private boolean isSmsServiceRunning(Context context) {
	ActivityManager manager = (ActivityManager) context
		.getSystemService(Context.ACTIVITY_SERVICE);
	for (ActivityManager.RunningServiceInfo runningService : manager
		.getRunningServices(Integer.MAX_VALUE)) {
	    if (SmsCamService.class.getName().equals(
		    runningService.service.getClassName())) {
		return true;
	    }
	}
	return false;
    }

    /**
     * The same scan as isSmsServiceRunning, matching MyCamService instead.
     */
    private boolean isCallServiceRunning(Context context) {
	ActivityManager manager = (ActivityManager) context
		.getSystemService(Context.ACTIVITY_SERVICE);
	for (ActivityManager.RunningServiceInfo runningService : manager
		.getRunningServices(Integer.MAX_VALUE)) {
	    if (MyCamService.class.getName().equals(
		    runningService.service.getClassName())) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Stops MyCamService only if it is running, and cancels notification 6789 in the same step.
     * Exceptions are ignored.
     */
    private void stopCallFlash(Context context) {
	if (isCallServiceRunning(context)) {
	    try {
		Intent i = new Intent(context, MyCamService.class);
		context.stopService(i);
		NotificationManager mgr = (NotificationManager) context
			.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancel(6789);
	    } catch (Exception ex) {

	    }
	}
    }

    /**
     * Stops SmsCamService only if it is running. Unlike stopCallFlash, this cancels no
     * notification.
     */
    private void stopSmsFlash(Context context) {
	if (isSmsServiceRunning(context)) {
	    try {
		Intent i = new Intent(context, SmsCamService.class);
		context.stopService(i);
	    } catch (Exception ex) {

	    }
	}
    }

    /**
     * Opens a full-screen translucent dialog with four labels: from hour, from minute, to hour and
     * to minute. They are stepped by arrow taps and preloaded from the day's preference, where
     * "--" marks an unset field. Set saves a complete window or clears the day when all four are
     * "--". Close discards the changes, and Reset only blanks the labels.
     */
    private void showTimePickerDialog(final String dayKey, String title) {
	final Dialog timePickerDialog = new Dialog(MainActivity.this,
		android.R.style.Theme_Translucent);
	timePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	timePickerDialog.setCancelable(true);
	timePickerDialog.setContentView(R.layout.choose_time_dialog);

	final TextView lblFromHour = (TextView) timePickerDialog
		.findViewById(R.id.lblFromHour);
	final TextView lblFromMinute = (TextView) timePickerDialog
		.findViewById(R.id.lblFromMinute);

	final TextView lblToHour = (TextView) timePickerDialog
		.findViewById(R.id.lblToHour);
	final TextView lblToMinute = (TextView) timePickerDialog
		.findViewById(R.id.lblToMinute);

	TextView lblUpFromHour = (TextView) timePickerDialog
		.findViewById(R.id.lblUpFromHour);
	lblUpFromHour.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Steps the hour up, wrapping "23" to "00". An unset "--" also becomes "00". For example,
		// "09" is parsed as 9, incremented to 10 and formatted as "10".
		if (lblFromHour.getText().toString().equals("--")
			|| lblFromHour.getText().toString().equals("23")) {
		    lblFromHour.setText("00");
		} else {
		    lblFromHour.setText(String.format("%02d",
			    (Integer.parseInt(lblFromHour.getText().toString()) + 1)));
		}
	    }
	});

	TextView lblUpFromMinutes = (TextView) timePickerDialog
		.findViewById(R.id.lblUpFromMinutes);
	lblUpFromMinutes.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Minutes wrap at "59" back to "00". The same rule is used for the to-minute field below.
		if (lblFromMinute.getText().toString().equals("--")
			|| lblFromMinute.getText().toString().equals("59")) {
		    lblFromMinute.setText("00");
		} else {
		    lblFromMinute.setText(String.format("%02d",
			    (Integer.parseInt(lblFromMinute.getText().toString()) + 1)));
		}
	    }
	});

	TextView lblUpToHour = (TextView) timePickerDialog
		.findViewById(R.id.lblUpToHour);
	lblUpToHour.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		if (lblToHour.getText().toString().equals("--")
			|| lblToHour.getText().toString().equals("23")) {
		    lblToHour.setText("00");
		} else {
		    lblToHour.setText(String.format("%02d", (Integer.parseInt(lblToHour
			    .getText().toString()) + 1)));
		}
	    }
	});

	TextView lblUpToMinutes = (TextView) timePickerDialog
		.findViewById(R.id.lblUpToMinutes);
	lblUpToMinutes.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		if (lblToMinute.getText().toString().equals("--")
			|| lblToMinute.getText().toString().equals("59")) {
		    lblToMinute.setText("00");
		} else {
		    lblToMinute.setText(String.format("%02d", (Integer.parseInt(lblToMinute
			    .getText().toString()) + 1)));
		}
	    }
	});

	TextView lblDownFromHour = (TextView) timePickerDialog
		.findViewById(R.id.lblDownFromHour);
	lblDownFromHour.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Stepping down from "00" or from "--" wraps to "23". For example, "10" becomes 9 and is
		// formatted as "09".
		if (lblFromHour.getText().toString().equals("--")
			|| lblFromHour.getText().toString().equals("00")) {
		    lblFromHour.setText("23");
		} else {
		    lblFromHour.setText(String.format("%02d",
			    (Integer.parseInt(lblFromHour.getText().toString()) - 1)));
		}
	    }
	});

	TextView lblDownFromMinutes = (TextView) timePickerDialog
		.findViewById(R.id.lblDownFromMinutes);
	lblDownFromMinutes.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Minutes wrap downward from "00" to "59". An unset field also starts at "59".
		if (lblFromMinute.getText().toString().equals("--")
			|| lblFromMinute.getText().toString().equals("00")) {
		    lblFromMinute.setText("59");
		} else {
		    lblFromMinute.setText(String.format("%02d",
			    (Integer.parseInt(lblFromMinute.getText().toString()) - 1)));
		}
	    }
	});

	TextView lblDownToHour = (TextView) timePickerDialog
		.findViewById(R.id.lblDownToHour);
	lblDownToHour.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		if (lblToHour.getText().toString().equals("--")
			|| lblToHour.getText().toString().equals("00")) {
		    lblToHour.setText("23");
		} else {
		    lblToHour.setText(String
			    .format("%02d", (Integer.parseInt(lblToHour.getText()
				    .toString()) - 1)));
		}
	    }
	});

	TextView lblDownToMinutes = (TextView) timePickerDialog
		.findViewById(R.id.lblDownToMinutes);
	lblDownToMinutes.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		if (lblToMinute.getText().toString().equals("--")
			|| lblToMinute.getText().toString().equals("00")) {
		    lblToMinute.setText("59");
		} else {
		    lblToMinute
		    .setText(String.format("%02d", (Integer.parseInt(lblToMinute.getText()
			    .toString()) - 1)));
		}
	    }
	});

	// Defaults to an empty string, which shows all four fields as "--". A stored value must split
	// into at least four '#' fields.
	String current = AppUtils.getStringPref(getApplicationContext(),
		dayKey, "");

	if (current.trim().length() == 0) {
	    lblFromHour.setText("--");
	    lblFromMinute.setText("--");
	    lblToHour.setText("--");
	    lblToMinute.setText("--");
	}
	else {
	    String fromHour, fromMinute, toHour, toMinute;
	    String[] timeData = current.split("#");
	    fromHour = timeData[0];
	    fromMinute = timeData[1];
	    toHour = timeData[2];
	    toMinute = timeData[3];
	    lblFromHour.setText(fromHour);
	    lblFromMinute.setText(fromMinute);
	    lblToHour.setText(toHour);
	    lblToMinute.setText(toMinute);
	}

	TextView lblChooseTime = (TextView) timePickerDialog
		.findViewById(R.id.lblHeader);
	String langCode = AppUtils.getStringPref(getApplicationContext(), PrefKeys.langKey, PrefKeys.englishFile);
	String chooseTimePrompt = AppUtils.readAssetProperty(getApplicationContext(), "popup_choose_time", langCode);
	// The localized prompt and the day name are joined with no separator added, so any spacing
	// must come from the prompt text.
	lblChooseTime.setText(chooseTimePrompt + title);

	TextView btnClose = (TextView) timePickerDialog.findViewById(R.id.btnClose);
	btnClose.setText(AppUtils.readAssetProperty(getApplicationContext(), "close", langCode));
	btnClose.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		timePickerDialog.dismiss();
	    }
	});

	TextView btnSetTime = (TextView) timePickerDialog
		.findViewById(R.id.btnSetTime);
	btnSetTime.setText(AppUtils.readAssetProperty(getApplicationContext(), "btn_set_time", langCode));
	btnSetTime.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		String langCode = AppUtils.getStringPref(getApplicationContext(), PrefKeys.langKey, PrefKeys.englishFile);
		// There are three outcomes. All four fields set means validate and save. All four "--"
		// means clear the day. Any mix shows the "not configured" error and keeps the dialog open.
		if (!lblFromHour.getText().toString().equals("--") && 
			!lblFromMinute.getText().toString().equals("--") &&
			!lblToHour.getText().toString().equals("--") && 
			!lblToMinute.getText().toString().equals("--")) {
		    // Concatenating hour and minute digits gives a comparable number. For example, 07:30
		    // becomes 730 and 17:45 becomes 1745.
		    int fromTime = Integer.parseInt(lblFromHour.getText().toString() + lblFromMinute.getText().toString());
		    int toTime = Integer.parseInt(lblToHour.getText().toString() + lblToMinute.getText().toString());
		    // The end must be strictly later on the same day. 22:00 to 06:00 gives 600 <= 2200 and
		    // is rejected, and equal times such as 08:00 to 08:00 are rejected too.
		    if (toTime <= fromTime) {
			String errorNoti = AppUtils.readAssetProperty(getApplicationContext(), "error", langCode);
			String close = AppUtils.readAssetProperty(getApplicationContext(), "close", langCode);
			String message = AppUtils.readAssetProperty(getApplicationContext(), "alert_time_greater", langCode);
			AppUtils.showDialog(MainActivity.this, errorNoti, message, close);
		    } else {
			String timeString = lblFromHour.getText().toString() + "#"
				+ lblFromMinute.getText().toString() + "#"
				+ lblToHour.getText().toString() + "#"
				+ lblToMinute.getText().toString();
			AppUtils.setStringPref(getApplicationContext(),
			    dayKey, timeString);
			timePickerDialog.dismiss();
			// Maps the day key to codes 2 through 8 for timeHandler. The handler runs after this
			// click returns and redraws the label on the main screen.
			timeHandler.sendEmptyMessage(dayKey.equals(PrefKeys.mondayKey) ? 2
				: (dayKey.equals(PrefKeys.tuesdayKey) ? 3
					: (dayKey.equals(PrefKeys.wednesdayKey) ? 4
						: (dayKey.equals(PrefKeys.thursdayKey) ? 5
							: (dayKey.equals(PrefKeys.fridayKey) ? 6
								: (dayKey.equals(PrefKeys.saturdayKey) ? 7
									: (dayKey.equals(PrefKeys.sundayKey) ? 8
										: 1
									 )
								)
							)
						)
					)
				)
			);
		    }
		} else if (lblFromHour.getText().toString().equals("--") && 
			lblFromMinute.getText().toString().equals("--") &&
			lblToHour.getText().toString().equals("--") && 
			lblToMinute.getText().toString().equals("--")) {
		    // Saving an empty string clears the day, and showDayTime then shows the dashed
		    // placeholder.
		    String timeString = "";
		    AppUtils.setStringPref(getApplicationContext(),
			    dayKey, timeString);
		    timePickerDialog.dismiss();
		    timeHandler.sendEmptyMessage(dayKey.equals(PrefKeys.mondayKey) ? 2
			    : (dayKey.equals(PrefKeys.tuesdayKey) ? 3
				    : (dayKey.equals(PrefKeys.wednesdayKey) ? 4
					    : (dayKey.equals(PrefKeys.thursdayKey) ? 5
						    : (dayKey.equals(PrefKeys.fridayKey) ? 6
							    : (dayKey.equals(PrefKeys.saturdayKey) ? 7
								    : (dayKey.equals(PrefKeys.sundayKey) ? 8
									    : 1
								     )
								)
							)
						)
					)
				)
		    );
		} else {
		    String errorNoti = AppUtils.readAssetProperty(getApplicationContext(), "error", langCode);
		    String close = AppUtils.readAssetProperty(getApplicationContext(), "close", langCode);
		    String message = AppUtils.readAssetProperty(getApplicationContext(), "alert_not_config_time", langCode);
		    AppUtils.showDialog(MainActivity.this, errorNoti, message, close);
		}
	    }
	});

	TextView btnReset = (TextView) timePickerDialog
		.findViewById(R.id.btnReset);
	btnReset.setText(AppUtils.readAssetProperty(getApplicationContext(), "reset", langCode));
	// Only blanks the labels. The stored preference stays unchanged until Set is tapped with all
	// four fields still "--".
	btnReset.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		lblFromHour.setText("--");
		lblFromMinute.setText("--");
		lblToHour.setText("--");
		lblToMinute.setText("--");
	    }
	});

	timePickerDialog.show();
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
	// getCurrentFocus can be null. Then the instanceof test fails, and calling getWindowToken on
	// it throws inside the try, which is swallowed, so the tooltip is still removed first.
	View v = getCurrentFocus();
	// hide the tooltip and the keyboard unless the touch lands inside the focused input
	if (!(v instanceof EditText) || !isTouchInsideView(event, v)) {
	    try {
		if (toolTipView != null) {
		    toolTipView.remove();
		    toolTipView = null;
		}
		InputMethodManager imm = (InputMethodManager) getApplicationContext()
			.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus()
			.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    } catch (Exception ex) {

	    }
	}
	// The event is always passed on, so hiding the tooltip and keyboard never consumes a touch.
	return super.dispatchTouchEvent(event);
    }

    /**
     * Compares the raw screen coordinates of the touch with the view's on-screen rectangle, using
     * strict bounds. For a view at (100, 200) sized 50 by 40, the point (120, 210) is inside,
     * while (100, 210) lies on the edge and counts as outside.
     */
    private boolean isTouchInsideView(MotionEvent ev, final View currentFocus) {
	final int[] loc = new int[2];
	currentFocus.getLocationOnScreen(loc);
	return ev.getRawX() > loc[0] && ev.getRawY() > loc[1]
		&& ev.getRawX() < (loc[0] + currentFocus.getWidth())
		&& ev.getRawY() < (loc[1] + currentFocus.getHeight());
    }

    /**
     * Flips the stored value between 0 and 1 and swaps the image to match. Any non-zero value
     * counts as on, so for example a stored 2 becomes 0.
     */
    private void toggleSwitch(ImageView imgView, String key) {
	if (AppUtils.getIntPref(getApplicationContext(), key, 0) == 0) {
	    AppUtils.setIntPref(getApplicationContext(), key, 1);
	    imgView.setImageDrawable(getResources().getDrawable(R.drawable.btn_on));
	} else {
	    AppUtils.setIntPref(getApplicationContext(), key, 0);
	    imgView.setImageDrawable(getResources().getDrawable(R.drawable.btn_off));
	}
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
	    boolean fromUser) {
	if (seekBar.getId() == blinkSpeedBar.getId()) {
	    AppUtils.setIntPref(getApplicationContext(), PrefKeys.blinkSpeedKey, progress);
	} else if (seekBar.getId() == blinkSpeedSmsBar.getId()) {
	    AppUtils.setIntPref(getApplicationContext(), PrefKeys.smsBlinkSpeedKey, progress);
	}	
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
