// Stand-in for the host integration server's InvalidDatatypeException.
package com.wm.util.coder;

public class InvalidDatatypeException extends Exception {
    public InvalidDatatypeException(String message) {
        super(message);
    }
}
