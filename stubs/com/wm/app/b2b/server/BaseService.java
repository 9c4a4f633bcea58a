// Stand-in for the host integration server's BaseService: a service node of the namespace.
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;

public abstract class BaseService extends NSService {
    private final NSName name;

    protected BaseService(NSName name) {
        this.name = name;
    }

    public NSName getNSName() {
        return name;
    }

    /** The package that holds the service: packages/WmebXML, the one package of this host. */
    public com.wm.lang.ns.Package getPackage() {
        return new Package("WmebXML");
    }

    public String getTemplate() {
        return null;
    }

    public String getTemplateType() {
        return null;
    }

    public String toString() {
        return name.toString();
    }
}
