// Stand-in for the host integration server's namespace: looks services up by name.
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.lang.ns.NSName;

public class Namespace {
    private static final Namespace CURRENT = new Namespace();

    public static Namespace current() {
        return CURRENT;
    }

    /** The service of that name, or null when there is none. */
    public static BaseService getService(NSName name) {
        return ServiceManager.exists(name) ? new BaseService(name) { } : null;
    }
}
