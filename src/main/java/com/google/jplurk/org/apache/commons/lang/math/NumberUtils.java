package com.google.jplurk.org.apache.commons.lang.math;

/** The members of Commons Lang's NumberUtils that jplurk uses. */
public class NumberUtils {

	/** The int value of str, or defaultValue when str is null or not a number. */
	public static int toInt(String str, int defaultValue) {
		if (str == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The long value of str, or defaultValue when str is null or not a number. */
	public static long toLong(String str, long defaultValue) {
		if (str == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(str);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
