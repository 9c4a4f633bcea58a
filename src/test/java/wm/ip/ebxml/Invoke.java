package wm.ip.ebxml;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

/** Tests' shorthand: invokes a service by name, as the host does, on a pipeline of key/value pairs. */
public final class Invoke {
    public static IData invoke(String service, Object... keyValues) throws Exception {
        IData p = IDataFactory.create();
        for (int i = 0; i < keyValues.length; i += 2) {
            ValuesEmulator.put(p, (String) keyValues[i], keyValues[i + 1]);
        }
        return Service.doInvoke(NSName.create(service), p);
    }

    /** The value of key in the pipeline. */
    public static Object get(IData p, String key) {
        return ValuesEmulator.get(p, key);
    }

    /** Sets a JVM property (null clears it) and gives the value it had, for restoring. */
    public static String setProperty(String name, String value) {
        return value == null ? System.clearProperty(name) : System.setProperty(name, value);
    }
}
