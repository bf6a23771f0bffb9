package com.google.jplurk;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A time offset as the API reads it: yyyy-M-d'T'H:m:s in GMT. The offset made from 0 ms means
 * "no offset", i.e. the newest page.
 */
public class DateTime {

	public static final DateFormat BIRTHDAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	private final Calendar calendar;

	private DateTime(Calendar calendar) {
		this.calendar = calendar;
	}

	public static DateTime create(long timeInMillis) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(timeInMillis);
		return new DateTime(c);
	}

	/** Uses the calendar's own fields, so it should be a GMT calendar. */
	public static DateTime create(Calendar calendar) {
		return new DateTime(calendar);
	}

	public long getTimeInMillis() {
		return calendar.getTimeInMillis();
	}

	public String toTimeOffset() {
		return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-"
				+ calendar.get(Calendar.DAY_OF_MONTH) + "T" + calendar.get(Calendar.HOUR_OF_DAY) + ":"
				+ calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND);
	}
}
