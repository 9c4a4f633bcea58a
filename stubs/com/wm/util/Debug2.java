// Stand-in for the host integration server's numbered-message log: prints the message number, its
// facility and arguments at debug level 4.
package com.wm.util;

public class Debug2 {
    static final int LEVEL = 4;

    public static void log(int message, int facility) {
        Debug.log(LEVEL, "[" + facility + "." + message + "]");
    }

    public static void log(int message, int facility, String arg) {
        Debug.log(LEVEL, "[" + facility + "." + message + "] " + arg);
    }

    public static void log(int message, int facility, String arg1, String arg2) {
        Debug.log(LEVEL, "[" + facility + "." + message + "] " + arg1 + " " + arg2);
    }
}
