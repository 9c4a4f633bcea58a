// Stand-in for the host integration server's namespace package.
package com.wm.lang.ns;

public class Package {
}
