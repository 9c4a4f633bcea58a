/*
 * Tests the trp transport helpers together with util:setResponse, each through the fixture invoke
 * call. The tests cover splitting a MIME entity into HTTP headers and a body, prefixing To and
 * From lines for SMTP, building HTTP URIs, finding the protocol from a URI, reading and rewriting
 * the counter in a user status, detecting a SOAP response, and merging extra HTTP headers.
 * headerSvc is called by the server once the header-service property names it, and it answers with
 * whatever the test last stored in the static reply field. The test saves the property's old value
 * and restores it in a finally block.
 */
package wm.ip.ebxml;

import static org.junit.jupiter.api.Assertions.*;
import static wm.ip.ebxml.Fixtures.*;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The transport helpers of folder wm.ip.ebxml.trp (class trp_2) and util:setResponse. */
public class TransportHelpersTest {
    /**
     * Prefix of every trp service name used in this class.
     */
    static final String TRP = "wm.ip.ebxml.trp:";

    static String read(Object stream) throws Exception {
        // Reads the whole stream in the platform default charset; anything that is not an
        // InputStream fails the cast.
        return new String(((InputStream) stream).readAllBytes());
    }

    @Test
    void httpMessageSplitsMimeEntityIntoHeadersAndBody() throws Exception {
        IData p = invoke(TRP + "createHTTPMimeMsg", "mimeStream", in("Mime-Version: 1.0\r\n"
                + "Content-Type: multipart/related;\r\n\tboundary=\"b1\"\r\n"
                + "content-transfer-encoding: binary\r\nContent-ID: <m1>\r\n\r\nBODY"));
        IData h = (IData) get(p, "httpHeaders");
        // Mime-Version and content-transfer-encoding dropped, folding turned into spaces.
        assertRecord(h, "Content-Type", "multipart/related;   boundary=\"b1\"", "Content-ID", "<m1>",
                "Content-Length", "4");
        assertEquals("BODY", read(get(p, "httpContentStream")));

        // Calling without mimeStream fails, and the message names the missing input.
        ServiceException e = assertThrows(ServiceException.class, () -> invoke(TRP + "createHTTPMimeMsg"));
        assertTrue(e.getMessage().contains("missing mimeStream"));
    }

    @Test
    void setResponseSendsBodyWithItsHeaders() throws Exception {
        for (String key : new String[] {"bytes", "stream"}) {
            // Each iteration gets a fresh InvokeState, so the response from the bytes case cannot
            // be seen by the stream case.
            InvokeState.setCurrentState(new InvokeState());
            byte[] msg = "Content-Type: text/xml\r\n\r\n<ok/>".getBytes();
            // The same message is passed once as a byte array and once as a stream under the
            // matching key.
            invoke("wm.ip.ebxml.util:setResponse", key, key.equals("bytes") ? msg : new ByteArrayInputStream(msg));
            InvokeState s = InvokeState.getCurrentState();
            assertEquals("<ok/>", new String(s.getResponse()));
            assertEquals(200, s.getHttpResponseHeader().getResponseCode());
            // Only Content-Type comes from the message; Content-Length is 5, the byte count of
            // "<ok/>".
            assertEquals(Map.of("Content-Type", "text/xml", "Content-Length", "5"),
                    s.getHttpResponseHeader().getFields());
        }
    }

    @Test
    void smtpMessageAndHttpUri() throws Exception {
        IData p = invoke(TRP + "createSMTPMimeMsg", "mimeStream", in("Content-Type: text/xml\r\n\r\n<a/>"),
                "to", "b@y", "from", "a@x");
        // To and From are prepended with bare "\n" line ends, while the original CRLF lines are
        // kept as they were.
        assertEquals("To: b@y\nFrom: a@x\nContent-Type: text/xml\r\n\r\n<a/>", read(get(p, "smtpMimeStream")));
        // Calling without "from" is refused.
        assertThrows(ServiceException.class, () -> invoke(TRP + "createSMTPMimeMsg", "mimeStream", in("x"), "to", "b@y"));

        p = invoke(TRP + "createHTTPURI", "host", "h", "port", "8443", "service", "/msh", "protocol", "https");
        assertEquals("https://h:8443/msh", get(p, "httpURI"));
        // A missing port is refused rather than left out of the URI.
        assertThrows(ServiceException.class, () -> invoke(TRP + "createHTTPURI", "host", "h", "service", "/",
                "protocol", "http"));
    }

    @Test
    void protocolIsFoundByPrefix() throws Exception {
        // "https" counts as "http" and "mailto" as "smtp", so the type comes from the start of the
        // URI.
        Map<String, String> cases = Map.of("https://h/x", "http", "ftp://h", "ftp", "mailto:a@b", "smtp");
        for (Map.Entry<String, String> c : cases.entrySet()) {
            assertEquals(c.getValue(), get(invoke(TRP + "findProtocolType", "uri", c.getKey()), "protocol"));
        }
        // Calling without uri is refused.
        assertThrows(ServiceException.class, () -> invoke(TRP + "findProtocolType"));
    }

    @Test
    void statusCounterAfterColon() throws Exception {
        // The number after the colon is trimmed and increased by one, so "Sent: 2 " gives "3".
        assertEquals("3", get(invoke(TRP + "getNumber", "userStatus", "Sent: 2 "), "number"));
        for (String s : new String[] {"Sent", "Sent:", "Sent:x"}) {
            // No colon, nothing after the colon, or text that is not a number all give null; the
            // status is used as the assertion message.
            assertNull(get(invoke(TRP + "getNumber", "userStatus", s), "number"), s);
        }
        assertThrows(ServiceException.class, () -> invoke(TRP + "getNumber"));

        // An existing counter is replaced, so "Sent:2" with new status "3" becomes "Sent:3".
        assertEquals("Sent:3", get(invoke(TRP + "getStatusString", "userStatus", "Sent:2", "newStatus", "3"), "userStatus"));
        // A status without a counter gets ":" and the new status appended.
        assertEquals("Sent:3", get(invoke(TRP + "getStatusString", "userStatus", "Sent", "newStatus", "3"), "userStatus"));
        // getStatusString needs both userStatus and newStatus, and fails if either is missing.
        assertThrows(ServiceException.class, () -> invoke(TRP + "getStatusString", "userStatus", "Sent"));
        assertThrows(ServiceException.class, () -> invoke(TRP + "getStatusString", "newStatus", "3"));
    }

    @Test
    void synchronousResponseNeedsSoapNamespaceAfterStart() throws Exception {
        String env = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"/>";
        // Bytes holding a SOAP envelope element with its namespace count as a synchronous
        // response.
        assertEquals("true", get(invoke(TRP + "hasSynResponse", "bytes", env.getBytes()), "hasResponse"));
        // Neither XML without the namespace nor the bare start of the namespace URI on its own
        // counts as a response.
        for (Object b : new Object[] {"<a/>".getBytes(), "http://schemas.xmlsoap.org".getBytes()}) {
            assertEquals("false", get(invoke(TRP + "hasSynResponse", "bytes", b), "hasResponse"));
        }
    }

    /** What the header service named by wm.ebxml.additionalHTTPHeadersSvc gives: names, values. */
    static Object[] reply;

    /**
     * Called by name through the property; if reply[0] is null it adds nothing, which the first
     * bad case at 513 relies on.
     */
    public static void headerSvc(IData pipeline) {
        if (reply[0] != null) {
            ValuesEmulator.put(pipeline, "names", reply[0]);
            ValuesEmulator.put(pipeline, "values", reply[1]);
        }
    }

    @Test
    void additionalHeadersComeFromConfiguredService() throws Exception {
        // Clears the property and keeps its old value, which the finally block puts back.
        String old = setProperty("wm.ebxml.additionalHTTPHeadersSvc", null);
        try {
            invoke(TRP + "additionalHttpHeaders"); // unset: nothing to do, not even httpHeaders needed
            // From here on, header requests go to headerSvc, with names and values taken from
            // reply.
            setProperty("wm.ebxml.additionalHTTPHeadersSvc", "wm.ip.ebxml.TransportHelpersTest:headerSvc");

            IData hh = IDataFactory.create();
            ValuesEmulator.put(hh, "SOAPAction", "ebXML");
            // SOAPAction already holds "ebXML"; the reply gives two names with two values, and the
            // value from the service overwrites it.
            reply = new Object[] {new String[] {"X-A", "SOAPAction"}, new String[] {"1", "\"x\""}};
            invoke(TRP + "additionalHttpHeaders", "httpHeaders", hh);
            assertRecord(hh, "SOAPAction", "\"x\"", "X-A", "1");
            // A single name and value given as plain strings, not arrays, are also accepted.
            reply = new Object[] {"X-B", "2"};
            invoke(TRP + "additionalHttpHeaders", "httpHeaders", hh);
            assertEquals("2", get(hh, "X-B"));

            // Rejected replies: no names or values at all, two names against one value, and a name
            // that is not a string.
            Object[][] bad = {{null, null}, {new String[] {"X-A", "X-C"}, new String[] {"1"}}, {1, "1"}};
            for (Object[] r : bad) {
                reply = r;
                assertThrows(ServiceException.class, () -> invoke(TRP + "additionalHttpHeaders", "httpHeaders", hh));
            }
            // A valid reply, so the failure that follows can only come from the missing
            // httpHeaders.
            reply = new Object[] {"X-B", "2"};
            ServiceException e = assertThrows(ServiceException.class, () -> invoke(TRP + "additionalHttpHeaders"));
            assertTrue(e.getMessage().contains("missing httpHeaders"));
        } finally {
            setProperty("wm.ebxml.additionalHTTPHeadersSvc", old);
        }
    }
}
