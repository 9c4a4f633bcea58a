package wm.ip.ebxml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.wm.app.b2b.server.ServiceException;

import wm.ip.ebxml.resources.BundleUtil;

/**
 * The package's settings, loaded from its config file of name=value lines. A name that the file
 * does not set falls back to the JVM system property of that name.
 */
public final class Config {

    private static Properties props = new Properties();

    /**
     * Loads the file, replacing the settings loaded before, and logs each setting.
     */
    public static void create(String path) throws ServiceException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
        } catch (IOException e) {
            throw new ServiceException(e);
        }
        for (String name : p.stringPropertyNames()) {
            BundleUtil.log(6, "ESEBXL.000000.000004", name, p.getProperty(name));
        }
        props = p;
    }

    /**
     * The value from the config file, else the JVM system property, else null.
     */
    public static String getProperty(String name) {
        String value = props.getProperty(name);
        return (value != null) ? value : System.getProperty(name);
    }
}
