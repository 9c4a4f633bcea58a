// Stand-in for the host's wm.server.net.email services: e-mail transaction classes registered by
// name, for the e-mail listener to offer incoming mail to.
package wm.server.net;

import java.util.LinkedHashMap;
import java.util.Map;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public final class email {
    private static final Map<String, String> transactions = new LinkedHashMap<>();

    /** In: name, className. */
    public static final synchronized void registerEmailTransaction(IData pipeline) throws ServiceException {
        String name = ValuesEmulator.getString(pipeline, "name");
        String className = ValuesEmulator.getString(pipeline, "className");
        if (name == null || className == null) {
            throw new ServiceException("Missing name or className");
        }
        transactions.put(name, className);
    }

    /** The registered transaction classes by name. */
    public static synchronized Map<String, String> getTransactions() {
        return new LinkedHashMap<>(transactions);
    }
}
