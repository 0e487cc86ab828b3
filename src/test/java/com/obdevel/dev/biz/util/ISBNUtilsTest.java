/*
 * Checks ISBNUtils conversions between 10- and 13-digit forms, hyphens removed and check digit
 * recomputed, including an X check digit.
 */
package com.obdevel.dev.biz.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ISBNUtilsTest {

	@Test
	public void convertsBothWays() {
		assertEquals("9780306406157", ISBNUtils.convert10To13("0-306-40615-2"));
		assertEquals("0306406152", ISBNUtils.convert13To10("978-0-306-40615-7"));
		assertEquals("9780306406157", ISBNUtils.get13Isbn("0306406152"));
	}

	@Test
	public void checkDigitX() {
		assertTrue(ISBNUtils.isValidIsbn("0-8044-2957-X"));
		assertEquals("080442957X", ISBNUtils.get10Isbn("9780804429573"));
	}

	/**
	 * Passes only if every assert holds and the last call throws IllegalArgumentException.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void invalidIsbnIsRefused() {
		assertFalse(ISBNUtils.isValidIsbn("0306406153"));
		assertNull(ISBNUtils.get13Isbn("abc"));
		// A 979 ISBN has no 10-digit form.
		assertNull(ISBNUtils.get10Isbn("979-10-90636-07-1"));
		ISBNUtils.convert10To13("0306406153");
	}
}
