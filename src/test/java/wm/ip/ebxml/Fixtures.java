/*
 * Shared setup and builders for the package tests. start() runs the package startup service once,
 * then adds a host profile (DUNS) and a partner profile (URI) and keeps their partner IDs in
 * static fields that the tests compare stored documents against. The builders produce several
 * things: pipelines (rec, message), SOAP envelopes in two header namespaces, multipart/related
 * bodies whose part Content-IDs match the envelope's manifest references, and certificates issued
 * under a key pair made on first use. post() sends a body to MSH:receive the way the HTTP listener
 * would, and docs() then finds what was stored under a message ID.
 */
package wm.ip.ebxml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.wm.app.b2b.server.HttpListener;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.util.IDMaker;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import javax.security.auth.x500.X500Principal;

/** The package started as the host starts it, with a host and a partner profile, and ebXML messages. */
public class Fixtures {
    /**
     * The host profile gets this DUNS ID, and envelope() always puts it in the To party, so every
     * built message is addressed to the host.
     */
    public static final String HOST_DUNS = "123456789";
    /**
     * The partner profile's URI ID; tests put it in the From party so the sender resolves to
     * partnerId.
     */
    public static final String PARTNER_URI = "urn:example:partner";
    /**
     * Used with the Ping action in ReceiveTest to make a message that is stored under the default
     * type rather than the payload type.
     */
    public static final String MSG_SERVICE = "uri:www.ebxml.org/messageService/";
    /**
     * Null until start() has added the host profile, and that null check is what keeps start()
     * from running twice.
     */
    public static String hostId;
    public static String partnerId;

    /**
     * Synchronized together with the null check, so several test classes calling start() add only
     * one pair of profiles; each partner() call adds another profile.
     */
    public static synchronized void start() throws Exception {
        if (hostId == null) {
            // If startup or the host profile fails, hostId stays null and the next call tries
            // again. If only the second partner() fails, hostId is already set, partnerId stays
            // null and no retry happens.
            Service.doInvoke(NSName.create("wm.ip.ebxml.ebif:startup"), IDataFactory.create());
            hostId = partner(true, "Active", null, new Destination[0], "DUNS", HOST_DUNS);
            partnerId = partner(false, "Active", null, new Destination[0], "URI", PARTNER_URI);
        }
    }

    public static IData invoke(String service, Object... keyValues) throws Exception {
        // The arguments alternate key and value, as rec() reads them.
        return Service.doInvoke(NSName.create(service), rec(keyValues));
    }

    /** A record of the given keys and values. */
    public static IData rec(Object... keyValues) {
        // Reads the arguments in pairs: rec("a", 1, "b", 2) gives {a=1, b=2}. An odd count throws
        // on the last key, and a non-String key throws ClassCastException.
        IData d = IDataFactory.create();
        for (int i = 0; i < keyValues.length; i += 2) {
            ValuesEmulator.put(d, (String) keyValues[i], keyValues[i + 1]);
        }
        return d;
    }

    /** Asserts that the record holds these keys, in this order, each with its value. */
    public static void assertRecord(IData d, Object... keyValues) {
        // Flattens the record into key, value, key, value… in cursor order, so the comparison
        // fails on a different order, a missing or extra key, or a different value. Values are
        // compared with equals, so arrays match only when they are the same instance.
        List<Object> found = new ArrayList<>();
        IDataCursor c = d.getCursor();
        while (c.next()) {
            found.add(c.getKey());
            found.add(c.getValue());
        }
        // Destroyed before asserting, so a failing assertion does not skip releasing the cursor.
        c.destroy();
        org.junit.jupiter.api.Assertions.assertEquals(Arrays.asList(keyValues), found);
    }

    public static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Created on first use by ca() and then shared by every cert() call in the JVM.
     */
    private static KeyPair ca;

    /** The test CA's key pair, made once; cert(...) issues under it. */
    public static synchronized KeyPair ca() throws Exception {
        if (ca == null) {
            ca = keys("RSA");
        }
        return ca;
    }

    public static KeyPair keys(String alg) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
        // Every algorithm is initialised at 1024 bits, so alg must accept that size; RSA does.
        g.initialize(1024);
        return g.generateKeyPair();
    }

    /**
     * Builds one DER tag-length-value from a tag and the concatenated parts. A body under 128
     * bytes uses a single length byte. From 128 to 255 bytes it uses 0x81 plus one byte, and above
     * that 0x82 plus two bytes. For example, a 300-byte body gives tag, 0x82, 0x01, 0x2C. Bodies
     * must stay under 65536 bytes. With no parts, as in der(5), the result is the tag followed by
     * a zero length.
     */
    static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.writeBytes(p);
        }
        int n = body.size();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(tag);
        if (n > 255) {
            o.write(0x82);
            o.write(n >> 8);
        } else if (n > 127) {
            o.write(0x81);
        }
        // Only the low eight bits are written, which is the last length byte in every form: 300
        // becomes 0x2C after the 0x01 written above.
        o.write(n);
        o.writeBytes(body.toByteArray());
        return o.toByteArray();
    }

    /** A version 1 certificate for the key, issued by the test CA (SHA256withRSA). */
    public static byte[] cert(String subject, PublicKey key) throws Exception {
        // The same algorithm identifier (an OID plus a NULL parameter) goes both inside the
        // to-be-signed body and after it, so the two copies always agree.
        byte[] alg = der(0x30, der(6, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 13, 1, 1, 11}), der(5));
        // There is no explicit version field, so the certificate is version 1. The serial comes
        // from nanoTime, and BigInteger.toByteArray gives its minimal two's-complement form. The
        // issuer is always CN=Test CA, which matches the self-issued CA certificate ReceiveTest
        // writes to its trust directory. The validity is two UTCTime values (tag 0x17), followed
        // by the subject and the key's encoded SubjectPublicKeyInfo.
        byte[] tbs = der(0x30, der(2, BigInteger.valueOf(System.nanoTime()).toByteArray()), alg,
                new X500Principal("CN=Test CA").getEncoded(),
                der(0x30, der(0x17, "200101000000Z".getBytes()), der(0x17, "491231000000Z".getBytes())),
                new X500Principal(subject).getEncoded(), key.getEncoded());
        Signature s = Signature.getInstance("SHA256withRSA");
        // Signed with the CA private key, so any certificate from here verifies with
        // ca().getPublic().
        s.initSign(ca().getPrivate());
        s.update(tbs);
        // The signature goes in a BIT STRING whose first content byte, zero here, is the count of
        // unused bits.
        return der(0x30, tbs, alg, der(3, new byte[1], s.sign()));
    }

    /** An ebXML 1.0 SOAP envelope from the given party to the host; cpaId null leaves CPAId out. */
    public static String envelope(String messageId, String from, String service, String action, String cpaId,
            int payloads) {
        StringBuilder refs = new StringBuilder();
        // The references run from cid:payload-1 to cid:payload-N, which are the Content-IDs
        // multipart() gives its payloads in order. With zero payloads the body has no Manifest at
        // all.
        for (int i = 1; i <= payloads; i++) {
            refs.append("<eb:Reference xlink:href=\"cid:payload-").append(i).append("\"/>");
        }
        // Uses the ebXML 1.0 header namespace: From is typed URI and To is typed DUNS with
        // HOST_DUNS. The ConversationId is "conv-" plus the message ID. All values are inserted
        // without escaping, so they must not contain XML markup characters.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:eb=\"http://www.ebxml.org/namespaces/messageHeader\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n"
                + "<soap:Header>\n<eb:MessageHeader eb:version=\"1.0\" soap:mustUnderstand=\"1\">\n"
                + "<eb:From><eb:PartyId eb:type=\"URI\">" + from + "</eb:PartyId></eb:From>\n"
                + "<eb:To><eb:PartyId eb:type=\"DUNS\">" + HOST_DUNS + "</eb:PartyId></eb:To>\n"
                + (cpaId == null ? "" : "<eb:CPAId>" + cpaId + "</eb:CPAId>\n")
                + "<eb:ConversationId>conv-" + messageId + "</eb:ConversationId>\n"
                + "<eb:Service>" + service + "</eb:Service>\n<eb:Action>" + action + "</eb:Action>\n"
                + "<eb:MessageData><eb:MessageId>" + messageId + "</eb:MessageId>"
                + "<eb:Timestamp>2026-12-17T10:00:00Z</eb:Timestamp></eb:MessageData>\n"
                + "</eb:MessageHeader>\n</soap:Header>\n<soap:Body>"
                + (payloads == 0 ? "" : "<eb:Manifest eb:version=\"1.0\">" + refs + "</eb:Manifest>")
                + "</soap:Body>\n</soap:Envelope>\n";
    }

    /**
     * The boundary and the start parameter match what multipart() writes; start names the envelope
     * part's Content-ID.
     */
    public static final String CONTENT_TYPE =
            "multipart/related; type=\"text/xml\"; boundary=\"BOUNDARY\"; start=\"<header@example>\"";

    /** A multipart/related message: the envelope, then each payload as cid:payload-N. */
    public static byte[] multipart(String envelope, byte[]... payloads) {
        // The body opens directly with the first delimiter, with no preamble, and the envelope
        // part carries the Content-ID that CONTENT_TYPE's start parameter names.
        StringBuilder sb = new StringBuilder("--BOUNDARY\r\nContent-ID: <header@example>\r\n"
                + "Content-Type: text/xml; charset=UTF-8\r\n\r\n").append(envelope);
        List<byte[]> parts = new ArrayList<>();
        parts.add(sb.toString().getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < payloads.length; i++) {
            // Payload i gets Content-ID <payload-(i+1)>, so multipart(env, a, b) holds the
            // envelope, then a as payload-1 and b as payload-2, written as raw bytes.
            parts.add(("\r\n--BOUNDARY\r\nContent-ID: <payload-" + (i + 1) + ">\r\n"
                    + "Content-Type: application/xml\r\nContent-Transfer-Encoding: binary\r\n\r\n").getBytes());
            parts.add(payloads[i]);
        }
        // Under MIME the CRLF before each delimiter belongs to the delimiter, so each payload ends
        // exactly where its bytes end.
        parts.add("\r\n--BOUNDARY--\r\n".getBytes());
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        parts.forEach(out::writeBytes);
        return out.toByteArray();
    }

    /** Posts the body to MSH:receive as the host's HTTP listener does. */
    public static HttpListener.Response post(String contentType, byte[] body) {
        // A LinkedHashMap keeps the headers in insertion order. Content-Length is always the exact
        // body length.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", contentType);
        headers.put("Content-Length", Integer.toString(body.length));
        headers.put("SOAPAction", "\"ebXML\"");
        return HttpListener.post("wm.ip.ebxml.MSH:receive", headers, body);
    }

    /** The stored documents with this message ID, in the order stored. */
    public static List<BizDocEnvelope> docs(String messageId) {
        List<BizDocEnvelope> found = new ArrayList<>();
        // Scans every stored document in store order, so the last match is the newest, which
        // ReceiveTest.received relies on. The result is empty when none match.
        for (BizDocEnvelope d : BizDocStore.getDocuments()) {
            if (messageId.equals(d.getDocumentId())) {
                found.add(d);
            }
        }
        return found;
    }

    /** The value of key in the pipeline. */
    public static Object get(IData p, String key) {
        return ValuesEmulator.get(p, key);
    }

    /** Sets a JVM property (null clears it) and gives the value it had, for restoring. */
    public static String setProperty(String name, String value) {
        // Both System calls return the previous value or null, so passing the result back into
        // setProperty restores the old state, including clearing a property that was unset.
        return value == null ? System.clearProperty(name) : System.setProperty(name, value);
    }

    public static String uid() {
        // Takes the first 12 characters of a generated ID to make distinct corporation names and
        // cache keys; the generated ID must be at least that long.
        return IDMaker.get().substring(0, 12);
    }

    public static Destination dest(String protocol, String host, String port, String location, boolean primary) {
        Destination d = new Destination();
        d.setProtocol(protocol);
        d.setHost(host);
        d.setPort(port);
        d.setLocation(location);
        d.setPrimary(primary);
        return d;
    }

    /**
     * Adds a profile through wm.tn.profile:addProfile; ids are pairs of ID type description and
     * external ID. Gives the new partner ID.
     */
    public static String partner(boolean self, String status, String preferredProtocol, Destination[] dests,
            String... ids) throws Exception {
        Corporation c = new Corporation();
        // Each profile gets a fresh corporation name, so repeated calls do not share a name.
        c.setCorporationName("corp-" + uid());
        c.setSelf(self);
        c.setStatus(status);
        c.setPreferredProtocol(preferredProtocol);
        Profile p = new Profile();
        p.setCorporation(c);
        // Maps ID type descriptions to their integer codes, so ids pairs are given by description,
        // for example ("DUNS", "123456789").
        Hashtable types = (Hashtable) ValuesEmulator.get(invoke("wm.tn.profile:getIDTypes"), "idTypes");
        // The ids are read in pairs, so an odd count throws on the last description.
        for (int i = 0; i < ids.length; i += 2) {
            ID id = new ID();
            id.setIDType((Integer) types.get(ids[i]));
            id.setExternalID(ids[i + 1]);
            p.addID(id);
        }
        // The destinations are copied into a Vector, and an empty array gives a profile with none.
        p.setDestinations(new java.util.Vector<>(java.util.Arrays.asList(dests)));
        return ValuesEmulator.getString(invoke("wm.tn.profile:addProfile", "profile", p), "partnerID");
    }

    /** An active partner with the one DUNS ID and no delivery addresses. */
    public static String partner(String duns) throws Exception {
        return partner(false, "Active", null, new Destination[0], "DUNS", duns);
    }

    /**
     * Uses the ebXML 2.0 header namespace and has no XML declaration. Both parties are DUNS, and
     * the CPAId, Service and Action are fixed, with an empty Body. message() parses this text.
     */
    public static String envelopeXml(String messageId, String fromDuns, String toDuns) {
        return "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'"
                + " xmlns:eb='http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd'>"
                + "<soap:Header><eb:MessageHeader><eb:From><eb:PartyId eb:type='DUNS'>" + fromDuns
                + "</eb:PartyId></eb:From><eb:To><eb:PartyId eb:type='DUNS'>" + toDuns + "</eb:PartyId></eb:To>"
                + "<eb:CPAId>cpa-1</eb:CPAId><eb:ConversationId>conv-" + messageId + "</eb:ConversationId>"
                + "<eb:Service>urn:services:order</eb:Service><eb:Action>Order</eb:Action><eb:MessageData>"
                + "<eb:MessageId>" + messageId + "</eb:MessageId><eb:Timestamp>2024-01-01T00:00:00Z</eb:Timestamp>"
                + "</eb:MessageData></eb:MessageHeader></soap:Header><soap:Body/></soap:Envelope>";
    }

    /**
     * A pipeline {ebXML_message} as Receiver builds it, its header parsed by
     * coder:createNodeAndRec; payloads named "<p1@test>", "<p2@test>", ... of type text/plain.
     */
    public static IData message(String processingType, String messageId, String fromDuns, String toDuns,
            byte[]... payloads) throws Exception {
        byte[] header = envelopeXml(messageId, fromDuns, toDuns).getBytes("UTF-8");
        // The header is parsed by the same coder service to get headerNode and headerRec, so the
        // pipeline carries parsed forms produced by the package itself.
        IData parsed = invoke("wm.ip.ebxml.coder:createNodeAndRec", "headerStream", new ByteArrayInputStream(header));
        IData[] heads = new IData[payloads.length];
        // There is one header record per payload, in the same order as payloadContents: payload i
        // has Content-ID <p(i+1)@test> and type text/plain.
        for (int i = 0; i < heads.length; i++) {
            heads[i] = IDataFactory.create();
            ValuesEmulator.put(heads[i], "Content-ID", "<p" + (i + 1) + "@test>");
            ValuesEmulator.put(heads[i], "Content-Type", "text/plain");
        }
        IData headerHeader = IDataFactory.create();
        ValuesEmulator.put(headerHeader, "Content-Type", "text/xml");
        IData m = IDataFactory.create();
        Object[] kv = {"msgBytes", ("whole message " + messageId).getBytes(), "msgContentType", "multipart/related",
            "headerHeader", headerHeader, "headerBytes", header, "headerNode", ValuesEmulator.get(parsed, "headerNode"),
            "headerRec", ValuesEmulator.get(parsed, "headerRec"), "payloadHeaders", heads,
            "payloadContents", payloads, "processingType", processingType};
        // Keys and values alternate, as in rec().
        for (int i = 0; i < kv.length; i += 2) {
            ValuesEmulator.put(m, (String) kv[i], kv[i + 1]);
        }
        IData p = IDataFactory.create();
        // Everything sits under the single key ebXML_message, as the services reading a received
        // message expect.
        ValuesEmulator.put(p, "ebXML_message", m);
        return p;
    }
}
