package wm.ip.ebxml;

import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.util.IDMaker;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

/**
 * TN set-up shared by the tests: the package started and the host profile made by Fixtures.start(),
 * then partners and messages with IDs of their own, so tests need no reset.
 */
public final class TNTestData {
    public static final String HOST_DUNS = Fixtures.HOST_DUNS;

    /** Fixtures.start(): ebif:startup once per JVM, the host profile (DUNS HOST_DUNS) and a partner. */
    public static void start() throws Exception {
        Fixtures.start();
    }

    public static String hostID() {
        return Fixtures.hostId;
    }

    public static IData invoke(String service, Object... kv) throws Exception {
        return Fixtures.invoke(service, kv);
    }

    public static String uid() {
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
        c.setCorporationName("corp-" + uid());
        c.setSelf(self);
        c.setStatus(status);
        c.setPreferredProtocol(preferredProtocol);
        Profile p = new Profile();
        p.setCorporation(c);
        Hashtable types = (Hashtable) ValuesEmulator.get(invoke("wm.tn.profile:getIDTypes"), "idTypes");
        for (int i = 0; i < ids.length; i += 2) {
            ID id = new ID();
            id.setIDType((Integer) types.get(ids[i]));
            id.setExternalID(ids[i + 1]);
            p.addID(id);
        }
        p.setDestinations(new java.util.Vector<>(java.util.Arrays.asList(dests)));
        return ValuesEmulator.getString(invoke("wm.tn.profile:addProfile", "profile", p), "partnerID");
    }

    /** An active partner with the one DUNS ID and no delivery addresses. */
    public static String partner(String duns) throws Exception {
        return partner(false, "Active", null, new Destination[0], "DUNS", duns);
    }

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
        IData parsed = invoke("wm.ip.ebxml.coder:createNodeAndRec", "headerStream", new ByteArrayInputStream(header));
        IData[] heads = new IData[payloads.length];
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
        for (int i = 0; i < kv.length; i += 2) {
            ValuesEmulator.put(m, (String) kv[i], kv[i + 1]);
        }
        IData p = IDataFactory.create();
        ValuesEmulator.put(p, "ebXML_message", m);
        return p;
    }
}
