package wm.ip.ebxml.coder;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.mime.MimeData;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import iaik.security.smime.EncryptedContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.mail.Part;

import wm.ip.ebxml.resources.BundleUtil;

/**
 * Service class; getEncryptedDetails reads from and writes to the pipeline passed in.
 */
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
    public static final void getEncryptedDetails(IData __pipeline)
            throws ServiceException {
        try {
            MimeData md;
            EncryptedContent ec;
            byte[] enc;
            Object ob;
            IData idy;

            ob = ValuesEmulator.get(__pipeline, "mimeData");

            if ((ob == null) || (!(ob instanceof MimeData))) {
                throw new ServiceException(
                        BundleUtil.format("ESEBXL.000000.000002", new String[] {"wm.ip.ebxml.coder.util:getEnvelopeStream", "mimeData"}));
            }

            md = (MimeData) ob;

            // _thisPart is cast to javax.mail.Part so its decoded content can be read.
            ob = ((Part)md._thisPart).getContent();

            // Content that is not encrypted leaves the pipeline unchanged.
            if (ob instanceof EncryptedContent) {
                ec = (EncryptedContent) ob;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // The encrypted content is serialized whole. content and stream carry the same
                // bytes, and stream is a new reader over that array.
                ec.writeTo(baos);

                enc = baos.toByteArray();

                // Content ID
                idy = __pipeline;
                ValuesEmulator.put(idy, "Content-ID", md._thisPart.getContentID());

                // Content-Type
                idy = __pipeline;
                ValuesEmulator.put(idy, "Content-Type", ((Part)md._thisPart).getContentType());

                // Content.
                idy = __pipeline;
                ValuesEmulator.put(idy, "content", enc);

                idy = __pipeline;
                ValuesEmulator.put(idy, "stream", new ByteArrayInputStream(enc));

            }
        }
        catch (Exception e) {
            // Any failure, including the missing-input ServiceException thrown above, is wrapped
            // in a new ServiceException.
            throw new ServiceException(e);
        }
    }
}
