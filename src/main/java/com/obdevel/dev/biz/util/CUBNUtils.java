/*
 * Decides whether a string holds a valid item code. doFilter first cuts out the first run of four
 * or five nonzero digits, an optional non-digit and more digits, and isValidCubn then applies its
 * rules to that run only.
 */
package com.obdevel.dev.biz.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CUBNUtils {

    private CUBNUtils() {
    }

    /**
     * 校验货号是否有效
     */
    public static boolean isValidCubn(String cubn) {
        cubn = doFilter(cubn);
        if (cubn == null) return false;
        int length = cubn.length();
        if (cubn.matches("\\d+")) { // 全数字
            // A filtered all-digit run is at least five digits long, so this length check decides
            // it.
            if (length >= 7) {
                return true;
            }
        } else { // 数字和字母混或者字母
            // Reached only when the run holds a non-digit; e.g. "3001123.1907" filters to
            // "1123.1907", which starts with "1" and passes.
            if (cubn.startsWith("1")) {
                return true;
            } else if (cubn.matches("[1-9]{4}\\D?\\d+")) {
                return true;
            }
        }

        return false;
    }

    private static String doFilter(String cubn) {
        Pattern pattern = Pattern.compile("[1-9]{4,5}\\D?\\d+");
        Matcher matcher = pattern.matcher(cubn);
        if (matcher.find()) {
            return matcher.group();
        } else {
            return null;
        }
    }

    public static void main(String[] args) {
        String cubn = "3001123.1907";
        System.out.println(isValidCubn(cubn));
    }

}
