package com.google.jplurk.validator;

import java.util.regex.Pattern;

public class TimeOffsetValidator implements IValidator {

	/** yyyy-M-d'T'H:m:s, as DateTime writes it. */
	private static final Pattern OFFSET = Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2}T\\d{1,2}:\\d{1,2}:\\d{1,2}");

	@Override
	public boolean validate(String value) {
		return value != null && OFFSET.matcher(value).matches();
	}

}
