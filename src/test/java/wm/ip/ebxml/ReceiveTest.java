/*
 * Tests that post ebXML messages through Fixtures.post to MSH:receive, then check what was stored:
 * document type, sender and receiver IDs, user status and content parts. The package is started
 * once for the class. Settings that a test switches on are system properties, cleared after each
 * test so they do not carry into the next one. received() asserts a 200 reply and returns the
 * newest document stored under the message ID, so a test that posts the same ID twice sees the
 * second document.
 */
package wm.ip.ebxml;

import static org.junit.jupiter.api.Assertions.*;
import static wm.ip.ebxml.Fixtures.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.HttpListener;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import wm.ip.ebxml.doc.ebXMLEnvelopeDocType;

/** Receiving an ebXML message over HTTP through the registered handler and MSH:receive. */
public class ReceiveTest {
    /**
     * Set by archive() when the rejected-message archive service is called. It is not reset
     * between tests, so it holds the last pipeline archived in the JVM.
     */
    static IData archived;

    /** The service wm.ebxml.archiveRejectedMsgSvc names in these tests. */
    public static void archive(IData pipeline) {
        archived = pipeline;
    }

    @BeforeAll
    static void startPackage() throws Exception {
        start();
    }

    @AfterEach
    void clearSettings() {
        // These are exactly the properties the tests here set; a test that sets another one must
        // add it to this list, or the setting leaks into later tests.
        for (String p : new String[] {"wm.ebxml.maxSize", "wm.ebxml.inboundValidation",
            "wm.ebxml.archiveRejectedMsgSvc", "watt.security.ssl.cadir"}) {
            System.clearProperty(p);
        }
    }

    static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    static BizDocEnvelope received(String messageId, byte[] body) {
        HttpListener.Response r = post(CONTENT_TYPE, body);
        // The reply body is the failure message, so a SOAP error shows up in the assertion output.
        assertEquals(200, r.status, text(r.body));
        List<BizDocEnvelope> docs = docs(messageId);
        // Takes the last match, the newest; if nothing was stored, get(-1) throws.
        return docs.get(docs.size() - 1);
    }

    static byte[] payloadMessage(String messageId, byte[]... payloads) {
        // The envelope's manifest count equals the number of payloads, so every reference has its
        // part, and the From party is the known partner.
        return multipart(envelope(messageId, PARTNER_URI, "urn:orders", "NewOrder", "cpa-1", payloads.length),
                payloads);
    }

    @Test
    void payloadMessageIsStoredAndItsRepeatMarkedDuplicated() throws Exception {
        byte[] body = payloadMessage("order-1", "<order>1</order>".getBytes(), "<order>2</order>".getBytes());
        BizDocEnvelope doc = received("order-1", body);
        assertEquals("ebXML v1.0 Payload", doc.getDocType().getName());
        assertEquals(partnerId, doc.getSenderId());
        assertEquals(hostId, doc.getReceiverId());
        assertEquals("Payload", doc.getUserStatus());
        assertNotNull(doc.getConversationId());
        StringBuilder names = new StringBuilder();
        for (BizDocContentPart p : doc.getContentParts()) {
            // Angle brackets are stripped so that Content-ID <payload-1> compares as payload-1;
            // the appended space explains the trailing space in the expected string.
            names.append(p.getPartName().replaceAll("[<>]", "")).append(' ');
        }
        assertEquals("ebxml Envelope payload-1 payload-2 ", names.toString());
        // Part order is ebxml, Envelope, payload-1, payload-2, so index 3 is the second payload.
        assertEquals("<order>2</order>", text(doc.getContentParts()[3].getBytes()));

        // Posting the identical body again stores a second document with status Duplicated instead
        // of rejecting it.
        assertEquals("Duplicated", received("order-1", body).getUserStatus());
        assertEquals(2, docs("order-1").size());
    }

    @Test
    void pingIsStoredAsDefaultTypeAndTextXmlIsReceived() throws Exception {
        // A Ping to the message service with no payloads is stored under the default type.
        assertEquals("ebXML v1.0 Default",
                received("ping-1", multipart(envelope("ping-1", PARTNER_URI, MSG_SERVICE, "Ping", "cpa-1", 0)))
                        .getDocType().getName());

        // A bare text/xml envelope with no MIME wrapper is accepted and stored like a multipart
        // message.
        HttpListener.Response r = post("text/xml", envelope("xml-1", PARTNER_URI, "urn:orders", "NewOrder", "cpa-1", 0)
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(200, r.status, text(r.body));
        assertEquals("Payload", docs("xml-1").get(0).getUserStatus());
        // the header is read back in the encoding its declaration names
        r = post("text/xml", envelope("xml-\u00e4", PARTNER_URI, "urn:orders", "NewOrder", "cpa-1", 0)
                .replace("UTF-8", "ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(200, r.status, text(r.body));
        // Finding one document under the ID containing ä shows that its single ISO-8859-1 byte was
        // decoded as that character.
        assertEquals(1, docs("xml-\u00e4").size());
    }

    @Test
    void unknownSenderGetsSoapErrorAndIsArchived() throws Exception {
        // Names ReceiveTest.archive as the archive service, so the rejected message reaches the
        // archived field.
        System.setProperty("wm.ebxml.archiveRejectedMsgSvc", "wm.ip.ebxml.ReceiveTest:archive");
        byte[] body = multipart(envelope("who-1", "urn:example:nobody", "urn:orders", "NewOrder", "cpa-1", 0));
        HttpListener.Response r = post(CONTENT_TYPE, body);
        assertEquals(500, r.status);
        String reply = text(r.body);
        // The error list points at the From element, because the sender party matches no profile.
        assertTrue(reply.contains("eb:ErrorList") && reply.contains("/Envelope/Header/MessageHeader/From"), reply);
        assertTrue(docs("who-1").isEmpty());
        // archived is read straight after post returns, so the archive call must have completed
        // within the request.
        InputStream archivedStream = (InputStream) ValuesEmulator.get(archived, "stream");
        assertTrue(text(archivedStream.readAllBytes()).contains("urn:example:nobody"));
    }

    @Test
    void signedMessageVerifiesAndATamperedOneIsInError(@TempDir Path trusted) throws Exception {
        java.security.KeyPair signer = keys("RSA");
        // The trusted directory gets a self-issued CA certificate whose subject equals cert()'s
        // issuer, so the partner certificate below chains to it.
        Files.write(trusted.resolve("ca.der"), cert("CN=Test CA", ca().getPublic()));
        System.setProperty("watt.security.ssl.cadir", trusted.toString());
        byte[] payload = "<order>signed</order>".getBytes();
        // Signs the envelope together with the cid:payload-1 data using the partner key and embeds
        // the partner's certificate. The same payload bytes must be posted later for verification
        // to succeed.
        IData signed = invoke("wm.ip.ebxml.sig.util:sign", "envStream",
                in(envelope("signed-1", PARTNER_URI, "urn:orders", "NewOrder", "cpa-1", 1)),
                "sigPositionIndex", "1", "uris", new String[] {"cid:payload-1"},
                "dataStreams", new Object[] {new ByteArrayInputStream(payload)},
                "signerPrivateKey", signer.getPrivate().getEncoded(),
                "verifyingCertificate", cert("CN=Partner", signer.getPublic()), "version", "1.0");
        // The message ID, which also appears inside the ConversationId, becomes a %s marker so the
        // same signed text can be posted under another ID.
        String envelope = text(((InputStream) ValuesEmulator.get(signed, "signedStream")).readAllBytes())
                .replace("signed-1", "%s");
        assertTrue(envelope.contains("dsig:Signature"));

        assertEquals("Payload", received("signed-1", multipart(envelope.replace("%s", "signed-1"), payload))
                .getUserStatus());
        // Changing the ID after signing alters the signed header, so the message is still stored
        // but its status is MessageInError.
        assertEquals("MessageInError", received("signed-2", multipart(envelope.replace("%s", "signed-2"), payload))
                .getUserStatus());
    }

    @Test
    void compressedPayloadArrivesUncompressed() throws Exception {
        IData zip = invoke("wm.ip.ebxml.util:getCompressedStream", "stream",
                in("<order>zipped</order>"));
        byte[] compressed = ((InputStream) ValuesEmulator.get(zip, "compressedStream")).readAllBytes();
        BizDocEnvelope doc = received("zip-1", payloadMessage("zip-1", compressed));
        // Index 2 is the first payload, and it holds the uncompressed text, not the compressed
        // bytes that were posted.
        assertEquals("<order>zipped</order>", text(doc.getContentParts()[2].getBytes()));
    }

    @Test
    void inboundValidationAndMaxSizeRules() throws Exception {
        System.setProperty("wm.ebxml.inboundValidation", "true");
        // With inbound validation on, an envelope without CPAId is still accepted and stored, but
        // with status MessageInError.
        assertEquals("MessageInError", received("nocpa-1",
                multipart(envelope("nocpa-1", PARTNER_URI, "urn:orders", "NewOrder", null, 0))).getUserStatus());

        // The 200-byte payload alone is over the 100-byte limit, so the whole message is refused
        // with 500 and nothing is stored. Inbound validation is still on at this point.
        System.setProperty("wm.ebxml.maxSize", "100");
        assertEquals(500, post(CONTENT_TYPE, payloadMessage("big-1", new byte[200])).status);
        assertTrue(docs("big-1").isEmpty());
    }

    @Test
    void reprocessedDocumentIsReceivedAgainAsDuplicated() throws Exception {
        BizDocEnvelope doc = received("again-1", payloadMessage("again-1", "<order>3</order>".getBytes()));
        // Rebuilds the receive pipeline from the stored document and invokes its receive service
        // again; this counts as a second arrival and is stored as Duplicated.
        IData pipeline = ((ebXMLEnvelopeDocType) doc.getDocType()).createPipeline(doc);
        Service.doInvoke(NSName.create(doc.getReceiveSvc()), pipeline);
        List<BizDocEnvelope> docs = docs("again-1");
        assertEquals(2, docs.size());
        assertEquals("Duplicated", docs.get(1).getUserStatus());
    }
}
