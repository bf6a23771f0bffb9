package com.google.jplurk.validator;

import com.google.jplurk.org.apache.commons.lang.math.NumberUtils;

public class PositiveLongValidator implements IValidator {

	@Override
	public boolean validate(String value) {
		// Null or unparsable input falls back to -1, so it fails just like zero.
		return NumberUtils.toLong(value, -1) > 0;
	}

}
