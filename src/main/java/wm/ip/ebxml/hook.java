package wm.ip.ebxml;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

/**
 * Extension points of the receive path; a user may replace these services.
 */
public final class hook {

    /**
     * Hands a payload message to TN:receive.
     */
    public static final void recognizePayload(IData pipeline) throws ServiceException {
        // --- <<IS-START(recognizePayload)>> ---
        // @sigtype java 3.5
        try {
            Service.doInvoke(NSName.create("wm.ip.ebxml.TN:receive"), pipeline);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        // --- <<IS-END>> ---
    }
}
