/*
 * String names shared across the app: the preferences file and its keys, the asset paths of the
 * Roboto fonts, and the language property assets with their display names. The preference helpers
 * in AppUtils open prefsFileName for every read and write. The font paths suit AppUtils' font
 * setters, which load them with Typeface.createFromAsset.
 */
package com.selrodor.ringingflashlight;

public class PrefKeys {
	
	public static String prefsFileName = "KEY";
	public static String onOffKey = "KEY_ON_OFF";
	/**
	 * SmsReceiver flashes on an SMS only when this int is 1; when the key is absent it reads as 0,
	 * which means off.
	 */
	public static String smsOnOffKey = "KEY_ON_OFF_SMS";
	public static String callingOnOffKey = "KEY_ON_OFF_CALLING";
	public static String smsBlinkTimeKey = "KEY_SMS_BLINK_TIME";
	public static String blinkSpeedKey="KEY_BLINK_SPEED";
	public static String smsBlinkSpeedKey="KEY_BLINK_SPEED_SMS";
	public static String disableWhenVibrateKey = "KEY_DISABLE_WHEN_VIBRATE";
	public static String disableWhenSilentKey = "KEY_DISABLE_WHEN_SILENT";
	/**
	 * SmsReceiver reads this as an int, and 0, which is also the default, shows the notification
	 * before the SMS flash service starts.
	 */
	public static String showNotificationKey = "KEY_SHOW_NOTIFICATION";

    /**
     * Each day key holds "startHour#startMinute#endHour#endMinute", which SmsReceiver splits into
     * four parts; an empty or missing value means that day has no window.
     */
    public static String mondayKey = "KEY_MONDAY";
    public static String tuesdayKey = "KEY_TUESDAY";
    public static String wednesdayKey = "KEY_WEDNESDAY";
    public static String thursdayKey = "KEY_THURSDAY";
    public static String fridayKey = "KEY_FRIDAY";
    public static String saturdayKey = "KEY_SATURDAY";
    public static String sundayKey = "KEY_SUNDAY";
    
    /**
     * Minimum battery percentage that SmsReceiver compares against the live level; it defaults to
     * 0.
     */
    public static String batteryLevelKey="KEY_BATTERY_LEVEL";

    /**
     * Holds the file name of a language properties asset rather than a display name, with
     * englishFile as the fallback.
     */
    public static String langKey="KEY_LANG";

	public static String shakeToStopKey = "KEY_SHAKE_TO_STOP_FLASH";

    public static String robotoBlackFont = "font/Roboto-Black.ttf";
    public static String robotoBlackItalicFont = "font/Roboto-BlackItalic.ttf";
    public static String robotoBoldFont = "font/Roboto-Bold.ttf";
    public static String robotoBoldItalicFont = "font/Roboto-BoldItalic.ttf";
    public static String robotoItalicFont = "font/Roboto-Italic.ttf";
    public static String robotoLightFont = "font/Roboto-Ligt.ttf";
    public static String robotoLightItalicFont = "font/Roboto-LigtItalic.ttf";
    public static String robotoMediumFont = "font/Roboto-Medium.ttf";
    public static String robotoMediumItalicFont = "font/Roboto-MediumItalic.ttf";
    public static String robotoRegularFont = "font/Roboto-Regular.ttf";
    public static String robotoThinFont = "font/Roboto-Thin.ttf";
    public static String robotoThinItalicFont = "font/Roboto-ThinItalic.ttf";

    // Languages
    public static String portugueseFile = "portuguese.properties";
    public static String englishFile = "english.properties";
    public static String vietnameseFile = "vietnamese.properties";
    public static String russianFile = "russian.properties";
    public static String turkishFile= "turkish.properties";
    public static String languageEnglish = "English";
    public static String languageVietnamese = "Vietnamese";
    public static String languageRussian = "Russian";
    public static String languagePortuguese = "Portuguese";
    public static String languageTurkish = "Turkish";
}
