// Stand-in for the host integration server's ServerAPI: the registry of content handlers by content
// type. The host's own XML handler serves text/xml.
package com.wm.app.b2b.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServerAPI {
    private static final Map<String, ContentHandlerFactory> HANDLERS = new LinkedHashMap<>();

    static {
        HANDLERS.put("text/xml", new ContentHandlerFactory() {
            public ContentHandler create() {
                return new ContentHandler_XML();
            }
        });
    }

    public static synchronized void registerContentHandler(String type, ContentHandlerFactory factory) {
        HANDLERS.put(type.toLowerCase(), factory);
    }

    /** A handler for the content type, or null when none is registered. */
    public static synchronized ContentHandler getContentHandler(String type) {
        ContentHandlerFactory f = type == null ? null : HANDLERS.get(type.toLowerCase());
        return f == null ? null : f.create();
    }

    static synchronized String[] getContentTypes() {
        return HANDLERS.keySet().toArray(new String[0]);
    }
}
