package com.google.jplurk.validator;

import com.google.jplurk.exception.PlurkException;

/** Checks the text of one API parameter. */
public interface IValidator {

	boolean validate(String value);

	public static class ValidatorUtils {

		/** Validates value with a new instance of clazz. */
		public static boolean validate(Class<? extends IValidator> clazz, String value) throws PlurkException {
			try {
				return clazz.getDeclaredConstructor().newInstance().validate(value);
			} catch (ReflectiveOperationException e) {
				throw new PlurkException(e);
			}
		}
	}
}
