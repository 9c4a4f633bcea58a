// Stand-in for the host integration server's NSName: a service name "folder:name".
package com.wm.lang.ns;

public class NSName {
    private final String name;

    private NSName(String name) {
        this.name = name;
    }

    public static NSName create(String name) {
        return new NSName(name);
    }

    /** The folder part of the name. */
    public String getInterfaceName() {
        int i = name.lastIndexOf(':');
        return i < 0 ? "" : name.substring(0, i);
    }

    /** The service part of the name. */
    public String getNodeName() {
        return name.substring(name.lastIndexOf(':') + 1);
    }

    public boolean equals(Object o) {
        return o instanceof NSName && name.equals(((NSName) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
