/*
 * Validates ISBN-10 and ISBN-13 strings and converts between them. Every public method first runs
 * doFilter, which keeps only digits and X and cuts out a 10- or 13-character candidate, then
 * checks it with the matching check-digit routine. Conversion keeps the nine core digits and
 * recomputes the check digit; only 978-prefixed ISBN-13 values map back to ISBN-10. The convert
 * methods throw IllegalArgumentException on bad input, while get10Isbn and get13Isbn return null.
 */
package com.obdevel.dev.biz.util;

/**
 * ISBN转换工具类
 */
public class ISBNUtils {

	private ISBNUtils() {
	}

	/**
	 * 根据 ISBN-10 计算 ISBN-13
	 * 
	 * @param isbn
	 *            ISBN-10
	 * @return ISBN-13
	 */
	public static String convert10To13(String isbn) throws IllegalArgumentException {
	    isbn = doFilter(isbn);

	    if(isbn==null || !isValidIsbn10(isbn)) {
            throw new IllegalArgumentException ("错误的10位isbn格式");
        }
		// 拼前缀; 前缀肯定为"978", 不会改变.
		isbn = "978" + isbn.substring(0, 9);

		// 拼后缀
		return isbn + get13CheckCode(isbn);
	}

	/**
	 * 根据 ISBN-13 计算 ISBN-10; 只有"978"前缀的ISBN-13有对应的ISBN-10
	 * 
	 * @param isbn
	 *            ISBN-13
	 * @return ISBN-10
	 */
	public static String convert13To10(String isbn) throws IllegalArgumentException {
	    isbn = doFilter(isbn);
	    
	    if(isbn==null || !isValidIsbn13(isbn) || !isbn.startsWith("978")) {
            throw new IllegalArgumentException ("错误的13位isbn格式");
        }
		// 去前缀
		isbn = isbn.substring(3, 12);

		// 拼后缀
		return isbn + get10CheckCode(isbn);
	}
	
	
	/**
     * 过滤出isbn的值
     * @param isbn  ISBN-10, ISBN-13
     * @return ISBN-10串或者ISBN-13串或者为空
     */
    private static String doFilter(String isbn) {
        isbn = isbn.replaceAll("[^\\dxX]", "").toUpperCase();
        final String checkCode = "X";
        
        int length = isbn.length();
        
        // A string starting with 977 to 980 is only ever taken as ISBN-13; with an X or fewer than
        // 13 digits it yields null, even if it would pass as an ISBN-10.
        if (isbn.startsWith("977") || isbn.startsWith("978") || isbn.startsWith("979") || isbn.startsWith("980")) {
            if (!isbn.contains(checkCode) && length >= 13) { //如果包含X则，则为ISBN-10
                return isbn.replace("X", "").substring(0, 13);
            }
        } else if ((!isbn.contains(checkCode)) || (isbn.contains(checkCode) && 9 == isbn.indexOf(checkCode))) {
            if (length >= 10) {
                return isbn.substring(0, 10);
            }
        }

        return null;
    }

	/**
	 * 获取ISBN-10 的校验码
	 * 
	 * @return 校验码
	 */
	private static String get10CheckCode(String isbn) {
		int sum = 0, checkValue = 0;
		String checkCode = "";
		for (int i = 0; i < isbn.length(); i++) {
			// Weights run from 10 down to 2; e.g. "750802710" sums to 212, and 212 % 11 = 3, so
			// (11 - 3) % 11 gives 8.
			sum += Character.getNumericValue(isbn.charAt(i)) * (10 - i);
		}
		// 余数为0时校验码为0
		checkValue = (11 - (sum % 11)) % 11;
		checkCode = (10 == checkValue) ? "X" : Integer.toString(checkValue);
		return checkCode;
	}

	/**
	 * 获取ISBN-13 的校验码
	 * 
	 * @return 校验码
	 */
	private static String get13CheckCode(String isbn) {
		int i = 0, group1 = 0, group2 = 0;
		int checkCode = 0;
		// Digits at odd indexes get weight 3 and digits at even indexes weight 1; for
		// "978750802710" this gives 33 + 3 * 21 = 96, so the check digit is 4.
		for (i = 1; i < isbn.length(); i = i + 2) {
			group1 += Character.getNumericValue(isbn.charAt(i));
		}
		for (i = 0; i < isbn.length(); i = i + 2) {
			group2 += Character.getNumericValue(isbn.charAt(i));
		}
		checkCode = (10 - ((group2 + group1 * 3) % 10)) % 10;
		return String.valueOf(checkCode);
	}

	/**
	 * 验证isbn-10
	 * 
	 * @param isbn
	 *            - 标准的 ISBN-10
	 */
	private static boolean isValidIsbn10(String isbn) {
		if (10 != isbn.length())
			return false;

		String checkCode = String.valueOf(isbn.charAt(9));
		isbn = isbn.substring(0, 9);

		// The recomputed check code is compared as a string, so an X check digit matches only in
		// upper case, which doFilter guarantees.
		return checkCode.equals(get10CheckCode(isbn));
	}

	/**
	 * 验证isbn-13
	 * 
	 * @param isbn
	 *            - 标准的 ISBN-13
	 */
	private static boolean isValidIsbn13(String isbn) {
		if (13 != isbn.length())
			return false;

		String checkCode = String.valueOf(isbn.charAt(12));

		isbn = isbn.substring(0, 12);

		return checkCode.equals(get13CheckCode(isbn));
	}
	
	/**
     * 判断是否是有效的isbn码
     */
    public static boolean isValidIsbn(String isbn) {
        isbn = doFilter(isbn);
        
        if (isbn == null) {
            return false;
        }

        // Dispatches on length alone, since doFilter returns either a 10- or a 13-character
        // string, or null.
        if (10 == isbn.length()) {
            return isValidIsbn10(isbn);
        } else if (13 == isbn.length()) {
            return isValidIsbn13(isbn);
        }
        
        return false;
    }

    /**
     * 获取13位isbn码
     * 
     * @return 如果错误，返回null
     */
    public static String get13Isbn(String isbn) {
        isbn = doFilter(isbn);
        
        if (isbn == null) {
            return null;
        }

        if (10 == isbn.length()) {
            if (isValidIsbn10(isbn)) {
                return convert10To13(isbn);
            }
        } else if (13 == isbn.length()) {
            if (isValidIsbn13(isbn)) {
                return isbn;
            }
        }
        
        return null;
    }
    
    /**
     * 获取10位isbn码
     * 
     * @return 如果错误，返回null
     */
    public static String get10Isbn(String isbn) {
        isbn = doFilter(isbn);
        
        if (isbn == null) {
            return null;
        }

        if (10 == isbn.length()) {
            if (isValidIsbn10(isbn)) {
                return isbn;
            }
        } else if (13 == isbn.length()) {
            // Prefixes other than 978 have no ISBN-10, so they fall through to null.
            if (isValidIsbn13(isbn) && isbn.startsWith("978")) {
                return convert13To10(isbn);
            }
        }
        
        return null;
    }

    public static void main(String[] args) {
        String isbn = "adf7508c0a2710b8";
        try {
            System.out.println(get10Isbn(isbn));
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }
        
    }
}
