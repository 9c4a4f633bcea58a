// Stand-in for TN's TPAStoreException: the TPA store failed.
package com.wm.app.tn.tpa;

public class TPAStoreException extends Exception {
    public TPAStoreException(String message) {
        super(message);
    }
}
