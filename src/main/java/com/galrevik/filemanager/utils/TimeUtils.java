/*
 * Provides one shared formatter that caches the system date and time formats. It rebuilds them
 * only when the locale or the 12/24-hour setting differs from the previous call. The static
 * helpers build a new format on every call. All of them read the locale from the context's
 * configuration and fall back to the JVM default.
 */
package com.galrevik.filemanager.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats times for display. The shared instance formats dates the way the device is set up
 * (date order and 12/24-hour clock); the static helpers take an explicit pattern or format
 * durations.
 */
public class TimeUtils {
	private static TimeUtils sInstance;

	private final Context mContext;
	/** formats built for mLocale and mIs24Hour; rebuilt when either changes */
	private DateFormat mDateFormat;
	private DateFormat mTimeFormat;
	private Locale mLocale;
	private boolean mIs24Hour;

	private TimeUtils(Context context) {
		mContext = context;
	}

	/**
	 * The shared instance. It keeps the application context only.
	 */
	public static synchronized TimeUtils getInstance(Context context) {
		if (sInstance == null) {
			Context app = context.getApplicationContext();
			// The singleton keeps only the first context it is given, preferring its application
			// context. Later calls ignore their context argument.
			sInstance = new TimeUtils(app != null ? app : context);
		}
		return sInstance;
	}

	/**
	 * Date and time in the device's short format, for example "3/14/2024 5:07 PM" or
	 * "14/03/2024 17:07". A language switch or a change of the 12/24-hour setting takes effect
	 * on the next call.
	 */
	public synchronized String convertMillisToDate(long millis) {
		Locale locale = getLocale(mContext);
		boolean is24Hour = android.text.format.DateFormat.is24HourFormat(mContext);
		// The first call builds the formats because mDateFormat is null. Later calls rebuild them
		// only when the language or the clock setting has changed.
		if (mDateFormat == null || !locale.equals(mLocale) || is24Hour != mIs24Hour) {
			mLocale = locale;
			mIs24Hour = is24Hour;
			mDateFormat = android.text.format.DateFormat.getDateFormat(mContext);
			mTimeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
		}
		Date date = new Date(millis);
		// The date and the time are joined by one space, so "3/14/2024" and "5:07 PM" give
		// "3/14/2024 5:07 PM".
		return mDateFormat.format(date) + " " + mTimeFormat.format(date);
	}

	/**
	 * Formats millis with a SimpleDateFormat pattern such as "MM/dd/yyyy HH:mm:ss a", in the
	 * context's current language.
	 */
	public static String convertMillisToDate(Context context, long millis, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, getLocale(context));
		return format.format(new Date(millis));
	}

	/**
	 * A duration in milliseconds as "m:ss" (under an hour, e.g. "3:07") or "h:mm:ss" (e.g.
	 * "1:02:09"). Negative values show as "0:00".
	 */
	public static String getHms(Context context, long millis) {
		// For example, 3,729,500 ms gives 3729 s, which is 1 h, 62 % 60 = 2 min and 3729 % 60 = 9
		// s, shown as "1:02:09". The milliseconds are dropped.
		long totalSeconds = Math.max(0, millis) / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds / 60) % 60;
		long seconds = totalSeconds % 60;
		Locale locale = getLocale(context);
		if (hours > 0) {
			// The locale is passed so the digits follow the context's language.
			return String.format(locale, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(locale, "%d:%02d", minutes, seconds);
	}

	private static Locale getLocale(Context context) {
		Locale locale = null;
		if (context != null) {
			Configuration config = context.getResources().getConfiguration();
			locale = config.locale;
		}
		return locale != null ? locale : Locale.getDefault();
	}
}
