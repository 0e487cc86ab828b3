/*
 * Converts between simplified and traditional characters in both directions. Characters absent
 * from the dictionaries are left unchanged, and empty or null input becomes "". One test reruns
 * main in a child JVM whose default charset is ISO-8859-1, so a dictionary decoded with the
 * platform default would fail there.
 */
package com.obdevel.dev.util.text.chinese;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChineseConverterTest {

	/** Exits 0 when both dictionaries read right, for the run under another default charset. */
	public static void main(String[] args) throws Exception {
		boolean right = "愛".equals(new SimplifiedChineseConverter().toTraditionalCharacter("爱"))
				&& "爱".equals(new TraditionalChineseConverter().toSimplifiedCharacter("愛"));
		System.exit(right ? 0 : 1);
	}

	@Test
	public void dictionaryReadsTheSameUnderAnotherDefaultCharset() throws Exception {
		// inheritIO sends the child's output to this console; the exit status is 0 only if both
		// single-character lookups match.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1", "-cp",
				System.getProperty("java.class.path"), ChineseConverterTest.class.getName()).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	@Test
	public void sentenceBothWays() throws Exception {
		assertEquals("我們愛讀書，學習漢語。", new SimplifiedChineseConverter().toTraditionalCharacter("我们爱读书，学习汉语。"));
		assertEquals("我们爱读书，学习汉语。", new TraditionalChineseConverter().toSimplifiedCharacter("我們愛讀書，學習漢語。"));
	}

	@Test
	public void unknownCharactersAndEmptyInput() throws Exception {
		assertEquals("abc 你好", new SimplifiedChineseConverter().toTraditionalCharacter("abc 你好"));
		assertEquals("", new TraditionalChineseConverter().toSimplifiedCharacter(""));
		// null input returns "" rather than throwing.
		assertEquals("", new SimplifiedChineseConverter().toTraditionalCharacter(null));
	}
}
