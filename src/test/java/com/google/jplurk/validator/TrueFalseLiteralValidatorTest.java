/*
 * Runs TrueFalseLiteralValidator through ValidatorUtils: only lowercase "true" and "false" pass,
 * while digits, mixed case and misspellings fail.
 */
package com.google.jplurk.validator;

import com.google.jplurk.exception.PlurkException;

import junit.framework.TestCase;

public class TrueFalseLiteralValidatorTest extends TestCase {

	private boolean validate(String email) throws PlurkException {
		return IValidator.ValidatorUtils.validate(TrueFalseLiteralValidator.class, email);
	}
	
	public void testValidate() throws PlurkException {
		assertFalse(validate("1"));
		assertFalse(validate("0"));
		assertFalse(validate("tRue"));
		assertFalse(validate("tue"));
		assertFalse(validate("False"));
		
		assertTrue(validate("true"));
		assertTrue(validate("false"));
	}

}
