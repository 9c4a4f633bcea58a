// Stand-in for the host integration server's debug log: prints a message when its level is at or
// below the level the setting watt.debug.level chooses (default 1).
package com.wm.util;

public class Debug {
    public static int getLevel() {
        try {
            return Integer.parseInt(Config.getProperty("1", "watt.debug.level").trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public static void log(int level, String message) {
        if (level <= getLevel()) {
            System.out.println("[" + level + "] " + message);
        }
    }

    public static void log(int level, String facility, String message) {
        log(level, facility + ": " + message);
    }
}
