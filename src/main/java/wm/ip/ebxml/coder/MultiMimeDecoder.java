/*
 * Decodes an ebXML envelope carried in a multipart MIME stream. create builds the decoder from the
 * contentInfo, protocolInfo and stream entries of a pipeline document. extract buffers that stream
 * and runs the decodeHeaderDoc service over it. It then reads back the envelope header fields, the
 * raw header bytes and any MIME data, which the inherited getters and createNodeAndRecord use
 * afterwards. Every failure inside extract reaches the caller as an EnvelopeException.
 */
package wm.ip.ebxml.coder;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.mime.SharedTSpaceInputStream_WM;
import com.wm.app.tn.tspace.Reservation;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import wm.ip.ebxml.resources.BundleUtil;

public class MultiMimeDecoder extends HeaderDecoder
{
    public MultiMimeDecoder(IData cInfo, IData pInfo, InputStream stream)
    {
        super(cInfo, pInfo, stream);
    }

    /**
     *  Produce a decoder.
     */
    public static HeaderDecoder create(IData doc)
    {
        // Header content from either a non-multi mime or a multi-mime
        IDataCursor cursor = doc.getCursor();
        IData cInfo = (cursor.first(CONTENT_INFO)) ?
                (IData) cursor.getValue() : null;

        IData pInfo = (cursor.first(PROTOCOL_INFO)) ?
                (IData) cursor.getValue() : null;

        InputStream is = (cursor.first(DATASTREAM)) ?
                (InputStream) cursor.getValue() : null;

        cursor.destroy();

        // A missing entry makes create return null rather than throw an exception.
        if ((cInfo == null) || (pInfo == null) || (is == null))
            return null;

        // It's likely to be a multi mime.
        return new MultiMimeDecoder(cInfo, pInfo, is);
    }

    /**
     *  Extract the content from a mime object.
     */
    public void extract() throws EnvelopeException
    {
        try
        {

            // Protocol the message arrived over.
            String protocol =
                ValuesEmulator.getString(pInfo, PROTOCOL_TYPE);

            InputStream is = stream;

            // adjustHttpHeader writes the protocol headers back in front of the body. It skips
            // protocol_type and Authorization and puts Content-Type last, followed by a blank
            // line, so the stream again starts with a MIME header block.
            if (PROTOCOL_HTTP.equals(protocol))
            {
                // Adapt the headers according to the HTTP connection.
                is = adjustHttpHeader(is);
                isHTTP = true;
            }
            else
                isHTTP = false;

            // Now, set the content object.
            msgContentObj = getMsgContentObj(is);

            InputStream  envelopeStream = null;

            // getMsgContentObj gives back a byte array when no threshold is set or the body fits
            // under it, and a tspace Reservation otherwise. In both cases the whole body is
            // buffered before decoding starts.
            if (msgContentObj instanceof byte[])
                envelopeStream = new ByteArrayInputStream((byte[]) msgContentObj);

            else
            {
                Reservation res = (Reservation) msgContentObj;
                int bSize = 512;
                // The reservation is read back through a stream that uses bSize as its buffer
                // size.
                envelopeStream = new SharedTSpaceInputStream_WM(bSize, res);
            }

            // Run the service to decode the envelope.
            IData pipeline = IDataFactory.create();
            IDataCursor cursor = pipeline.getCursor();
            cursor.insertAfter(DATASTREAM, envelopeStream);
            cursor.destroy();

            Service.doInvoke(
                     NSName.create("wm.ip.ebxml.coder:decodeHeaderDoc")
                     , pipeline);

            // Determine if an exception is found
            processError(pipeline);

            // processError has already thrown, carrying the errorMsg record, if the service set
            // one. Reaching this point means no error was reported.
            cursor = pipeline.getCursor();
            header_header = (cursor.first("header_header")) ?
                (IData) cursor.getValue() : null;
            // The header stream is drained into a byte array so that createNodeAndRecord can wrap
            // it in a fresh stream later.
            header_content = cursor.first("header_content") ?
                                 HeaderDecoder.getBytes((InputStream) cursor.getValue())
                                 : null;
            envMimeData = (cursor.first("envMimeData")) ?
                             cursor.getValue() : null;
        }
        catch (EnvelopeException envFault)
        {
            // The envelope error is rethrown as is, so the catch-all below cannot wrap it a second
            // time.
            throw envFault;
        }
        catch (IOException ioExc)
        {
            String msg = BundleUtil.log(6
                        , "ESEBXL.000009.000001"// Invalid payload
                        , ioExc.toString());
            throw new EnvelopeException(msg);
        }
        catch (Exception e)
        {
            throw new EnvelopeException(e.getMessage(), null);
        }

        // Even with no error reported, a missing header record or missing header bytes still
        // counts as a failure.
        if ((header_header != null) && (header_content != null))
            return;

        String msg = BundleUtil.log(6, "ESEBXL.000009.000002");
        throw new EnvelopeException(msg, null);
    }

    /**
     *  Envelope is mime
     */
    public String getContentType()
    {
        return CONTENT_TYPE_VAL;
    }

    /**
     *  Is mime
     */
    public boolean isType()
    {
        // create never builds a decoder without contentInfo, so this returns true for any decoder
        // that create produced. No content type is checked here.
        if (cInfo == null)
            return false;
        return true;
    }
}
