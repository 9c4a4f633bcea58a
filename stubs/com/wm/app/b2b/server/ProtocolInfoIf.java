// Stand-in for the host integration server's ProtocolInfoIf: what the transport of a request tells.
package com.wm.app.b2b.server;

public interface ProtocolInfoIf {
    Object getProtocolProperty(String key);
}
