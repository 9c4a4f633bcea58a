package wm.ip.ebxml.coder;

import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.lang.xml.Document;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import wm.ip.ebxml.resources.BundleUtil;
import wm.ip.ebxml.trp.ContentHandler_MP_REL;

/**
 * Decoder for an envelope that arrived as a single text/xml document rather than
 * multipart/related. The serialized document itself becomes the header content.
 */
public class MimeDecoder extends HeaderDecoder
{
    public MimeDecoder(IData cInfo, IData pInfo, InputStream stream, byte[] content)
    {
        super(cInfo, pInfo, stream);
        // The outer content info also serves as the envelope's header fields.
        header_header = cInfo;
        header_content = content;
    }

    /**
     *  Produce a decoder.
     */
    public static HeaderDecoder create(IData doc)
    {
        // Header content is of mime type text/xml, because the
        // top level content wasn't a multimime.
        IDataCursor cursor = doc.getCursor();
        Document document =
            (cursor.first("node")) ?
                (Document) cursor.getValue() : null;

        cursor.destroy();
        if (document == null)
            return null;

        // Convert the payload.
        byte[] payload = null;

        try
        {
            StringBuffer sb = new StringBuffer();
            document.appendOriginalMarkup(sb);

            // Serialized in the encoding the XML declaration names, else UTF-8, so the bytes
            // match what the declaration tells the parser.
            java.util.regex.Matcher enc = java.util.regex.Pattern.compile(
                "^\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)").matcher(sb);
            payload = sb.toString().getBytes(enc.find() ? enc.group(1) : "UTF-8");
        }
        catch (Exception e)
        {
            BundleUtil.log(4, "ESEBXL.000009.000021");//Can't read message
            return null;
        }

        // Extract the document using 'normal' content handler.
        ContentHandler_MP_REL mpRelHandler =
            new ContentHandler_MP_REL();

        // Decode the multipart message.
        InputStream is = new ByteArrayInputStream(payload);

        IData newDoc = null;

        try
        {
            // Hands the serialized markup through the multipart handler to recover contentInfo
            // and protocolInfo; the handler leaves the stream unread for extract().
            newDoc = mpRelHandler.getInputValues(is, InvokeState.getCurrentState());
        }
        catch (Exception e)
        {
            BundleUtil.log(4, "ESEBXL.000009.000022");//Can't fix message
            return null;
        }

        // Determine content type.
        cursor = newDoc.getCursor();

        IData cInfo = (cursor.first(CONTENT_INFO)) ?
                (IData) cursor.getValue() : null;

        IData pInfo = (cursor.first(PROTOCOL_INFO)) ?
                (IData) cursor.getValue() : null;

        cursor.destroy();

        // is was assigned above, so only the two info records can fail this check.
        if ((cInfo == null) || (pInfo == null) || (is == null))
            return null;

        return new MimeDecoder(cInfo, pInfo, is, payload);
    }

    /**
     *  Extract the content from a mime object.
     */
    public void extract() throws EnvelopeException
    {
        // Protocol the message arrived over.
        String protocol =
            ValuesEmulator.getString(pInfo, PROTOCOL_TYPE);

        InputStream is = stream;

        if (PROTOCOL_HTTP.equals(protocol))
        {
            // Adapt the headers according to the HTTP connection.
            try
            {
                is = adjustHttpHeader(is);
            }
            catch (Exception e)
            {
                BundleUtil.log(4, "ESEBXL.000009.000023");
                // After this fallback the stream is still read below, and a successful read
                // replaces it.
                msgContentObj = header_content;
            }
            isHTTP = true;
        }
        else
            isHTTP = false;

        // Now, set the content object.
        try
        {
            msgContentObj = getMsgContentObj(is);
        }
        catch (Exception e)
        {
            BundleUtil.log(4, "ESEBXL.000009.000023");
            // If reading fails, the serialized payload stands in as the message content.
            msgContentObj = header_content;
        }

        if ((header_header != null) && (header_content != null))
            return;

        String msg = BundleUtil.log(6, "ESEBXL.000009.000002");
        throw new EnvelopeException(msg, null);
    }

    /**
     *  Envelope is not mime
     */
    public String getContentType()
    {
        return TYPE_VAL;
    }

    /**
     *  Is mime
     */
    public boolean isType()
    {
        if (cInfo == null)
            return false;

        IDataCursor c = cInfo.getCursor();
        String contentType = findKey(c, CONTENT_TYPE_KEY) ?
                 (String) c.getValue() : null;

        c.destroy();

        // Exact match only, unlike the prefix test in isHeaderContainer. "text/xml; charset=UTF-8"
        // is rejected here.
        if (TYPE_VAL.equalsIgnoreCase(contentType))
            return true;
        return false;
    }
}
