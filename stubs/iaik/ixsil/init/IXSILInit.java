// Stand-in for the XML signature library's initialisation: reads the init properties file it is
// given (the algorithms themselves come from the JDK); a missing or unreadable file throws.
package iaik.ixsil.init;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import iaik.ixsil.util.URI;

public class IXSILInit {
    public static void init(URI initProperties) throws Exception {
        try (InputStream in = new URL(initProperties.toString()).openStream()) {
            new Properties().load(in);
        }
    }
}
