/*
 * Loads a tab-separated dictionary resource into a map shared by the whole class, keyed by each
 * single character of the first column with the full second column as value, then rewrites text
 * one char at a time through that map.
 */
package com.obdevel.dev.util.text.chinese;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simplified Chinese Converter
 */
public class SimplifiedChineseConverter {
	
	public static class Dict {
		public static final String CHINESE_CHAR_DICT_GBK_SIMPLE = "simple_chinese_characters_gbk.dict";
		public static final String CHINESE_CHAR_DICT_GBK = "full_chinese_characters_gbk.dict";
		public static final String CHINESE_CHAR_DICT_1986 = "chinese_characters_1986.dict";
		
	}
	
	/**
	 * Static, so all instances share one table: each constructor adds entries, and a key loaded
	 * again takes the later value.
	 */
	private static final Map<String,String> dictMapTable = new ConcurrentHashMap<String,String>();
	
	public SimplifiedChineseConverter(String filename) throws Exception{
		initDict(filename);
	}
	
	public SimplifiedChineseConverter() throws Exception{
		this.initDict(Dict.CHINESE_CHAR_DICT_GBK_SIMPLE);
	}
	
	public void initDict(String filename) throws Exception{
		
		// A name without a leading slash is resolved relative to this class's package.
		InputStream input = getClass().getResourceAsStream(filename);
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
		String line;
		while((line = reader.readLine()) != null){
			
			if(line == null || "".equals(line)){
				continue;
			}
			String terms[] = line.split("\t");
			if(terms.length < 2){
				continue;
			}
			// every character of the first column maps to the second column
			String value = terms[1];
			// For example, the line "ab\tXY" stores a→"XY" and b→"XY"; any third column is
			// ignored.
			int length = terms[0].length();
			for(int i=0; i<length; i++){
				char key = terms[0].charAt(i);
				dictMapTable.put(key+"", value);
			}
		}
		
		reader.close();
		input.close();
	}
	
	/**
	 * Null or empty input gives ""; unmapped chars, and chars mapped to "", are copied unchanged.
	 */
	public String toTraditionalCharacter(String text){
		if(text == null || "".equals(text)){
			return "";
		}
		StringBuilder buffer = new StringBuilder();
		int length = text.length();
		for(int i=0; i< length; i++){
			String key = text.charAt(i) + "";
			if(dictMapTable.containsKey(key)){
				String value = dictMapTable.get(key);
				buffer.append(value == null || "".equals(value) ? key : value);
			} else {
				buffer.append(key);
			}
		}
		return buffer.toString();
	}
	
}
