package com.google.jplurk.validator;

public class TrueFalseLiteralValidator implements IValidator {

	@Override
	public boolean validate(String value) {
		return "true".equals(value) || "false".equals(value);
	}

}
