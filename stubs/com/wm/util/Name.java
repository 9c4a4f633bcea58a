// Stand-in for the host integration server's interned name (com.wm.util.Name), used for namespace
// URIs; toString gives the name.
package com.wm.util;

public class Name {
    private final String name;

    protected Name(String name) {
        this.name = name;
    }

    public static Name create(String name) {
        return new Name(name);
    }

    public String toString() {
        return name;
    }
}
