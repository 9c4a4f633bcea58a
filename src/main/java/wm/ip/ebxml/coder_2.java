/*
 * Decodes a received ebXML message in stages that pass values through the pipeline.
 * decodeHeaderDoc splits the MIME stream into the root part's headers and content and keeps the
 * whole parsed message as envMimeData; createNodeAndRec parses header XML into a node and a
 * prefixed record; validateHeaderDoc lists missing MessageHeader elements. decodePayload reads
 * envMimeData, so it needs decodeHeaderDoc to have succeeded first, and uncompressPayloads then
 * rewrites its payload_contents. Both decoding services find the root through the shared
 * rootIndex, so the payload list is exactly the parts that are not the root.
 */
package wm.ip.ebxml;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.mime.MimeData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.xml.Document;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import wm.ip.ebxml.coder.HeaderDecoder;

/**
 * Services of folder wm.ip.ebxml.coder: decoding the received MIME message and its SOAP header.
 */
public final class coder_2 {

    /** Namespace URIs by the prefixes the header record uses. */
    static final String[][] PREFIXES = {
        {"soap", "http://schemas.xmlsoap.org/soap/envelope/"},
        {"dsig", "http://www.w3.org/2000/09/xmldsig#"},
        {"xlink", "http://www.w3.org/1999/xlink"}};

    /**
     * The eb prefix maps to EB_V10 unless getNamespacesDecl reports version "2.0", in which case
     * it maps to EB_V20.
     */
    static final String EB_V10 = "http://www.ebxml.org/namespaces/messageHeader";
    static final String EB_V20 = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd";

    /**
     * Parses the whole message on stream. The root part is the one whose Content-ID matches the
     * start parameter, else the first.
     */
    public static final void decodeHeaderDoc(IData pipeline) throws ServiceException {
        // --- <<IS-START(decodeHeaderDoc)>> ---
        // @sigtype java 3.5
        InputStream stream = (InputStream) ValuesEmulator.get(pipeline, "stream");
        // A failure here is not thrown but reported as an errorMsg record with errorCode
        // MimeProblem, so the caller can answer with an ebXML error; any outputs put before the
        // failing step stay in the pipeline.
        try {
            MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), stream);
            // A message that is not multipart fails this cast, and the catch turns that into a
            // MimeProblem like any other decoding failure.
            MimeMultipart mp = (MimeMultipart) msg.getContent();
            BodyPart root = mp.getBodyPart(rootIndex(msg, mp));
            ValuesEmulator.put(pipeline, "header_header", headers(root));
            ValuesEmulator.put(pipeline, "header_content", root.getInputStream());
            // The MimeMessage constructor has already read the whole stream, so envMimeData is how
            // decodePayload reaches the payload parts without the original stream.
            ValuesEmulator.put(pipeline, "envMimeData", new MimeData(msg));
        } catch (Exception e) {
            IData error = IDataFactory.create();
            ValuesEmulator.put(error, "errorCode", "MimeProblem");
            ValuesEmulator.put(error, "severity", "Error");
            ValuesEmulator.put(error, "location", "/soap:Envelope");
            ValuesEmulator.put(error, "errorMessage", "Cannot decode the MIME envelope: " + e.getMessage());
            ValuesEmulator.put(pipeline, "errorMsg", error);
        }
        // --- <<IS-END>> ---
    }

    /**
     * Parses headerStream into the host's Document and turns the Envelope element's content into
     * the header record, with the prefixes soap, eb, dsig and xlink.
     */
    public static final void createNodeAndRec(IData pipeline) throws ServiceException {
        // --- <<IS-START(createNodeAndRec)>> ---
        // @sigtype java 3.5
        try {
            // Parsed with the host's Document class, so the same node can be handed to the
            // wm.ip.ebxml and pub.xml services below.
            Document node = Document.parse((InputStream) ValuesEmulator.get(pipeline, "headerStream"));
            IData ns = IDataFactory.create();
            ValuesEmulator.put(ns, "node", node);
            // getNamespacesDecl runs on a record of its own holding only the node; only its
            // version output is used, and it stays null when the service sets none.
            Service.doInvoke(NSName.create("wm.ip.ebxml.coder.util:getNamespacesDecl"), ns);
            String version = ValuesEmulator.getString(ns, "version");

            IData nsDecls = IDataFactory.create();
            for (int i = 0; i < PREFIXES.length; i++) {
                ValuesEmulator.put(nsDecls, PREFIXES[i][0], PREFIXES[i][1]);
            }
            // Example: version "2.0" selects EB_V20, while null, "1.0" or any other value selects
            // EB_V10.
            ValuesEmulator.put(nsDecls, "eb", "2.0".equals(version) ? EB_V20 : EB_V10);
            IData in = IDataFactory.create();
            ValuesEmulator.put(in, "node", node);
            ValuesEmulator.put(in, "nsDecls", nsDecls);
            // The record comes back under "document" with keys built from the prefixes in nsDecls,
            // which is why the envelope is then read under the key soap:Envelope.
            Service.doInvoke(NSName.create("pub.xml:xmlNodeToDocument"), in);
            IData doc = (IData) ValuesEmulator.get(in, "document");

            ValuesEmulator.put(pipeline, "headerNode", node);
            ValuesEmulator.put(pipeline, "headerRec", ValuesEmulator.get(doc, "soap:Envelope"));
            // With no version found, headerVersion is left unset rather than put as null.
            if (version != null) {
                ValuesEmulator.put(pipeline, "headerVersion", version);
            }
        } catch (Exception e) {
            // Unlike decodeHeaderDoc, this stage throws on any parse or invocation failure.
            throw new ServiceException(e);
        }
        // --- <<IS-END>> ---
    }

    /**
     * Checks that the MessageHeader holds its required parts; each missing one is an errors
     * entry.
     */
    public static final void validateHeaderDoc(IData pipeline) throws ServiceException {
        // --- <<IS-START(validateHeaderDoc)>> ---
        // @sigtype java 3.5
        IData header = doc_2.messageHeader((IData) ValuesEmulator.get(pipeline, "header_rec"));
        // Paths use the prefixed keys of the header record, and doc_2.find takes the first element
        // at each repeated step. Example: "eb:From/eb:PartyId" is reported with pathName
        // /Envelope/Header/MessageHeader/From/PartyId.
        String[] required = {"eb:From/eb:PartyId", "eb:To/eb:PartyId", "eb:CPAId", "eb:ConversationId",
            "eb:Service", "eb:Action", "eb:MessageData/eb:MessageId", "eb:MessageData/eb:Timestamp"};
        java.util.Vector errors = new java.util.Vector();
        for (int i = 0; i < required.length; i++) {
            // With no MessageHeader at all, every one of the eight paths is reported as missing.
            if (header == null || doc_2.find(header, required[i]) == null) {
                IData error = IDataFactory.create();
                ValuesEmulator.put(error, "pathName", "/Envelope/Header/MessageHeader/"
                        + required[i].replace("eb:", ""));
                ValuesEmulator.put(error, "errorCode", "MissingElement");
                ValuesEmulator.put(error, "errorMessage", required[i] + " is required");
                errors.addElement(error);
            }
        }
        // errors is left unset when nothing is missing, so callers must test for its presence, not
        // for an empty array.
        if (errors.size() > 0) {
            IData[] ea = new IData[errors.size()];
            errors.copyInto(ea);
            ValuesEmulator.put(pipeline, "errors", ea);
        }
        // --- <<IS-END>> ---
    }

    /**
     * Every part of envMimeData but the root, as parallel payload_headers and payload_contents.
     */
    public static final void decodePayload(IData pipeline) throws ServiceException {
        // --- <<IS-START(decodePayload)>> ---
        // @sigtype java 3.5
        Object mimeData = ValuesEmulator.get(pipeline, "envMimeData");
        // Returns with no payload keys set when decodeHeaderDoc failed or never ran.
        if (!(mimeData instanceof MimeData)) {
            return;
        }
        try {
            // _thisPart holds the message decodeHeaderDoc wrapped, so the cast to MimeMessage
            // matches what was stored there.
            MimeMessage msg = (MimeMessage) ((MimeData) mimeData)._thisPart;
            MimeMultipart mp = (MimeMultipart) msg.getContent();
            int root = rootIndex(msg, mp);
            // One slot fewer than the part count, because the root is skipped; a message with only
            // the root gives empty arrays.
            IData[] headers = new IData[mp.getCount() - 1];
            Object[] contents = new Object[headers.length];
            // j advances only for parts that are not the root, so both arrays stay dense and
            // parallel. Example: with 3 parts and root at index 1, parts 0 and 2 land at indexes 0
            // and 1.
            for (int i = 0, j = 0; i < mp.getCount(); i++) {
                if (i != root) {
                    headers[j] = headers(mp.getBodyPart(i));
                    contents[j++] = mp.getBodyPart(i).getInputStream();
                }
            }
            ValuesEmulator.put(pipeline, "payload_headers", headers);
            ValuesEmulator.put(pipeline, "payload_contents", contents);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        // --- <<IS-END>> ---
    }

    /**
     * A payload in the zip form of util:getCompressedStream (one entry, "data") is replaced by its
     * uncompressed content; the others stay.
     */
    public static final void uncompressPayloads(IData pipeline) throws ServiceException {
        // --- <<IS-START(uncompressPayloads)>> ---
        // @sigtype java 3.5
        Object[] contents = (Object[]) ValuesEmulator.get(pipeline, "payload_contents");
        // With no payload_contents there is nothing to uncompress and the pipeline is left as it
        // is.
        if (contents == null) {
            return;
        }
        IData in = IDataFactory.create();
        ValuesEmulator.put(in, "contents", contents);
        // The loop indexes dataStreams by the same i as contents, so the two arrays are taken to
        // be parallel.
        util.getStreamFromContents(in);
        InputStream[] streams = (InputStream[]) ValuesEmulator.get(in, "dataStreams");
        Object[] result = new Object[contents.length];
        for (int i = 0; i < contents.length; i++) {
            // The original content is the default, so a payload that is not a zip, or whose check
            // fails, keeps its entry.
            result[i] = contents[i];
            try {
                // The payload is read fully into bytes so it can be used twice: once to inspect
                // the zip entries and once as the input to getUncompressedStream.
                byte[] bytes = HeaderDecoder.getBytes(streams[i]);
                java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new ByteArrayInputStream(bytes));
                java.util.zip.ZipEntry entry = zip.getNextEntry();
                // Only a zip holding exactly one entry named "data" is uncompressed; a zip with
                // another name or a second entry stays as it was.
                if (entry != null && "data".equals(entry.getName()) && zip.getNextEntry() == null) {
                    IData u = IDataFactory.create();
                    ValuesEmulator.put(u, "compressedStream", new ByteArrayInputStream(bytes));
                    util.getUncompressedStream(u);
                    // The uncompressed payload is stored as a byte array, not as a stream.
                    result[i] = HeaderDecoder.getBytes((InputStream) ValuesEmulator.get(u, "stream"));
                }
            } catch (Exception e) {
                // not a zip: the content stays as it is
            }
        }
        // The array keeps its length and order, so it stays aligned with payload_headers.
        ValuesEmulator.put(pipeline, "payload_contents", result);
        // --- <<IS-END>> ---
    }

    // --- <<IS-START-SHARED>> ---
    /** The index of the part whose Content-ID matches the message's start parameter, else 0. */
    static int rootIndex(MimeMessage msg, MimeMultipart mp) throws MessagingException {
        // The start parameter comes from the message's own Content-Type; when it is missing the
        // loop never runs and 0 is returned.
        String start = new ContentType(msg.getContentType()).getParameter("start");
        for (int i = 0; start != null && i < mp.getCount(); i++) {
            String[] cid = mp.getBodyPart(i).getHeader("Content-ID");
            // Both sides are stripped, so a Content-ID of "<abc>" matches start=abc; only the
            // first Content-ID value of each part is compared.
            if (cid != null && strip(cid[0]).equals(strip(start))) {
                return i;
            }
        }
        // Also reached when start is set but no part's Content-ID matches it.
        return 0;
    }

    /** The ID without its enclosing angle brackets. */
    static String strip(String id) {
        if (id == null) {
            return null;
        }
        id = id.trim();
        // Example: " <abc> " becomes "abc", while "<abc" keeps its bracket, since both ends must
        // be present.
        return (id.startsWith("<") && id.endsWith(">")) ? id.substring(1, id.length() - 1) : id;
    }

    /** The part's MIME headers, in order. */
    static IData headers(Part part) throws MessagingException {
        IData h = IDataFactory.create();
        IDataCursor c = h.getCursor();
        // Inserting after the cursor keeps the headers in message order, and a header name that
        // occurs twice becomes two keys of that name.
        for (Enumeration e = part.getAllHeaders(); e.hasMoreElements();) {
            Header header = (Header) e.nextElement();
            c.insertAfter(header.getName(), header.getValue());
        }
        // The cursor is released before the record is returned.
        c.destroy();
        return h;
    }
    // --- <<IS-END-SHARED>> ---
}
