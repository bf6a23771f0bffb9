/*
 * Static display helpers: relative-time text built from the plurk_time unit names and the
 * plurk_times_ago suffix, age and birthday text from a date string, the locale's country code and
 * the screen density.
 */
package com.mx.garralia.app.plurk;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.google.jplurk.DateTime;

import java.util.Calendar;
import java.util.Date;

public class Utils {
	/**
	 * Seconds in a 365-day year, a 30-day month, a day, an hour, a minute and a second, indexed in
	 * the same order as the unit names.
	 */
	private static final long[] sTime = { 365 * 24 * 3600, 30 * 24 * 3600,
			24 * 3600, 3600, 60, 1 };
	private static String[] sDate;

	public static String getPassedByField(Context c, Date now, Date at) {
		String[] dw = c.getResources().getStringArray(R.array.plurk_time);
		int[] now_array = new int[6];
		now_array[0] = now.getYear();
		now_array[1] = now.getMonth();
		now_array[2] = now.getDate();
		now_array[3] = now.getHours();
		now_array[4] = now.getMinutes();
		now_array[5] = now.getSeconds();
		int[] at_array = new int[6];
		at_array[0] = at.getYear();
		at_array[1] = at.getMonth();
		at_array[2] = at.getDate();
		at_array[3] = at.getHours();
		at_array[4] = at.getMinutes();
		at_array[5] = at.getSeconds();

		int i = 0;
		int passed = 0;
		// Stops at the first calendar field, from year down to second, that differs. Example:
		// 10:05 against 9:59 on the same day stops at hours with passed 1, even though only 6
		// minutes passed.
		for (i = 0; i < now_array.length; i++) {
			passed = now_array[i] - at_array[i];
			if (passed > 0 || passed < 0) {
				break;
			}
		}
		if (i >= dw.length) {
			i = dw.length - 1;
		}
		// If at is later in that field, the result is 0 in the last unit.
		if (passed < 0) {
			passed = 0;
			i = dw.length - 1;
		}
		return (passed + dw[i] + c.getString(R.string.plurk_times_ago));
	}

	/**
	 * Divides the elapsed seconds by the largest unit that yields at least 1, so 7200 seconds
	 * gives 2 in unit index 3. Under one second, or when at is after now, the loop runs out and
	 * the result is 0 in the last unit.
	 */
	public static String getPassed(Context c, Date now, Date at) {
		if (sDate == null) {
			// Loaded once from the first caller's resources and reused by every later call.
			sDate = c.getResources().getStringArray(R.array.plurk_time);
		}
		int[] now_array = new int[6];
		now_array[0] = now.getYear();
		now_array[1] = now.getMonth();
		now_array[2] = now.getDay();
		now_array[3] = now.getHours();
		now_array[4] = now.getMinutes();
		now_array[5] = now.getSeconds();
		long passed = 0;
		long result = 0;
		int i = 0;
		long interval = (now.getTime() - at.getTime()) / 1000;
		for (i = 0; i < now_array.length; i++) {
			result = interval / sTime[i];
			if (result > 0) {
				passed = result;
				break;
			}
		}
		if (i == now_array.length) {
			i = now_array.length - 1;
		}
		return new StringBuilder().append(passed).append(sDate[i]).append(c.getString(R.string.plurk_times_ago)).toString();
	}

	public static String[] getAgeAndBirthday(String birthStr) {
		Date birth = new Date(birthStr);
		Date now = new Date();
		// Subtracts calendar years only, without comparing month and day; a negative result,
		// meaning a birth year in the future, yields null.
		int years = now.getYear() - birth.getYear();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Date.parse(birthStr));
		String[] ret = new String[2];
		if (years > -1)
			ret[0] = "" + years;
		else
			ret[0] = null;
		ret[1] = DateTime.BIRTHDAY_FORMAT.format(birth);
		return ret;
	}

	public static String getCountryCode(Context context) {
		Resources res = context.getResources();
		android.content.res.Configuration conf = res.getConfiguration();
		return conf.locale.getCountry();
	}

	public static float getDentisy(Context cx) {
		DisplayMetrics dm = cx.getApplicationContext().getResources()
				.getDisplayMetrics();

		return dm.density;
	}
}
