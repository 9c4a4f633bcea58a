// Stand-in for the host integration server's ServiceManager: runs services and keeps their ACLs.
package com.wm.app.b2b.server;

import java.util.LinkedHashMap;
import java.util.Map;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

public class ServiceManager {
    private static final Map<String, String> ACLS = new LinkedHashMap<>();

    public static Values invoke(BaseService service, Values input, boolean validate) throws Exception {
        IData out = Service.doInvoke(service.getNSName(), input);
        return Values.use(out);
    }

    /** Records the ACL group of a folder or service. */
    public static void setAclGroup(String node, String group) {
        ACLS.put(node, group);
    }

    public static String getAclGroup(String node) {
        return ACLS.get(node);
    }

    public static boolean exists(NSName name) {
        return Service.find(name.getInterfaceName(), name.getNodeName()) != null;
    }
}
