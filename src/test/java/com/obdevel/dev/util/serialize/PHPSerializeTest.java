/*
 * Round-trips a map holding strings, nested lists, int, long, double, boolean and null values. It
 * also feeds malformed strings that unserialize must reject by throwing.
 */
package com.obdevel.dev.util.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PHPSerializeTest {

	@Test
	public void mapComesBackEqual() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", "红楼梦");
		map.put("list", Arrays.asList(1, "a", Arrays.asList(2)));
		map.put("count", 7);
		// 5000000000 exceeds the int range, so this checks that a long value survives as a long.
		map.put("total", 5000000000L);
		map.put("price", 12.5);
		map.put("used", true);
		map.put("none", null);
		assertEquals(map, PHPSerialize.unserialize(PHPSerialize.serialize(map)));
	}

	@Test
	public void malformedStringsAreRefused() {
		// In order: a count of 2 with one entry, a declared length of 1 for two characters, a
		// missing closing semicolon, and an unknown type letter.
		for (String s : new String[] { "a:2:{s:1:\"a\";i:1;}", "s:1:\"ab\";", "i:12", "x:1;" }) {
			try {
				PHPSerialize.unserialize(s);
				fail(s);
			} catch (Exception expected) {
			}
		}
	}
}
