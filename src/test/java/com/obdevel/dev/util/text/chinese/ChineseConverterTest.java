package com.obdevel.dev.util.text.chinese;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChineseConverterTest {

	@Test
	public void sentenceBothWays() throws Exception {
		assertEquals("我們愛讀書，學習漢語。", new SimplifiedChineseConverter().toTraditionalCharacter("我们爱读书，学习汉语。"));
		assertEquals("我们爱读书，学习汉语。", new TraditionalChineseConverter().toSimplifiedCharacter("我們愛讀書，學習漢語。"));
	}

	@Test
	public void unknownCharactersAndEmptyInput() throws Exception {
		assertEquals("abc 你好", new SimplifiedChineseConverter().toTraditionalCharacter("abc 你好"));
		assertEquals("", new TraditionalChineseConverter().toSimplifiedCharacter(""));
		assertEquals("", new SimplifiedChineseConverter().toTraditionalCharacter(null));
	}
}
