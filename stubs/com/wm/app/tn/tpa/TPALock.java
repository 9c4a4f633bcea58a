// Stand-in for TN's TPALock: a held lock on one stored TPA.
package com.wm.app.tn.tpa;

public class TPALock {
    final String key;

    TPALock(String key) {
        this.key = key;
    }
}
