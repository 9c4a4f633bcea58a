/*
 * Checks outbound delivery against a local HTTP server on a loopback port that the system picks. A
 * receiver partner's primary destination points at that server. The handler records each request
 * as "Content-Type|X-Trace|body" and answers with the shared status field, which each test sets
 * before delivering. A system property makes the delivery call extraHeaders for added HTTP
 * headers. The server, the partner and the property are set up once for the class, and the server
 * and property are removed afterwards.
 */
package wm.ip.ebxml;

import static org.junit.jupiter.api.Assertions.*;
import static wm.ip.ebxml.Fixtures.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.profile.Destination;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import wm.ip.ebxml.doc.ebXMLEnvelopeDocType;

/** Reliable delivery of an outbound message through the delivery service startup registers. */
public class ReliableDeliveryTest {
    static HttpServer server;
    /**
     * Written by server threads while the test thread reads it, hence a copy-on-write list.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Read by the handler on each request, so every test sets it before sending.
     */
    static int status = 200;
    static String receiver;

    /** The service wm.ebxml.additionalHTTPHeadersSvc names in these tests. */
    public static void extraHeaders(IData pipeline) {
        // names and values are parallel arrays; X-Trace: t-1 is added to each delivery request and
        // shows up as the second recorded field.
        ValuesEmulator.put(pipeline, "names", new String[] {"X-Trace"});
        ValuesEmulator.put(pipeline, "values", new String[] {"t-1"});
    }

    @BeforeAll
    static void startServer() throws Exception {
        start();
        // Port 0 lets the system choose a free port, which is read back below for the destination.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ebxml", x -> {
            requests.add(x.getRequestHeaders().getFirst("Content-Type") + "|" + x.getRequestHeaders().getFirst("X-Trace")
                    + "|" + new String(x.getRequestBody().readAllBytes()));
            // A length of -1 sends the status with no response body.
            x.sendResponseHeaders(status, -1);
            x.close();
        });
        server.start();
        // The receiver's only destination is a primary HTTP address at the local server's /ebxml
        // context.
        receiver = partner(false, "Active", null, new Destination[] {dest("http", "127.0.0.1",
            Integer.toString(server.getAddress().getPort()), "/ebxml", true)}, "URI", "urn:example:receiver");
        System.setProperty("wm.ebxml.additionalHTTPHeadersSvc", "wm.ip.ebxml.ReliableDeliveryTest:extraHeaders");
    }

    @AfterAll
    static void stopServer() {
        System.clearProperty("wm.ebxml.additionalHTTPHeadersSvc");
        server.stop(0);
    }

    static BizDocEnvelope outbound() throws Exception {
        BizDocEnvelope doc = new BizDocEnvelope(ebXMLEnvelopeDocType.createDefaultDocType());
        doc.setReceiverId(receiver);
        // The content part starts with its own Content-Type line and a blank line before the MIME
        // body with boundary B. The delivery test expects that type in the request header and the
        // request body to start at --B.
        doc.addContentPart("ebxml", "multipart/related", ("Content-Type: multipart/related; type=\"text/xml\";"
                + " boundary=\"B\"\r\n\r\n--B\r\nContent-Type: text/xml\r\n\r\n<x/>\r\n--B--\r\n").getBytes(), 0);
        return doc;
    }

    @Test
    void documentIsPostedWithItsMimeAndAdditionalHeaders() throws Exception {
        requests.clear();
        status = 200;
        IData r = invoke("wm.tn.delivery:deliver", "bizdoc", outbound(), "serviceName", "ebXML");
        assertEquals("success", ValuesEmulator.getString(r, "status"));
        assertEquals(1, requests.size());
        // The split limit of 3 keeps any '|' inside the body in the third field.
        String[] req = requests.get(0).split("\\|", 3);
        assertTrue(req[0].startsWith("multipart/related") && req[0].contains("boundary"), req[0]);
        assertEquals("t-1", req[1]);
        assertTrue(req[2].startsWith("--B") && req[2].contains("<x/>"), req[2]);
    }

    @Test
    void refusedDeliveryIsLoggedAndTriedOnceMoreOnTheLastRetry() throws Exception {
        requests.clear();
        // Every attempt in this test is answered with 500.
        status = 500;
        BizDocEnvelope doc = outbound();
        // Even with no retries remaining the service sends twice, per this test's expectation, and
        // logs the refusal against the document.
        invoke("wm.ip.ebxml.TN:reliableDelivery", "bizdoc", doc, "retriesRemaining", "0", "time", "10");
        assertEquals(2, requests.size());
        assertTrue(wm.tn_2.getEntries().stream().anyMatch(e -> doc.getInternalId().equals(e.getRelatedDocId())
                && e.getFullMessage().contains("500")));
    }
}
