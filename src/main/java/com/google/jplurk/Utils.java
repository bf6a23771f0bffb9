package com.google.jplurk;

public class Utils {

	/** Plurk ids in a permalink are written in base 36 (digits, then a-z). */
	public static String base36(long value) {
		return Long.toString(value, 36);
	}
}
