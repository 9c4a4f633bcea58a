// Stand-in for TN's delivery services: delivery services registered by name, and reliable
// delivery, which runs one with bizdoc, retriesRemaining and time (the wait in milliseconds) and
// runs it again after the wait while it fails and retries remain. Retries and wait come from the
// receiver's profile.
package wm.tn;

import java.util.LinkedHashMap;
import java.util.Map;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.profile.Profile;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

public final class delivery {
    private static final Map<String, String> services = new LinkedHashMap<>();

    /** In: serviceName, service (the service's full name). A second registration replaces the first. */
    public static final synchronized void registerService(IData pipeline) throws ServiceException {
        String name = ValuesEmulator.getString(pipeline, "serviceName");
        String svc = ValuesEmulator.getString(pipeline, "service");
        if (name == null || svc == null) {
            throw new ServiceException("Missing serviceName or service");
        }
        services.put(name, svc);
    }

    /** In: bizdoc, serviceName. Out: status, "success" or "failed". */
    public static final void deliver(IData pipeline) throws Exception {
        BizDocEnvelope d = (BizDocEnvelope) ValuesEmulator.get(pipeline, "bizdoc");
        String name = ValuesEmulator.getString(pipeline, "serviceName");
        String svc;
        synchronized (delivery.class) {
            svc = services.get(name);
        }
        if (d == null || svc == null) {
            throw new ServiceException("Missing bizdoc or unknown delivery service " + name);
        }
        IData pp = IDataFactory.create();
        if (d.getReceiverId() != null) {
            ValuesEmulator.put(pp, "partnerID", d.getReceiverId());
            profile.getProfile(pp);
        }
        Profile p = (Profile) ValuesEmulator.get(pp, "profile");
        int retries = p == null ? 0 : p.getCorporation().getDeliveryRetries();
        int wait = p == null ? 0 : p.getCorporation().getDeliveryWait();
        for (int left = retries; ; left--) {
            IData in = IDataFactory.create();
            ValuesEmulator.put(in, "bizdoc", d);
            ValuesEmulator.put(in, "retriesRemaining", Integer.toString(left));
            ValuesEmulator.put(in, "time", Integer.toString(wait));
            try {
                Service.doInvoke(NSName.create(svc), in);
                ValuesEmulator.put(pipeline, "status", "success");
                return;
            } catch (Exception e) {
                wm.tn_2.add("Error", "Delivery", "Delivery attempt failed", e.toString(), d.getInternalId());
                if (left <= 0) {
                    ValuesEmulator.put(pipeline, "status", "failed");
                    return;
                }
                Thread.sleep(wait);
            }
        }
    }
}
