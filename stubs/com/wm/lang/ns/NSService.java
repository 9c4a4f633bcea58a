// Stand-in for the host integration server's namespace service node.
package com.wm.lang.ns;

public abstract class NSService extends NSNode {
}
