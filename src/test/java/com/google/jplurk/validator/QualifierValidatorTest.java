/*
 * Runs QualifierValidator through ValidatorUtils: ":", "has" and "says" are accepted and "___" is
 * rejected.
 */
package com.google.jplurk.validator;

import com.google.jplurk.exception.PlurkException;

import junit.framework.TestCase;

public class QualifierValidatorTest extends TestCase {

	private boolean validate(String json) throws PlurkException {
		return IValidator.ValidatorUtils.validate(QualifierValidator.class, json);
	}
	
	public void testValidate() throws PlurkException {
		assertTrue(validate(":"));
		assertFalse(validate("___"));
		assertTrue(validate("has"));
		assertTrue(validate("says"));
	}

}
