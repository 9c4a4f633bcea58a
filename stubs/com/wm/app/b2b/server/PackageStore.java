// Stand-in for the host integration server's package store: the package's folders.
package com.wm.app.b2b.server;

import java.io.File;

public class PackageStore {
    private final String name;

    PackageStore(String name) {
        this.name = name;
    }

    public File getTemplateDir() {
        return new File("packages/" + name + "/templates");
    }
}
