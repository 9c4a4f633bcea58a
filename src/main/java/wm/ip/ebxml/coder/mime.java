/*
 * Pipeline helper for encrypted MIME parts. getEncryptedDetails takes the MimeData under mimeData
 * and serializes its content when that content is S/MIME EncryptedContent. It then writes the
 * part's Content-ID, its Content-Type, the encrypted bytes and a stream over those bytes into the
 * pipeline. For any other content the pipeline is left unchanged.
 */
package wm.ip.ebxml.coder;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.mime.MimeData;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import iaik.security.smime.EncryptedContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;


import wm.ip.ebxml.resources.BundleUtil;

public final class mime {

    static final mime _instance = new mime();

    static mime _cast(Object o) {
        return (mime) o;
    }

    static mime _newInstance() {
        return new mime();
    }

    /**
     * Input parameters:
     *   mimeData -> MimeData
     * Output parameters (only when the content is encrypted):
     *   Content-ID -> String
     *   Content-Type -> String
     *   content -> byte[]
     *   stream -> InputStream
     */
    public static final void getEncryptedDetails(IData pipeline)
            throws ServiceException {
        try {
            MimeData md;
            EncryptedContent ec;
            byte[] enc;
            Object ob;

            ob = ValuesEmulator.get(pipeline, "mimeData");

            // A missing or wrongly typed mimeData fails before anything is written to the
            // pipeline.
            if ((ob == null) || (!(ob instanceof MimeData))) {
                throw new ServiceException(
                        BundleUtil.format("ESEBXL.000000.000002", new String[] {"wm.ip.ebxml.coder.util:getEnvelopeStream", "mimeData"}));
            }

            md = (MimeData) ob;

            ob = md._thisPart.getContent();

            if (ob instanceof EncryptedContent) {
                ec = (EncryptedContent) ob;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // writeTo serializes the encrypted content, still in its encrypted form, into the
                // buffer.
                ec.writeTo(baos);

                enc = baos.toByteArray();

                // Content ID
                ValuesEmulator.put(pipeline, "Content-ID", md._thisPart.getContentID());

                // Content-Type
                ValuesEmulator.put(pipeline, "Content-Type", md._thisPart.getContentType());

                // Content.
                ValuesEmulator.put(pipeline, "content", enc);

                // The stream reads the same array that is stored under content, so reading the
                // stream does not change the stored bytes.
                ValuesEmulator.put(pipeline, "stream", new ByteArrayInputStream(enc));

            }
        }
        catch (Exception e) {
            // Every failure is wrapped in a new ServiceException here, including the one thrown
            // for a bad mimeData.
            throw new ServiceException(e);
        }
    }
}
