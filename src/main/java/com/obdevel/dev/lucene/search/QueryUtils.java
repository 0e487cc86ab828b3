package com.obdevel.dev.lucene.search;

import com.obdevel.dev.util.text.StringUtils;

import java.util.Calendar;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.util.Version;

/**
 * 查询工具类
 * 
 */
public class QueryUtils {

	/**
	 * 将日期字符串转为指定长度的纯数字串（不足位补0）
	 * @param date 日期字符串
	 * @param length 返回的数字串长度
	 * @return
	 */
	public static String getDateNumeric(String date, int length) {
		String dateNumeric = date;
		
		// Pads with zeros before stripping, so "2010-5" becomes "20105000…" and 6 digits give
		// "201050", not "201005". Single-digit months must be zero-padded by the caller.
		dateNumeric += "00000000000000";					// 添加后缀，防止日期位数不够
		dateNumeric = dateNumeric.replaceAll("[^0-9]", "");	// 去掉分隔符号
		
		// length must not exceed the digit count after stripping, or substring throws.
		return dateNumeric.substring(0, length);
	}

	/**
	 * 取日期范围查询组合查询对象
	 * @param fieldName
	 * @param rangeStartDate 起始日期
	 * @param rangeEndDate 截止日期
	 * @return
	 */
	public static Query getDateRangeQuery(String fieldName, String rangeStartDate, String rangeEndDate) {
		if (fieldName == null 
				|| rangeStartDate == null 
				|| rangeEndDate == null 
				|| "".equals(fieldName) 
				|| "".equals(rangeStartDate) 
				|| "".equals(rangeEndDate)) {
			return null;
		}

		// 日期标准化
		String startDate = getDateNumeric(rangeStartDate, 6);
		String endDate = getDateNumeric(rangeEndDate, 6);
		
		int sy = StringUtils.intVal(startDate.substring(0, 4));
		int sm = StringUtils.intVal(startDate.substring(4, 6));
		int ey = StringUtils.intVal(endDate.substring(0, 4));
		int em = StringUtils.intVal(endDate.substring(4, 6));
		
		// 起止日期矫正
		if (sy < 0) sy = 0;
		if (sm < 0) sm = 0;
		// Years are capped at the current year and months at 12; sy and sm are only floored at 0.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		if (ey > year) ey = year;
		if (em > 12) em = 12;
		
		int qcount = 0;
		boolean isOverflow = false;
		
		BooleanQuery allQuery = new BooleanQuery();
		Term term = null;
		Query query = null;
		
		String d = "";
		// Terms are built as yyyyMM, matching a field indexed at month precision. The first year
		// starts at sm and later years start at month 00.
		for (int y = sy; !isOverflow && y <= ey; y++) {
			int ms = (y == sy) ? sm : 0;
			int me = (y == ey) ? em : 12;
			
			for (int m = ms; !isOverflow && m <= me; m++) {
				d = y + ((m < 10) ? ("0" + m) : (m + ""));
				
				term = new Term(fieldName, d);
				query = new TermQuery(term);
				allQuery.add(query, BooleanClause.Occur.SHOULD);
				
				// Stops at BooleanQuery's clause limit (1024 by default), so a wide span never throws
				// TooManyClauses.
				if (++qcount >= BooleanQuery.getMaxClauseCount()) {
					isOverflow = true;
				}
			}
		}
		
		return allQuery;
	}
	
	/**
	 * 创建分词后的查询Query
	 * @param field
	 * @param text
	 * @return
	 */
	public static Query getParseQuery(String field, String text) {
		return getParseQuery(field, text, new StandardAnalyzer(Version.LUCENE_30));
	}

	/**
	 * 创建分词后的查询Query
	 * @param field
	 * @param text
	 * @param analyzer
	 * @return
	 */
	public static Query getParseQuery(String field, String text, Analyzer analyzer) {
		CustomQueryParser parser = new CustomQueryParser(field, analyzer);
		// AND is used here, so every analysed term of text must match in the field.
		parser.setDefaultOperator(QueryParser.AND_OPERATOR); 

		Query query = null;
		try {
			query = parser.parse(text);
		} catch (ParseException e) {
			// Invalid syntax, including wildcard or fuzzy forms, gives null instead of an
			// exception, so callers must check for null.
			query = null;
		}
		
		return query;
	}
	
	/**
	 * 构建精确匹配查询
	 * @param field
	 * @param value
	 * @return
	 */
	public static Query getTermQuery(String field, Object value) {
		Term term = new Term(field, StringUtils.strVal(value));
		Query query = new TermQuery(term);
		return query;
	}
	
	/**
	 * 构建范围匹配查询
	 * @param field
	 * @param startValue
	 * @param endValue
	 * @return
	 */
	public static Query getRangeQuery(String field, Object startValue, Object endValue) {
		String start = StringUtils.strVal(startValue);
		String end = StringUtils.strVal(endValue);
		
		// Both ends are inclusive and compared as strings, so numbers compare in text order: "9"
		// sorts after "10".
		Query query = new TermRangeQuery(field, start, end, true, true);
		
		return query;
	}
	
}
