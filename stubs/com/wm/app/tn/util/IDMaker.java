// Stand-in for TN's IDMaker: makes unique IDs.
package com.wm.app.tn.util;

import java.util.UUID;

public class IDMaker {
    public static String get() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
