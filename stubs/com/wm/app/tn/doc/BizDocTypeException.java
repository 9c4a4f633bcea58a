// Stand-in for TN's BizDocTypeException: a document type failed to recognise or build a document.
package com.wm.app.tn.doc;

public class BizDocTypeException extends Exception {
    public BizDocTypeException(String message) {
        super(message);
    }
}
