// Stand-in for the host integration server's ContentManager: the content types that have handlers.
package com.wm.app.b2b.server;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public class ContentManager {
    public ContentManager() {
    }

    public Enumeration getSupportedTypes() {
        return new Vector<>(Arrays.asList(ServerAPI.getContentTypes())).elements();
    }
}
