// Stand-in for the host integration server's settings (com.wm.util.Config): the host's settings
// are the JVM's system properties.
package com.wm.util;

public class Config {
    /** The setting's value, or the default when it is not set. */
    public static String getProperty(String defaultValue, String key) {
        return System.getProperty(key, defaultValue);
    }
}
