/*
 * Checks the XML signature of a received message by delegating to sig.util:verify, after giving
 * each payload a cid: URI and a stream so the signature's references to payloads can be resolved.
 * The result comes back as the string verify, with errorMessage from the same call.
 */
package wm.ip.ebxml;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.io.ByteArrayInputStream;

/**
 * Services of folder wm.ip.ebxml.sig.
 */
public final class sig_2 {

    /**
     * A header without a Signature verifies. Otherwise sig.util:verify checks envBytes with the
     * payloads as cid: references; the KeyInfo's certificate and the host's trust decide.
     */
    public static final void verifySignature(IData pipeline) throws ServiceException {
        // --- <<IS-START(verifySignature)>> ---
        // @sigtype java 3.5
        IData envelope = (IData) ValuesEmulator.get(pipeline, "Envelope");
        // An unsigned message passes with verify "true", and errorMessage is not set.
        if (doc_2.find(envelope, "soap:Header/dsig:Signature") == null) {
            ValuesEmulator.put(pipeline, "verify", "true");
            return;
        }
        IData[] headers = (IData[]) ValuesEmulator.get(pipeline, "payloadHeaders");
        Object[] contents = (Object[]) ValuesEmulator.get(pipeline, "payloadContents");
        IData in = IDataFactory.create();
        // The raw envelope bytes are what gets verified, not the parsed Envelope record.
        ValuesEmulator.put(in, "envStream",
                new ByteArrayInputStream((byte[]) ValuesEmulator.get(pipeline, "envBytes")));
        // Without both payload arrays only the envelope is passed, and uris and dataStreams stay
        // unset.
        if (headers != null && contents != null) {
            String[] uris = new String[headers.length];
            for (int i = 0; i < headers.length; i++) {
                // Example: a Content-ID of "<p1>" gives "cid:p1". uris and dataStreams share their
                // indexes with the payload arrays.
                uris[i] = "cid:" + coder_2.strip(ValuesEmulator.getString(headers[i], "Content-ID"));
            }
            IData streams = IDataFactory.create();
            ValuesEmulator.put(streams, "contents", contents);
            util.getStreamFromContents(streams);
            ValuesEmulator.put(in, "uris", uris);
            ValuesEmulator.put(in, "dataStreams", ValuesEmulator.get(streams, "dataStreams"));
        }
        try {
            Service.doInvoke(NSName.create("wm.ip.ebxml.sig.util:verify"), in);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        // verify is copied as returned; errorMessage may be null.
        ValuesEmulator.put(pipeline, "verify", ValuesEmulator.getString(in, "verify"));
        ValuesEmulator.put(pipeline, "errorMessage", ValuesEmulator.getString(in, "errorMessage"));
        // --- <<IS-END>> ---
    }
}
