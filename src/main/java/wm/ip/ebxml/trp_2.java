/*
 * Helper services for sending ebXML messages: they turn a MIME stream into HTTP headers and body
 * or into an SMTP stream, build an HTTP URI, pick a protocol from a URI prefix, keep a counter
 * after the colon in userStatus, and test a response for a SOAP namespace. reliableDeliverDocument
 * chains them: it gets the bizdoc content and the receiver's delivery record through TN, then
 * either builds the URI, headers and configured extra headers and calls pub.client:http, or
 * prepends To and From and calls pub.client:smtp. Missing required inputs raise a
 * ServiceException, and other checked failures are wrapped in one.
 */
package wm.ip.ebxml;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import wm.ip.ebxml.resources.BundleUtil;

public final class trp_2 {

    public static final void additionalHttpHeaders(IData pipeline)
            throws ServiceException {

        // --- <<IS-START(additionalHttpHeaders)>> ---
        // @sigtype java 3.5
        String svcName = Config.getProperty("wm.ebxml.additionalHTTPHeadersSvc");
        // No service name, or one whose trimmed length is below 2, means the hook is off and the
        // pipeline is left unchanged.
        if ((svcName == null) || (svcName.trim().length() < 2)) {
            return;
        }

        try {
            NSName nsName = NSName.create(svcName);
            if (nsName == null) {
                throw new ServiceException(
                        "additionalHttpHeaders: cannot find service - "
                                + svcName);
            }

            IData s_pipeline = IDataFactory.create();
            Service.doInvoke(nsName, s_pipeline);

            // get additional headers
            Object names = ValuesEmulator.get(s_pipeline, "names");
            // Once a service is configured it must return names; none is an error, not an empty
            // set of headers.
            if (names == null) {
                throw new ServiceException(
                        "additionalHttpHeaders: no additional headers");
            }

            String[] nms = null;
            String[] vls = null;
            // names and values are parallel: either a pair of String arrays, or a single String
            // pair wrapped into one-element arrays. With an array of names and values missing or
            // shorter, the loop below throws, and that exception is wrapped into a
            // ServiceException.
            if (names instanceof String[]) {
                nms = (String[])names;
                vls = (String[])ValuesEmulator.get(s_pipeline, "values");
            } else if (names instanceof String) {
                nms = new String[1];
                nms[0] = (String)names;
                vls = new String[1];
                vls[0] = ValuesEmulator.getString(s_pipeline, "values");
            }

            if (nms == null) {
                throw new ServiceException(
                        "additionalHttpHeaders: additional headers have incorrent types");
            }

            // put additional headers into pipeline
            IData hh = (IData)ValuesEmulator.get(pipeline, "httpHeaders");
            if (hh == null) {
                throw new ServiceException(
                        "additionalHttpHeaders: missing httpHeaders");
            }

            // Example: names {"X-A","X-B"} with values {"1","2"} add X-A with 1 and X-B with 2 to
            // httpHeaders.
            for (int i = 0; i < nms.length; i++) {
                ValuesEmulator.put(hh, nms[i], vls[i]);
            }

        } catch (ServiceException se) {
            throw se;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        // --- <<IS-END>> ---
    }

    public static final void createHTTPMimeMsg(IData pipeline)
            throws ServiceException {

        // --- <<IS-START(createHTTPMimeMsg)>> ---
        // @sigtype java 3.5
        InputStream mimeStream = (InputStream)(ValuesEmulator.get(pipeline,
                "mimeStream"));
        // Missing inputs are reported through a bundle message filled with this service's name and
        // the missing key.
        if (mimeStream == null) {
            String[] params = new String[2];
            params[0] = "wm.ip.ebxml.trp:createHTTPMimeMsg";
            params[1] = "mimeStream";
            throw new ServiceException(BundleUtil.format(
                    "ESEBXL.000000.000002", params));
        }

        // Get MIME headers
        IData ihttpHeader = IDataFactory.create();

        InternetHeaders headers = null;
        try {
            // InternetHeaders reads the header block up to the blank line, leaving mimeStream at
            // the start of the body, so the MIME headers become HTTP headers and only the body is
            // sent as httpContentStream.
            headers = new InternetHeaders(mimeStream);

            Enumeration hh = headers.getAllHeaderLines();

            while (hh.hasMoreElements()) {
                String line = (String)hh.nextElement();
                int i = 0;
                // A header needs its colon after position 0. The value is what follows the colon,
                // without the whitespace around it: "Content-Type: text/xml" gives "text/xml".
                // Folded CR, LF and tab become spaces.
                if ((i = line.indexOf(':')) > 0) {
                    ValuesEmulator.put(ihttpHeader, line.substring(0, i),
                            line.substring(i + 1).trim().replace('\r', ' ').replace(
                                    '\n', ' ').replace('\t', ' '));
                }
            }
        }

        catch (MessagingException me) {
            // A MessagingException ends the service before anything is written to the pipeline.
            throw new ServiceException("wm.ip.ebxml.trp:createHTTPMimeMsg: "
                    + me.getMessage());
        }

        ValuesEmulator.remove(ihttpHeader, "Mime-Version");
        ValuesEmulator.remove(ihttpHeader, "content-transfer-encoding");

        try {
            // available() gives the count for what is left after the header block; for a
            // ByteArrayInputStream this is exactly the body length.
            ValuesEmulator.put(ihttpHeader, "Content-Length", Integer.toString(
                    mimeStream.available()));
        } catch (Exception e) {
            throw new ServiceException("wm.ip.ebxml.trp:createHTTPMimeMsg: "
                    + e.getMessage());
        }

        ValuesEmulator.put(pipeline, "httpHeaders", ihttpHeader);
        ValuesEmulator.put(pipeline, "httpContentStream", mimeStream);
        // --- <<IS-END>> ---
    }

    public static final void createHTTPURI(IData pipeline)
            throws ServiceException {

        // --- <<IS-START(createHTTPURI)>> ---
        // @sigtype java 3.5
        IDataCursor ic = pipeline.getCursor();
        // Each value is cast to String, so a non-String value throws ClassCastException.
        String host = ic.first("host") ? (String)ic.getValue() : null;
        String port = ic.first("port") ? (String)ic.getValue() : null;
        String service = ic.first("service") ? (String)ic.getValue() : null;
        String protocol = ic.first("protocol") ? (String)ic.getValue() : null;
        if ((host == null) || (port == null) || (service == null)
                || (protocol == null)) {
            ic.destroy();
            throw new ServiceException(
                    "wm.ip.ebxml.trp.createHTTPURI - missing host or port or service or prootocl");
        }
        // service is appended as is, with no separator, so it needs its own leading slash; the
        // result reads protocol, "://", host, ":", port, then service.
        ic.insertAfter("httpURI", protocol + "://" + host + ":" + port
                + service);
        ic.destroy();
        // --- <<IS-END>> ---
    }

    public static final void createSMTPMimeMsg(IData pipeline)
            throws ServiceException {

        // --- <<IS-START(createSMTPMimeMsg)>> ---
        // @sigtype java 3.5
        InputStream mimeStream = (InputStream)(ValuesEmulator.get(pipeline,
                "mimeStream"));

        String to = ValuesEmulator.getString(pipeline, "to");

        String from = ValuesEmulator.getString(pipeline, "from");

        if ((mimeStream == null) || (to == null) || (from == null)) {
            String[] params = new String[2];
            params[0] = "wm.ip.ebxml.trp:createSMTPMimeMsg";
            params[1] = "mimeStream or to or from";
            throw new ServiceException(BundleUtil.format(
                    "ESEBXL.000000.000002", params));
        }

        // The To and From lines end with a bare LF and are encoded with the platform default
        // charset; they sit in front of the MIME header block so the result reads as one header
        // section.
        String header = "To: " + to + "\n" + "From: " + from + "\n";
        // SequenceInputStream reads mimeStream only after the header bytes are used up, so nothing
        // is consumed until smtpMimeStream is read.
        InputStream emailStream = new SequenceInputStream(
                new ByteArrayInputStream(
                        header.getBytes()), mimeStream);

        ValuesEmulator.put(pipeline, "smtpMimeStream", emailStream);
        // --- <<IS-END>> ---
    }

    public static final void findProtocolType(IData pipeline)
            throws ServiceException {

        // --- <<IS-START(findProtocolType)>> ---
        // @sigtype java 3.5
        String uri = ValuesEmulator.getString(pipeline, "uri");

        if (uri == null) {
            String[] params = new String[2];
            params[0] = "wm.ip.ebxml.trp:findProtocolType";
            params[1] = "uri";
            throw new ServiceException(BundleUtil.format(
                    "ESEBXL.000000.000002", params));
        }

        // Prefix tests are case-sensitive: https matches http, while anything without an http or
        // ftp prefix, including an upper-case HTTP, falls to smtp.
        if (uri.startsWith("http")) {
            ValuesEmulator.put(pipeline, "protocol", "http");
        } else if (uri.startsWith("ftp")) {
            ValuesEmulator.put(pipeline, "protocol", "ftp");
        } else {
            ValuesEmulator.put(pipeline, "protocol", "smtp");
        }
        // --- <<IS-END>> ---
    }

    public static final void getNumber(IData pipeline)
            throws ServiceException {

        // --- <<IS-START(getNumber)>> ---
        // @sigtype java 3.5
        String status = ValuesEmulator.getString(pipeline, "userStatus");
        if (status == null) {
            String[] params = new String[2];
            params[0] = "wm.ip.ebxml.trp:getNumber";
            params[1] = "userStatus";
            throw new ServiceException(BundleUtil.format(
                    "ESEBXL.000000.000002", params));
        }

        int colonIndex = status.indexOf(":");
        // userStatus is read as text:N; with no colon, a colon at position 0, or a colon as the
        // last character, no number is written.
        if ((colonIndex < 1) || (colonIndex == (status.length() - 1))) {
            return;
        }

        String number = status.substring(colonIndex + 1);
        number = number.trim();

        int intNumber = 0;
        try {
            // Example: "sent: 3" trims to "3" and yields number "4". A tail that is not an integer
            // is ignored, and Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
            intNumber = Integer.parseInt(number);
            intNumber += 1;
            ValuesEmulator.put(pipeline, "number", Integer.toString(intNumber));
        } catch (Exception e) {
            ;
        } // do nothing

        return;
        // --- <<IS-END>> ---
    }

    public static final void getStatusString(IData pipeline)
            throws ServiceException {

        // --- <<IS-START(getStatusString)>> ---
        // @sigtype java 3.5
        String status = ValuesEmulator.getString(pipeline, "userStatus");
        String newStatus = ValuesEmulator.getString(pipeline, "newStatus");

        if (status == null) {
            String[] params = new String[2];
            params[0] = "wm.ip.ebxml.trp:getStatusString";
            params[1] = "userStatus";
            throw new ServiceException(BundleUtil.format(
                    "ESEBXL.000000.000002", params));
        }

        if (newStatus == null) {
            String[] params = new String[2];
            params[0] = "wm.ip.ebxml.trp:getStatusString";
            params[1] = "newStatus";
            throw new ServiceException(BundleUtil.format(
                    "ESEBXL.000000.000002", params));
        }

        // Everything after the first colon is replaced: "sent:3" with newStatus "4" becomes
        // "sent:4", and "sent" without a colon also becomes "sent:4".
        int colonIndex = status.indexOf(":");
        if (colonIndex < 0) {
            ValuesEmulator.put(pipeline, "userStatus", status + ":" + newStatus);
        } else {
            ValuesEmulator.put(pipeline, "userStatus",
                    status.substring(0, (colonIndex + 1)) + newStatus);
        }
        // --- <<IS-END>> ---
    }

    public static final void hasSynResponse(IData pipeline)
            throws ServiceException {

        // --- <<IS-START(hasSynResponse)>> ---
        // @sigtype java 3.5
        byte[] responseBytes = (byte[])ValuesEmulator.get(pipeline, "bytes");

        // Fewer than 10 bytes count as no response.
        if ((responseBytes == null) || (responseBytes.length < 10)) {
            ValuesEmulator.put(pipeline, "hasResponse", "false");
            return;
        }

        String s = new String(responseBytes);
        // Bytes are decoded with the platform default charset; a match counts only at an index
        // above 0, so a body starting with the namespace text gives false.
        if (s.indexOf("http://schemas.xmlsoap.org") > 0) {
            ValuesEmulator.put(pipeline, "hasResponse", "true");
        } else {
            ValuesEmulator.put(pipeline, "hasResponse", "false");
        }
        // --- <<IS-END>> ---
    }
    /**
     * One attempt to send the bizdoc's ebxml part, a whole MIME entity, to the receiver's delivery
     * address: http(s) through pub.client:http, failing on a status that is not 2xx, or smtp
     * through pub.client:smtp.
     */
    public static final void reliableDeliverDocument(IData pipeline)
            throws ServiceException {

        // --- <<IS-START(reliableDeliverDocument)>> ---
        // @sigtype java 3.5
        BizDocEnvelope bizdoc = (BizDocEnvelope)ValuesEmulator.get(pipeline, "bizdoc");
        if (bizdoc == null) {
            throw new ServiceException(BundleUtil.format("ESEBXL.000000.000002",
                    new String[] {"wm.ip.ebxml.trp:reliableDeliverDocument", "bizdoc"}));
        }
        try {
            IData content = IDataFactory.create();
            ValuesEmulator.put(content, "bizdoc", bizdoc);
            // The content key filled by TN.getContent is used as the mimeStream for either
            // transport.
            TN.getContent(content);
            IData delivery = IDataFactory.create();
            // Delivery settings are looked up by the receiver's profile ID; the Delivery record
            // supplies Protocol, Host, Port and Location.
            ValuesEmulator.put(delivery, "profileID", bizdoc.getReceiverId());
            TN.getDelivery(delivery);
            IData address = (IData)ValuesEmulator.get(delivery, "Delivery");
            if (address == null) {
                throw new ServiceException("wm.ip.ebxml.trp:reliableDeliverDocument - no delivery address");
            }
            IData msg = IDataFactory.create();
            ValuesEmulator.put(msg, "mimeStream", ValuesEmulator.get(content, "content"));
            String protocol = ValuesEmulator.getString(address, "Protocol");
            // Protocol is matched exactly, so a value in another case is reported as unsupported.
            if ("http".equals(protocol) || "https".equals(protocol)) {
                IData uri = IDataFactory.create();
                ValuesEmulator.put(uri, "host", ValuesEmulator.get(address, "Host"));
                ValuesEmulator.put(uri, "port", ValuesEmulator.get(address, "Port"));
                ValuesEmulator.put(uri, "protocol", protocol);
                ValuesEmulator.put(uri, "service", ValuesEmulator.get(address, "Location"));
                createHTTPURI(uri);
                createHTTPMimeMsg(msg);
                additionalHttpHeaders(msg);
                IData http = IDataFactory.create();
                ValuesEmulator.put(http, "url", ValuesEmulator.getString(uri, "httpURI"));
                ValuesEmulator.put(http, "headers", ValuesEmulator.get(msg, "httpHeaders"));
                ValuesEmulator.put(http, "data", ValuesEmulator.get(msg, "httpContentStream"));
                Service.doInvoke(NSName.create("pub.client:http"), http);
                String status = ValuesEmulator.getString(http, "status");
                // Only the first character of status is checked: 200 or 204 pass, while 301, 500
                // or a missing status throw.
                if (status == null || !status.startsWith("2")) {
                    throw new ServiceException("wm.ip.ebxml.trp:reliableDeliverDocument - HTTP status " + status);
                }
                // Only the HTTP path writes bytes, the response body, so hasSynResponse run on
                // this pipeline afterwards inspects it; the SMTP path writes nothing here.
                ValuesEmulator.put(pipeline, "bytes", ValuesEmulator.get(http, "body"));
            } else if ("smtp".equals(protocol)) {
                ValuesEmulator.put(msg, "to", ValuesEmulator.get(address, "Location"));
                // The sender address comes from the server property watt.server.email.from.
                ValuesEmulator.put(msg, "from", com.wm.util.Config.getProperty("ebxml@localhost", "watt.server.email.from"));
                createSMTPMimeMsg(msg);
                IData smtp = IDataFactory.create();
                ValuesEmulator.put(smtp, "mimeStream", ValuesEmulator.get(msg, "smtpMimeStream"));
                Service.doInvoke(NSName.create("pub.client:smtp"), smtp);
            } else {
                throw new ServiceException("wm.ip.ebxml.trp:reliableDeliverDocument - unsupported protocol " + protocol);
            }
        } catch (ServiceException se) {
            throw se;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        // --- <<IS-END>> ---
    }

    // --- <<IS-START-SHARED>> ---
    static final trp_2 _instance = new trp_2();

    static trp_2 _cast(Object o) {

        return (trp_2)o;
    }

    static trp_2 _newInstance() {

        return new trp_2();
    }
    // --- <<IS-END-SHARED>> ---
}
