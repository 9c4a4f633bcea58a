package wm.ip.ebxml;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import wm.ip.ebxml.coder.HeaderDecoder;
import wm.ip.ebxml.coder.MimeDecoder;
import wm.ip.ebxml.coder.MultiMimeDecoder;

/**
 * The message service handler: the receive service open to Anonymous.
 */
public final class MSH {

    /**
     * Receives an ebXML message: multipart/related (contentInfo, protocolInfo, stream) or text/xml
     * (node). Receiver sends the error replies.
     */
    public static final void receive(IData pipeline) throws ServiceException {
        // --- <<IS-START(receive)>> ---
        // @sigtype java 3.5
        HeaderDecoder decoder = MultiMimeDecoder.create(pipeline);
        if (decoder == null) {
            decoder = MimeDecoder.create(pipeline);
        }
        Receiver receiver = new Receiver(pipeline, decoder);
        if (receiver.receive()) {
            receiver.process();
        }
        // --- <<IS-END>> ---
    }
}
