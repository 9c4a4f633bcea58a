package wm.ip.ebxml.trp;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentHandlerFactory;

/**
 * Each call yields a new handler instance; nothing is cached here.
 */
public class ContentHandlerFactory_MP_REL
	extends ContentHandlerFactory {

/**
 * Creates the content handler for multipart/related content.
 */
public ContentHandler create() {
	return new ContentHandler_MP_REL();
}
}
