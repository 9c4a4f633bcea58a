// Stand-in for the host integration server's ContentHandlerFactory: makes a content handler.
package com.wm.app.b2b.server;

public abstract class ContentHandlerFactory {
    public ContentHandlerFactory() {
    }

    public abstract ContentHandler create();
}
