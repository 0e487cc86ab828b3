/*
 * Checks CategoryHelper on category ids. The tests cover full names joined with an arrow or a
 * given separator, the parent path from the nearest parent up to the top, top-level lookups and
 * sub-category lists. An unknown id must give empty strings and an empty list.
 */
package com.obdevel.dev.biz.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class CategoryHelperTest {

	@Test
	public void fullNameAndParentPath() {
		assertEquals("文学 → 小说", CategoryHelper.getCategoryFullName("9014000000000000"));
		assertEquals("历史/中国史/古代史", CategoryHelper.getCategoryFullName("10004011000000000", "/"));
		assertEquals(Arrays.asList("10004000000000000", "10000000000000000"), CategoryHelper.getAllParentCatIdPath("10004011000000000"));
	}

	@Test
	public void topCategories() {
		assertEquals("10000000000000000", CategoryHelper.getTopCatId("10004011000000000"));
		assertEquals("10000000000000000", CategoryHelper.getTopCatIdBoundary("9000000000000000"));
		// This id gives null here, although getTopCatId would still be expected to find its top.
		assertNull(CategoryHelper.getTopCatIdBoundary("9014000000000000"));
		// Compared as sets, so only membership is fixed; the list holds second- and third-level
		// ids under this top id.
		assertEquals(new HashSet<String>(Arrays.asList("10004000000000000", "10004011000000000", "10004012000000000", "10005000000000000")),
				new HashSet<String>(CategoryHelper.getSubCatList("10000000000000000")));
	}

	@Test
	public void unknownId() {
		assertEquals("", CategoryHelper.getCategoryName("123"));
		assertEquals("", CategoryHelper.getCategoryFullName("123"));
		assertEquals(Collections.emptyList(), CategoryHelper.getSubCatList("123"));
	}
}
