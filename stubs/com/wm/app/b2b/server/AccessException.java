// Stand-in for the host integration server's AccessException: a user may not run a service.
package com.wm.app.b2b.server;

public class AccessException extends Exception {
    public AccessException(String message) {
        super(message);
    }
}
