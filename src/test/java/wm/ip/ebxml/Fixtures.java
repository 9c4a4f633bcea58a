package wm.ip.ebxml;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.wm.app.b2b.server.HttpListener;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.Profile;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

/** The package started as the host starts it, with a host and a partner profile, and ebXML messages. */
public class Fixtures {
    public static final String HOST_DUNS = "123456789";
    public static final String PARTNER_URI = "urn:example:partner";
    public static final String MSG_SERVICE = "uri:www.ebxml.org/messageService/";
    public static String hostId;
    public static String partnerId;

    public static synchronized void start() throws Exception {
        if (hostId == null) {
            Service.doInvoke(NSName.create("wm.ip.ebxml.ebif:startup"), IDataFactory.create());
            hostId = addProfile("Host", true, 1, HOST_DUNS);
            partnerId = addProfile("Partner", false, 3, PARTNER_URI);
        }
    }

    public static String addProfile(String name, boolean self, int idType, String externalId) throws Exception {
        Corporation c = new Corporation();
        c.setCorporationName(name);
        c.setSelf(self);
        c.setStatus("Active");
        Profile p = new Profile();
        p.setCorporation(c);
        ID id = new ID();
        id.setIDType(idType);
        id.setExternalID(externalId);
        p.addID(id);
        return ValuesEmulator.getString(invoke("wm.tn.profile:addProfile", "profile", p), "partnerID");
    }

    public static IData invoke(String service, Object... keyValues) throws Exception {
        IData p = IDataFactory.create();
        for (int i = 0; i < keyValues.length; i += 2) {
            ValuesEmulator.put(p, (String) keyValues[i], keyValues[i + 1]);
        }
        return Service.doInvoke(NSName.create(service), p);
    }

    /** An ebXML 1.0 SOAP envelope from the given party to the host; cpaId null leaves CPAId out. */
    public static String envelope(String messageId, String from, String service, String action, String cpaId,
            int payloads) {
        StringBuilder refs = new StringBuilder();
        for (int i = 1; i <= payloads; i++) {
            refs.append("<eb:Reference xlink:href=\"cid:payload-").append(i).append("\"/>");
        }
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

    public static final String CONTENT_TYPE =
            "multipart/related; type=\"text/xml\"; boundary=\"BOUNDARY\"; start=\"<header@example>\"";

    /** A multipart/related message: the envelope, then each payload as cid:payload-N. */
    public static byte[] multipart(String envelope, byte[]... payloads) {
        StringBuilder sb = new StringBuilder("--BOUNDARY\r\nContent-ID: <header@example>\r\n"
                + "Content-Type: text/xml; charset=UTF-8\r\n\r\n").append(envelope);
        List<byte[]> parts = new ArrayList<>();
        parts.add(sb.toString().getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < payloads.length; i++) {
            parts.add(("\r\n--BOUNDARY\r\nContent-ID: <payload-" + (i + 1) + ">\r\n"
                    + "Content-Type: application/xml\r\nContent-Transfer-Encoding: binary\r\n\r\n").getBytes());
            parts.add(payloads[i]);
        }
        parts.add("\r\n--BOUNDARY--\r\n".getBytes());
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        parts.forEach(out::writeBytes);
        return out.toByteArray();
    }

    /** Posts the body to MSH:receive as the host's HTTP listener does. */
    public static HttpListener.Response post(String contentType, byte[] body) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", contentType);
        headers.put("Content-Length", Integer.toString(body.length));
        headers.put("SOAPAction", "\"ebXML\"");
        return HttpListener.post("wm.ip.ebxml.MSH:receive", headers, body);
    }

    /** The stored documents with this message ID, in the order stored. */
    public static List<BizDocEnvelope> docs(String messageId) {
        List<BizDocEnvelope> found = new ArrayList<>();
        for (BizDocEnvelope d : BizDocStore.getDocuments()) {
            if (messageId.equals(d.getDocumentId())) {
                found.add(d);
            }
        }
        return found;
    }
}
