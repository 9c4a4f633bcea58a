// Stand-in for the host integration server's ServiceException: the error a service reports.
package com.wm.app.b2b.server;

public class ServiceException extends Exception {
    public ServiceException() {
    }

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
