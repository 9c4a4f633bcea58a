// Stand-in for the host integration server's namespace node.
package com.wm.lang.ns;

public abstract class NSNode {
    public abstract Package getPackage();
}
