package wm.ip.ebxml.coder;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.tspace.Reservation;
import com.wm.app.tn.tspace.ReservationAgent;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.xml.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;

import wm.ip.ebxml.Config;
import wm.ip.ebxml.ebXMLException;
import wm.ip.ebxml.resources.BundleUtil;

/**
 * Base for envelope decoders. Subclasses set header_header and header_content, in the constructor
 * or in extract(). createNodeAndRecord then parses header_content. The accessors return the fields
 * as set, so they can be null before that.
 */
public abstract class HeaderDecoder implements EnvelopeConstants
{
    static final String PROTOCOL_TYPE = "protocol_type";
    static final String PROTOCOL_INFO = "protocolInfo";
    static final String PROTOCOL_HTTP = "http";
    static final String PROTOCOL_FTP = "ftp";
    static final String DATASTREAM = "stream";
    static final String CONTENT_INFO = "contentInfo";

    /**
     *  Property for resizing the data stream.
     */
    static final String SIZECONTROL = "tn.BigDocThreshold";

    /**
     *  Internal object to store the payload of the outer MIME object.
     */
    protected Object msgContentObj = null;

    /**
     * Store a MimeData object as well if there is any.
     */
    protected Object envMimeData = null;

    /**
     *  The IData containing header level header fields representing
     *  the envelope.
     */
    protected IData header_header = null;

    /**
     *  The content of the envelope.
     */
    protected byte[] header_content = null;

    /**
     *  The Node representation of the envelope content.
     */
    protected Node header_node = null;

    /**
     *  The IData representation of the envelope content.
     */
    protected IData header_record = null;

    /**
     *  The version of the envelope.
     */
    protected String header_version = "1.0";

    /**
     *  Content information
     */
    protected IData cInfo;

    /**
     *  Protocol information.
     */
    protected IData pInfo;

    /**
     *  Message object stream
     */
    protected InputStream stream;

    /**
     * Whether the message arrived over HTTP.
     */
    protected boolean isHTTP;

    /**
     *  Constructor.
     */
    public HeaderDecoder(
        IData cInfo,
        IData pInfo,
        InputStream stream)
    {
        this.cInfo = cInfo;
        this.pInfo = pInfo;
        this.stream = stream;
    }

    /**
     *  Adjust the HTTP headers.
     */
    protected InputStream adjustHttpHeader(InputStream stream)
        throws IOException
    {

        // Remove the protocol content type header and replace.
        ByteArrayOutputStream bs = new ByteArrayOutputStream();

        // Rebuilds a MIME header block from the HTTP headers so the body can be read as one MIME
        // entity. Content-Type is written last because the blank line that ends the block follows
        // it. Lines end in a bare newline, not CRLF.
        IDataCursor pcsr = pInfo.getCursor();
        String ctype = null;
        while (pcsr.next())
        {
            String hName = pcsr.getKey();

            // Copy every header except the protocol type and authorization.
            if (PROTOCOL_TYPE.equals(hName))
                continue;
            else if ("Authorization".equalsIgnoreCase(hName))
                continue;
            else if (CONTENT_TYPE_KEY.equalsIgnoreCase(hName))
            {
                ctype = (String) pcsr.getValue();
                continue;
            }
            // Each value is cast to String, and getBytes() uses the platform default charset.
            bs.write((hName + ": " + (String) pcsr.getValue() + "\n").getBytes());
        }
        pcsr.destroy();

        // Inner content type.
        bs.write(("Content-Type: " + ctype + "\n\n").getBytes());

        // Now, create a new stream from the bytes read and concatenate with
        // the input stream.
        return new SequenceInputStream(
                        new ByteArrayInputStream(bs.toByteArray()),
                        stream
                    );
    }

    /**
     *  Create the node from the header content and generate the corresponding
     *  IData representation, along with the envelope version.
     *
     *  This may throw an envelope exception if the reconstruction fails.
     */
    public void createNodeAndRecord() throws Exception
    {
        IData in = IDataFactory.create();
        IDataCursor cursor = in.getCursor();
        // header_content must be set before this call. The service reads the envelope from
        // headerStream.
        cursor.insertAfter("headerStream", new ByteArrayInputStream(header_content));
        cursor.destroy();

        Service.doInvoke(NSName.create(
                              "wm.ip.ebxml.coder:createNodeAndRec")
                         , in);

        // Retrieve values.
        cursor = in.getCursor();
        header_node = (cursor.first("headerNode")) ?
                        (Node) cursor.getValue() : null;

        header_record = (cursor.first("headerRec")) ?
                        (IData) cursor.getValue() : null;

        // A missing version falls back to "1.0", the same as the field's initial value.
        header_version = (cursor.first("headerVersion")) ?
                        (String) cursor.getValue() : "1.0";
        cursor.destroy();

        // Node and record are both required; a version alone does not count as success.
        if ((header_node == null) || (header_record == null)) {
            String msg = BundleUtil.log(6, "ESEBXL.000009.000003");
            throw new EnvelopeException(msg, null);
        }
    }

    /**
     *  Extract content from the mime data.
     */
    public abstract void extract() throws EnvelopeException;

    /**
     *  Find key.
     */
    public static boolean findKey(IDataCursor cursor, String key)
    {
        // Matches keys case-insensitively and leaves the cursor on the match, so the caller can
        // read it with getValue(). Check the return value before reading.
        if (key == null)
            return false;

        cursor.first();
        do
        {
            if (key.equalsIgnoreCase(cursor.getKey()))
                return true;
        } while (cursor.next());
        return false;
    }

    /**
     * Read all bytes off of an InputStream.
     */
    public static byte[] getBytes(InputStream is)
        throws IOException
    {
        // -1 means no limit: the stream is read to its end.
        return getBytes(is, -1);
    }

    /**
     * The buffer size to read.
     */
    private  static final int BUFF_SIZE = 512;

    /**
     * Read bytes off of an InputStream, stopping once at least amount
     * bytes have been read when amount is positive.
     */
    private static byte[] getBytes(InputStream is, int amount)
        throws IOException
    {
        if (is == null)
            return null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] bb = new byte[BUFF_SIZE];
        int len = is.read(bb, 0, bb.length);

        // The read stops only after the chunk that reaches amount, so the result can pass it. For
        // example, amount 1000 with full 512-byte reads returns 1024 bytes and leaves the rest in
        // the stream.
        if (amount > 0)
        {
            // Bump size.
            int total = 0;
            while (len >= 0)
            {
                baos.write(bb, 0, len);

                total += len;
                if (total >= amount)
                    break;

                len = is.read(bb, 0, bb.length);
            }
        }
        else
            while (len >= 0)
            {
                baos.write(bb, 0, len);
                len = is.read(bb, 0, bb.length);
            }

        return baos.toByteArray();
    }

    /**
     *  Return content type.
     */
    public abstract String getContentType();

    /**
     *  Header content.
     */
    public byte[] getHeaderContent()
    {
        return header_content;
    }

    /**
     *  Header header.
     */
    public IData getHeaderHeader()
    {
        return header_header;
    }

    /**
     *  The ID
     */
    public String getHeaderId()
    {
        // header_header must be set. Content-ID is matched case-insensitively.
        IDataCursor c = header_header.getCursor();
        return (findKey(c, "Content-ID")) ? (String) c.getValue() : null;
    }

    /**
     *  Header node
     */
    public Node getHeaderNode()
    {
        return header_node;
    }

    /**
     *  Header record
     */
    public IData getHeaderRecord()
    {
        return header_record;
    }

    /**
     *  Return version
     */
    public String getHeaderVersion()
    {
        return header_version;
    }

    /**
     *  Get MIME object if applicable.
     */
    public Object getMimeData()
    {
        return envMimeData;
    }

    /**
     *  Return message content plain old Java object.
     */
    public Object getMsgContentObj()
    {
        return msgContentObj;
    }

    /**
     *  Return message object content as an object based on the size.
     *
     *  If the threshold property is set and exceeded, the content is stored in
     *  a shared tspace reservation; otherwise a byte array is returned.
     */
    public static Object getMsgContentObj(InputStream is)
        throws IOException
    {
        // Get the property.
        String v = Config.getProperty(SIZECONTROL);

        // Set it to negative
        int rThreshold = -1;
        try
        {
            // If the property is unset or not numeric, parseInt throws and -1 remains, which turns
            // tspace storage off.
            rThreshold = Integer.parseInt(v);
        }
        catch (Exception e)
        {
            // Null pointer or NumberFormatException.
            rThreshold = -1;
        }

        // If the threshold is negative, then just don't bother with a shared
        // tspace.
        if (rThreshold < 0)
            return getBytes(is);

        // Reads just enough to tell whether the content is larger than the threshold.
        byte[] bytes = getBytes(is, rThreshold);

        // Fits within the threshold.
        if (bytes.length <= rThreshold)
            return bytes;

        // Have to take some action.
        String msg = BundleUtil.log(6, "ESEBXL.000009.000020");// Big file
        Reservation r = null;

        // Determine a reservation size.
        int rSize = Math.max(rThreshold * 2, bytes.length);

        // Get a shared tspace
        try
        {
            r = ReservationAgent.current().createReservation(rSize);
        }
        catch (Exception e)
        {
            msg = BundleUtil.log(4
                                , "ESEBXL.000009.000004"// TSpace creation
                                , e.toString());
            // A tspace failure is reported as an IOException, so callers handle it like a read
            // error.
            throw new IOException(msg);
        }

        OutputStream ros = r.getOutputStream();

        // Write the bytes.
        ros.write(bytes, 0, bytes.length);

        int tSize = bytes.length;

        // Reuses the bytes array as the read buffer. Reading at most rThreshold fits, since
        // bytes.length is greater than rThreshold here. A zero threshold reads zero bytes, but
        // getBytes has then read the whole stream already.
        int len = is.read(bytes, 0, rThreshold);

        while (len > 0)
        {
            // Bump total size read.
            tSize += len;

            // Keeps tSize no greater than rSize. One threshold step is always enough because a
            // single read adds at most rThreshold bytes.
            if (tSize > rSize)
            {
                // Resize the reservation.
                rSize += rThreshold;
                try
                {
                    ReservationAgent.current().resizeReservation(r, rSize);
                }
                catch (Exception e)
                {
                    msg = BundleUtil.log(4
                            , "ESEBXL.000009.000004"// TSpace creation
                            , e.toString());
                    throw new IOException(msg);
                }
            }

            // Write
            ros.write(bytes, 0, len);

            len = is.read(bytes, 0, rThreshold);
        }

        // Close reservation.
        ros.close();

        // Trims the reservation to the exact number of bytes written.
        try
        {
            // Resize the reservation.
            ReservationAgent.current().resizeReservation(r, tSize);
        }
        catch (Exception e)
        {
            msg = BundleUtil.log(4
                    , "ESEBXL.000009.000004"// TSpace creation
                    , e.toString());
            throw new IOException(msg);
        }
        return r;
    }

    /**
     *  Protocol info
     */
    public IData getProtocolInfo()
    {
        return pInfo;
    }

    /**
     *  HTTP?
     */
    public boolean isHTTP()
    {
        return isHTTP;
    }

    /**
     *  Is the header payload able to be processed?
     */
    public boolean isHeaderContainer()
    {
        // The envelope header fields
        IDataCursor dc = header_header.getCursor();
        // The prefix test also accepts parameters after the type, e.g. "text/xml; charset=UTF-8".
        String contentType = findKey(dc, CONTENT_TYPE_KEY) ?
                 (String) dc.getValue() : null;

        dc.destroy();
        if (contentType == null)
            return false;

        contentType = contentType.toLowerCase();
        return contentType.startsWith(TYPE_VAL);
    }

    /**
     *  Is this type of header.
     */
    public abstract boolean isType();

    /**
     *  Process the error if it exists.
     */
    protected void processError(IData errorData)
         throws EnvelopeException
    {
         IDataCursor cursor = errorData.getCursor();
         // No errorMsg entry means no error, and the method returns without throwing.
         if (!cursor.first("errorMsg"))
             return;
         IData e = (IData) cursor.getValue();

         cursor.destroy();
         // The message is null; the error details travel in the IData attached to the exception.
         EnvelopeException ex = new EnvelopeException(null);
         ex.setIData(e);
         throw ex;
    }
}
