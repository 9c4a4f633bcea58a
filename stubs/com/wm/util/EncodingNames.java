// Stand-in for the host integration server's EncodingNames: maps an IANA charset name to Java's.
package com.wm.util;

import java.nio.charset.Charset;

public class EncodingNames {
    /** Java's name of the charset, or null when the JDK has no such charset. */
    public static String getJavaName(String ianaName) {
        try {
            return ianaName == null ? null : Charset.forName(ianaName.trim()).name();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
