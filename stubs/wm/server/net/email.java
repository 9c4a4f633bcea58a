// Stand-in for the host's wm.server.net.email services and its e-mail listener: e-mail transaction
// classes registered by name, and each incoming mail offered to them in turn.
package wm.server.net;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.Message;

import com.wm.app.b2b.server.ServiceException;
import com.wm.net.email.EmailTransactionIf;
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

    /**
     * The listener's handling of one incoming mail for the service: each registered class creates
     * a transaction for it or declines (null); the first one taken gets the listener key and the
     * authorisation of the listener's run-as user and processes the mail. False when none took it.
     */
    public static boolean receiveMail(Message msg, String service) throws Exception {
        for (String className : getTransactions().values()) {
            EmailTransactionIf factory = (EmailTransactionIf) Class.forName(className).getDeclaredConstructor().newInstance();
            EmailTransactionIf t = factory.create(msg, service, null, true, "Anonymous");
            if (t != null) {
                t.setListenerKey("email:" + service);
                t.setAuthorize(false, "Anonymous");
                t.processMessage();
                return true;
            }
        }
        return false;
    }
}
