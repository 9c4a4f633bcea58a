// Stand-in for the host integration server's Strings helper.
package com.wm.util;

public class Strings {
    /** Every occurrence of the pattern replaced, left to right. */
    public static String replace(String text, String pattern, String replacement) {
        if (text == null || pattern == null || pattern.isEmpty()) {
            return text;
        }
        return text.replace(pattern, replacement == null ? "" : replacement);
    }
}
