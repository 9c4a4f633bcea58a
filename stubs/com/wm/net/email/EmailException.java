// Stand-in for the host integration server's e-mail listener exception.
package com.wm.net.email;

public class EmailException extends Exception {
    public EmailException(String message) {
        super(message);
    }
}
