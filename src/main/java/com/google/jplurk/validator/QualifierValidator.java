package com.google.jplurk.validator;

import com.google.jplurk.Qualifier;

public class QualifierValidator implements IValidator {

	/** One of the API's qualifier words, or ":" (free style). */
	@Override
	public boolean validate(String value) {
		return Qualifier.fromString(value) != Qualifier.NULL;
	}

}
