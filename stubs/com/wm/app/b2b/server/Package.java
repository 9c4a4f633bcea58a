// Stand-in for the host integration server's package: a folder packages/<name> of the server.
package com.wm.app.b2b.server;

public class Package extends com.wm.lang.ns.Package {
    private final String name;

    public Package(String name) {
        this.name = name;
    }

    public PackageStore getStore() {
        return new PackageStore(name);
    }
}
