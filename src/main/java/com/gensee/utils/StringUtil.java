/*
 * String checks used by the utils; isEmpty treats whitespace-only text, such as three spaces, as
 * empty.
 */
package com.gensee.utils;

public class StringUtil {

    /** null 或只有空白 */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
