/*
 * Converts Java values to and from a PHP-style serialize text with one typed token per value.
 * serialize walks the value recursively, writing arrays, Lists and Maps as a: blocks of
 * alternating key and value tokens; unserialize turns the text into UTF-8 bytes and parses forward
 * with the cursor in Data, each fetch method consuming its token and moving pos. String lengths
 * are UTF-8 byte counts on both sides, so both ends must use that charset. A decoded block becomes
 * a List when its first key is an integer token and a HashMap when it is a string token.
 */
package com.obdevel.dev.util.serialize;

import com.obdevel.dev.util.lang.ByteUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 序列化传输格式， 兼容(php/java)
 * 
 * 支持 (String, Character, Long, Integer, Short, Byte, BigInteger,BigDecimal, Double, Float, Boolean, Map, List, Array, Date) 
 * N;
 * s:长度:"字符串";
 * i:整数;
 * d:浮点数;
 * b:0/1;
 * a:长度:{i:0;list<Object>;...};
 * a:长度:{s:键名长度:"key";map<String,Object>; s:键名长度:"key";map<String,Object>};
 * 日期转换yyyy-MM-dd HH:mm:ss
 */
public class PHPSerialize {		 
	/**
	 * Prevent instantiation
	 */
	private PHPSerialize() {
	    super();
	}
		 
	/**
	 * 字符串特殊字符处理
	 * @param s
	 * @param status
	 * @return
	 */
	public static String straighten(String s, boolean status){
		// With status true each CR and LF becomes a backslash followed by r or n, so a newline in
		// "a\nb" turns into the two characters backslash and n; with false those escapes turn back
		// into CR and LF.
		if(status){
			s = s.replaceAll("\\r", "\\\\r").replaceAll("\\n", "\\\\n");
		}else{
			s = s.replaceAll("\\\\r", "\r").replaceAll("\\\\n", "\n");
		}
		return s;
	}
	
	public static void main(String[] args) throws Exception{
		System.out.println(new Date(1271336450L));
	}
	
	/**
	 * Dispatches on the runtime type in a fixed order; a Character is written like a one-character
	 * String, and a Number outside the listed classes, or any other unlisted type, throws.
	 */
	public static String serialize(Object var) throws Exception{	
		String serialStr = "";		
		
		if (var == null) {
			return "N;";
		}
		
		if (String.class.isInstance(var) || Character.class.isInstance(var)) { //String Character			
			// The length is the UTF-8 byte count, not the char count, because fetchString reads
			// exactly that many bytes; "中" gives s:3:"中";.
			int length = var.toString().getBytes("UTF-8").length;
			serialStr = "s:" + length + ":\"" + var + "\";";
		} else if (Number.class.isInstance(var)) {
			if(Long.class.isInstance(var) || Integer.class.isInstance(var) || Short.class.isInstance(var) || Byte.class.isInstance(var)){ //Long Integer Short Byte
				serialStr = "i:" + var.toString() + ";";
			}else if(BigDecimal.class.isInstance(var) || BigInteger.class.isInstance(var) || Double.class.isInstance(var) || Float.class.isInstance(var)){ //Double Float			
				// BigDecimal and BigInteger share the d: tag, so unserialize returns them as
				// Double and may lose precision.
				serialStr = "d:" + var.toString() + ";";
			}else{
				throw new Exception("Does not support data types.");
			}
		} else if (Boolean.class.isInstance(var)) { //Boolean			
			serialStr = "b:" + ((((Boolean)var).booleanValue())?"1":"0") + ";";
		} else if (var.getClass().isArray()) {
			serialStr = arraySerialize(var);
		} else if (List.class.isInstance(var)) {			
			serialStr = arraySerialize(((List<?>)var).toArray());				
		} else if (Map.class.isInstance(var)) {			
			serialStr = mapSerialize(var);				
		} else if (Date.class.isInstance(var)) {
			// A Date becomes a plain string token and comes back from unserialize as a String, not
			// a Date.
			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(var);
			serialStr = "s:" + date.length() + ":\"" + date + "\";";
		} else {
			throw new Exception("Does not support data types.");
		}
		
		return serialStr;
	}
	
	
	/**
	 * Parses one value starting at byte 0. Trailing bytes after that value are ignored. Integers
	 * are returned as Integer, or as Long beyond the int range, and floats as Double.
	 */
	public static Object unserialize(String serialStr) throws Exception {
		// Data is an inner class, so an enclosing PHPSerialize instance is needed to create it;
		// the private constructor is reachable here.
		PHPSerialize p = new PHPSerialize();
		Data data = p.new Data();
		data.pos = 0;
		// Parsing bytes rather than chars lets declared string lengths be matched as byte counts,
		// as serialize writes them.
		data.tokens = serialStr.getBytes("UTF-8");
		return getFieldValue(data);
	}
	
	/**
	 * 数组序列化
	 * @param array
	 * @return
	 * @throws Exception
	 */
	private static String arraySerialize(Object array) throws Exception{
		// Primitive arrays can't be cast to Object[], so each of the eight kinds is boxed element
		// by element; any other array is cast directly as an array of references.
		Object[] elements = null;		
		
		if(array.getClass().isAssignableFrom(byte[].class)){
			byte[] items = (byte[])array;
			elements = new Object[items.length];
			for(int i=0; i<items.length; i++){
				elements[i] = items[i];
			}
		}else if(array.getClass().isAssignableFrom(short[].class)){
			short[] items = (short[])array;
			elements = new Object[items.length];
			for(int i=0; i<items.length; i++){
				elements[i] = items[i];
			}
		}else if(array.getClass().isAssignableFrom(int[].class)){
			int[] items = (int[])array;
			elements = new Object[items.length];
			for(int i=0; i<items.length; i++){
				elements[i] = items[i];
			}
		}else if(array.getClass().isAssignableFrom(long[].class)){
			long[] items = (long[])array;
			elements = new Object[items.length];
			for(int i=0; i<items.length; i++){
				elements[i] = items[i];
			}
		}else if(array.getClass().isAssignableFrom(float[].class)){
			float[] items = (float[])array;
			elements = new Object[items.length];
			for(int i=0; i<items.length; i++){
				elements[i] = items[i];
			}
		}else if(array.getClass().isAssignableFrom(double[].class)){
			double[] items = (double[])array;
			elements = new Object[items.length];
			for(int i=0; i<items.length; i++){
				elements[i] = items[i];
			}
		}else if(array.getClass().isAssignableFrom(char[].class)){
			char[] items = (char[])array;
			elements = new Object[items.length];
			for(int i=0; i<items.length; i++){
				elements[i] = items[i];
			}
		}else if(array.getClass().isAssignableFrom(boolean[].class)){
			boolean[] items = (boolean[])array;
			elements = new Object[items.length];
			for(int i=0; i<items.length; i++){
				elements[i] = items[i];
			}
		}else{
			elements =(Object[])array;
		}
		
		
		StringBuffer buffer = new StringBuffer();
		if(elements !=null){				
			//数组长度和数据
			buffer.append("a:" + elements.length + ":{");
				// Keys are the indices written as integer tokens, so int[]{7,8} becomes
				// a:2:{i:0;i:7;i:1;i:8;}.
				for(int i=0; i<elements.length; i++){
					buffer.append(serialize(i)); //键名
					buffer.append(serialize(elements[i])); //值
				}
			buffer.append("}");
		}
		
		return buffer.toString(); 
	}
	
	/**
	 * 映射序列化
	 * @param map
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private static String mapSerialize(Object map)  throws Exception{
		Map<Object,Object> elements = (Map<Object,Object>)map;		
		Iterator<Object> keys = elements.keySet().iterator();
		
		StringBuffer buffer = new StringBuffer();
		//数组长度和数据
		buffer.append("a:" + elements.size() + ":{");		
			// Keys go through serialize like values, in the map's iteration order; a map of "k" to
			// true becomes a:1:{s:1:"k";b:1;}.
			while(keys.hasNext()){
				Object key = keys.next();
				Object value = elements.get(key);
				buffer.append(serialize(key)); //键名
				buffer.append(serialize(value)); //值
			}			
		buffer.append("}");
		
		return buffer.toString();
	}
	
	
	
	/**
	 * 获取字段值
	 * @param data
	 * @return
	 * @throws Exception
	 */
	private static Object getFieldValue(Data data) throws Exception{
		// getDataType always consumes two bytes, which for a null is the whole N; token; the other
		// branches go on to read the length or value after the tag.
		byte[] type = getDataType(data);
		
		if (typeOfNull(type)) { // NULL
			return null;
		}
		
		if (typeOfBoolean(type)) { // Boolean
			return fetchBoolean(data);
		}
		
		if (typeOfInteger(type)) { // Integer
			return fetchInteger(data);
		}
		
		if (typeOfFloat(type)) { // Float
			return fetchFloat(data);
		}
		
		if (typeOfString(type)) { // String
			int size = getDataSize(data);
			return fetchString(size,data);
		}
		
		if (typeOfArray(type)) { // Array
			int size = getDataSize(data);
			return fetchArray(size,data);			
		}
		
		// A non-empty unknown tag throws with the tag and the whole input in the message; an empty
		// tag yields null.
		if(type.length>0){
			throw new Exception("Unknown data type parsing error. Type:" + new String(type) + "; Serialized string:" +new String(data.tokens)); // 未知类型和解析错误
		}
		
		return null;
	}
	
	/**
	 * 数据元素
	 *
	 */
	private class Data {
		/**
		 * Cursor into tokens shared by every fetch method; each one advances it past what it
		 * consumed, so parsing is a single forward pass.
		 */
		public int pos=0;
		public byte[] tokens = new byte[0];
	}
	
	
	private static Object fetchArray(int size,Data data) throws Exception {
		// Every entry needs several bytes, so a length above half the remaining bytes cannot fit;
		// the check also caps the Vector capacity of size*2 at the remaining byte count and keeps
		// size*2 from overflowing.
		if (size < 0 || size > (data.tokens.length - data.pos) / 2) {
			throw new Exception("Parse exceptions, invalid array length.");
		}
		if (!startsArray(data)) {
			throw new Exception("Parse exceptions, the array does not start symbol.");
		}
		
		// arrayIsList peeks at the first key's tag without moving pos, so it must run after
		// startsArray has stepped past the left bracket; a size of 0 leaves isList false, so
		// a:0:{} decodes to an empty HashMap.
		boolean isList = false;
		if (size > 0) {			
			isList = arrayIsList(data);	
		}
		
		Vector<Object> vector = new Vector<Object>(size*2); 
		if(size > 0){
			int loop = size*2;
			for(int i=0; i<loop; i++){
				vector.add(getFieldValue(data));
			}
		}
		
		// The right bracket must come straight after the 2*size tokens, so a block holding more
		// entries than its declared length fails here.
		if(!endsArray(data)){
			throw new Exception("Parse exceptions, the array is not closed symbols.");
		}
		
		Object array = null;
		if (isList) {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < size; i++) {
				// In list mode each key is dropped unchecked, so the list keeps token order
				// whatever the index values are.
				vector.remove(0); // 丢弃列表下标
				Object value = vector.remove(0);
				list.add(value);
			}
			array = list;
		} else {
			Map<String,Object> map = new HashMap<String,Object>();
			for (int i = 0; i < size; i++) {
				// In map mode every key must have decoded to a String; an integer key after a
				// string first key raises ClassCastException.
				String key = (String) vector.remove(0);
				Object value = vector.remove(0);
				map.put(key, value);
			}
			array = map;
		}		
		if(vector.size()>0){
			throw new Exception("Parse exceptions, too many elements in the array.");
		}	
		
		vector = null;
		
		return array;
	}
	
	/**
	 * Only an i: or s: tag is accepted as the first key; anything else throws.
	 */
	private static boolean arrayIsList(Data data) throws Exception {		
		byte[] type = ByteUtils.subBytes(data.tokens, data.pos, 2);
		if(typeOfInteger(type)){
			return true;
		}else if(typeOfString(type)){
			return false;
		}else{
			throw new Exception("Unknown array type.");
		}
	}
	
	private static boolean startsArray(Data data) {		
		byte[] start = ByteUtils.subBytes(data.tokens, data.pos, 1);
		byte[] leftBracket = new byte[]{123};		
		if(start!=null && ByteUtils.bytesEquals(start, leftBracket)){
			data.pos = data.pos + 1;
			return true;
		}
		return false;
	}
	
	/**
	 * 是否终结 array
	 * @param data
	 * @return
	 */
	private static boolean endsArray(Data data){
		byte[] end = ByteUtils.subBytes(data.tokens, data.pos, 1);
		byte[] rightBracket = new byte[]{125};		
		if(end!=null && ByteUtils.bytesEquals(end, rightBracket)){
			data.pos = data.pos + 1;
			return true;
		}
		return false;
	}
	
	
	/**
	 * 获取浮点数据
	 * @param data
	 * @return
	 * @throws Exception
	 */
	private static double fetchFloat(Data data) throws Exception{		
		byte[] semiColon = new byte[]{59}; // ;
		// Takes the bytes from pos through the next ; and checks that the last one is that ;;
		// after d: the text 1.5; parses as 1.5 and pos moves past the ;.
		int pos = ByteUtils.indexOfBytes(data.tokens, semiColon, data.pos);
		byte[] bytes = ByteUtils.subBytes(data.tokens, data.pos, pos - data.pos + 1);
		if(bytes == null || bytes[bytes.length - 1] != 59){
			throw new Exception("Float data parsing error.");
		}
		
		double number = 0;
		try {
			number = Double.parseDouble(new String(ByteUtils.subBytes(bytes, 0, bytes.length-1)));
		} catch (Exception e) {
			throw e;
		}
		data.pos = pos + 1;
		
		return number;
	}
	
	/**
	 * 获取整数
	 * @param data
	 * @return
	 * @throws Exception
	 */
	private static Object fetchInteger(Data data) throws Exception{		
		byte[] semiColon = new byte[]{59}; // ;
		int pos = ByteUtils.indexOfBytes(data.tokens, semiColon, data.pos);
		byte[] bytes = ByteUtils.subBytes(data.tokens, data.pos, pos - data.pos + 1);
		if(bytes == null || bytes[bytes.length - 1] != 59){
			throw new Exception("Integer data parsing error.");
		}
		
		long number = 0;
		try {
			// Parsed as long, so a serialized Long reads back; values in the int range stay Integer.
			number = Long.parseLong(new String(ByteUtils.subBytes(bytes, 0, bytes.length-1))); 
		} catch (Exception e) {
			throw e;
		}
		data.pos = pos + 1;
		
		// The int cast round-trips only within int range: i:42; gives Integer 42, i:5000000000;
		// gives Long, and a value beyond long range makes parseLong throw.
		return number == (int) number ? (Object) Integer.valueOf((int) number) : (Object) Long.valueOf(number);
	}
	
	/**
	 * 获取布尔数据
	 * @param data
	 * @return
	 * @throws Exception
	 */
	private static boolean fetchBoolean(Data data) throws Exception{		
		byte[] bytes =  ByteUtils.subBytes(data.tokens, data.pos, 2);		
		// Needs exactly a flag byte and the ; terminator; the result is true only for flag 49, and
		// pos moves by 2.
		if(bytes == null || bytes.length!=2 || bytes[1] != 59 || (bytes[0]!=48 && bytes[0]!=49)){
			throw new Exception("Boolean data parsing error.");
		}		
		data.pos = data.pos + 2;		
		return (bytes[0]==49);
	}
	
	/**
	 * 获取字符串
	 * @param length
	 * @param data
	 * @return
	 * @throws Exception
	 */
	private static String fetchString(int length,Data data) throws Exception{		
		// Bounds the declared byte length by what remains, then reads length+3 bytes: the opening
		// quote, the content, the closing quote and the ;.
		if(length < 0 || length > data.tokens.length - data.pos){
			throw new Exception("String data parsing error.");
		}
		byte[] content = ByteUtils.subBytes(data.tokens, data.pos, length+3);		
		// The end is found from the byte count, not by scanning, so the content may itself contain
		// quotes; s:2:"ab"; consumes 5 bytes after the size.
		if(content[0] != 34 || content[content.length-2] != 34 || content[content.length-1] != 59){
			throw new Exception("String data parsing error.");
		}
	
		data.pos = data.pos + length + 3;
		return new String(ByteUtils.subBytes(content, 1, length),"UTF-8");
	}
	
	private static boolean typeOfFloat(byte[] type) {
		byte[] floatType = new byte[]{100, 58}; // d:
		if(type!=null){
			return (ByteUtils.bytesEquals(type, floatType));
		}
		return false;
	}
	
	private static boolean typeOfInteger(byte[] type) {
		byte[] integerType = new byte[]{105, 58}; // i:
		if(type!=null){
			return (ByteUtils.bytesEquals(type, integerType));
		}
		return false;
	}
	
	private static boolean typeOfBoolean(byte[] type) {
		byte[] booleanType = new byte[]{98, 58}; // b:
		if(type!=null){
			return (ByteUtils.bytesEquals(type, booleanType));
		}
		return false;
	}
	
	private static boolean typeOfString(byte[] type) {
		byte[] stringType = new byte[]{115, 58}; // s:
		if(type!=null){
			return (ByteUtils.bytesEquals(type, stringType));
		}
		return false;
	}
	
	private static boolean typeOfArray(byte[] type) {
		byte[] arrayType = new byte[]{97, 58}; // a:
		if(type!=null){
			return (ByteUtils.bytesEquals(type, arrayType));
		}
		return false;
	}
	
	private static boolean typeOfNull(byte[] type) {
		// Unlike the other tags this pair is the whole null token, so nothing follows it.
		byte[] nullType = new byte[]{78, 59}; // N;
		if(type!=null){
			return (ByteUtils.bytesEquals(type, nullType));
		}
		return false;
	}	
	
	/**
	 * 获取数据长度
	 * @param data
	 * @return
	 * @throws Exception
	 */
	private static int getDataSize(Data data) throws Exception{		
		byte[] colon = new byte[]{58}; // :
		// Reads the digits up to the next : and moves pos past it; in s:3:"abc"; the cursor starts
		// on the 3 and ends on the opening quote.
		int pos = ByteUtils.indexOfBytes(data.tokens, colon, data.pos);
		byte[] bytes = ByteUtils.subBytes(data.tokens, data.pos, pos - data.pos + 1);
		if(bytes == null || bytes[bytes.length - 1] != 58){
			throw new Exception("Can not get data length.");
		}
		
		int size = 0;
		try {
			size = Integer.parseInt(new String(ByteUtils.subBytes(bytes, 0, bytes.length-1))); 
		} catch (Exception e) {
			throw e;
		}
		data.pos = pos + 1;
		
		return size;
	}
	
	/**
	 * 获取数据类型
	 * @param data
	 * @return
	 */
	private static byte[] getDataType(Data data){
		// Advances pos by 2 even when the tag is unrecognized; the caller then throws or returns
		// null.
		byte[] type = ByteUtils.subBytes(data.tokens, data.pos, 2);
		data.pos = data.pos + 2;
		return type;
	}
}
