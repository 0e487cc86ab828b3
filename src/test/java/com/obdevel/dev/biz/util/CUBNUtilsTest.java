/*
 * Checks CUBNUtils.isValidCubn: seven characters, with a letter inside or a dotted suffix, pass;
 * six digits, five characters or text without digits fail.
 */
package com.obdevel.dev.biz.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CUBNUtilsTest {

	@Test
	public void validItemNumbers() {
		assertTrue(CUBNUtils.isValidCubn("3001123.1907"));
		assertTrue(CUBNUtils.isValidCubn("1234567"));
		assertTrue(CUBNUtils.isValidCubn("2345A67"));
	}

	@Test
	public void invalidItemNumbers() {
		assertFalse(CUBNUtils.isValidCubn("123456"));
		assertFalse(CUBNUtils.isValidCubn("2345A"));
		assertFalse(CUBNUtils.isValidCubn("no digits"));
	}
}
