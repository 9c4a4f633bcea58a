/*
 * Drives the agreement and CPA helper services against a server started once before all tests.
 * Agreements are written straight into the TPA store and fetched through retrieveTPA. When no
 * agreement exists for the actual pair, retrieveTPA falls back to the DEFAULT pair, and on request
 * it advances the control number up to the invocationLimit. Other tests build CPA fragments as
 * nested records, with keys with or without the tns: prefix, and check profile creation, packaging
 * lookup, channel and characteristic mapping, and URL parsing. Each test takes fresh IDs from uid
 * so its agreements and profiles do not collide with those of other tests or runs.
 */
package wm.ip.ebxml.cpa;

import static org.junit.jupiter.api.Assertions.*;
import static wm.ip.ebxml.Fixtures.*;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CPA and TPA. */
class CpaTpaTest {
    /**
     * Sender and receiver ID of the fallback agreement that retrieveTPA returns when no agreement
     * exists for the actual pair.
     */
    static final String DEFAULT = "000000000000000000000000";

    @BeforeAll
    static void started() throws Exception {
        // start is called once before any test, since every test here needs the server's stores
        // and services.
        start();
    }

    /**
     * The current time shifted by offsetMs, used for Start and End values an hour either side of
     * now.
     */
    static String time(long offsetMs) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date(System.currentTimeMillis() + offsetMs));
    }

    /**
     * Writes an agreement with the given status and control number into the store; the tests below
     * show that only status "agreed" can be retrieved.
     */
    static void agreement(String s, String r, String cpa, String status, String cn, IData tpaData) throws Exception {
        TPAStore.current().createTPA(s, r, cpa, status, cn, null, null, "mutable", "tpa", tpaData, null);
    }

    /**
     * Wraps an invocation limit in the ConversationConstraints record that the constraint check
     * reads.
     */
    static IData limit(String l) {
        return rec("ConversationConstraints", rec("invocationLimit", l));
    }

    /**
     * isNextControlNumber "true" asks for the control number to be advanced; null leaves it as it
     * is.
     */
    static IData retrieve(String s, String r, String cpa, String next) throws Exception {
        return invoke("wm.ip.ebxml.cpa.util:retrieveTPA", "senderInternalID", s, "receiverInternalID", r, "CPAId", cpa,
                "isNextControlNumber", next);
    }

    static String cn(IData p) {
        return ((TPA) get(p, "tpa")).getControlNumber();
    }

    /**
     * Gives the location of the failing constraint, or null when none fails. The tpa may be a TPA
     * object or a plain record with tpaData and controlNumber.
     */
    static Object error(IData tpa) throws Exception {
        IData e = (IData) get(invoke("wm.ip.ebxml.cpa.util:applyTPAConstraints", "tpa", tpa), "error");
        return e == null ? null : ValuesEmulator.getString(e, "location");
    }

    @Test
    void agreementIsFoundElseTheDefaultAndItsWindowApplies() throws Exception {
        String s = uid(), r = uid(), cpa = "cpa-" + uid();
        // The agreement for the exact pair has a window around now and number 1; the DEFAULT one
        // for the same CPA serves any other sender.
        agreement(s, r, cpa, "agreed", "1", rec("Start", time(-3600000), "End", time(3600000)));
        agreement(DEFAULT, DEFAULT, cpa, "agreed", "7", null);
        TPA tpa = (TPA) get(retrieve(s, r, cpa, null), "tpa");
        assertEquals(s, tpa.getSenderID());
        assertNull(error(tpa));
        // An unknown sender with a known CPA gets the DEFAULT agreement.
        assertEquals(DEFAULT, ((TPA) get(retrieve(uid(), r, cpa, null), "tpa")).getSenderID());
        // A CPA with no agreement at all, not even a default one, gives neither a tpa nor an
        // error.
        IData none = retrieve(s, r, "cpa-" + uid(), null);
        assertNull(get(none, "tpa"));
        assertNull(get(none, "error"));

        // a found agreement is cached: a later change in the store is not seen
        agreement(s, r, cpa, "agreed", "9", null);
        // Although the store has just been written with number 9, the number 1 from the first
        // fetch still comes back.
        assertEquals("1", cn(retrieve(s, r, cpa, null)));
    }

    @Test
    void controlNumbersAdvanceUnderTheLockUpToTheInvocationLimit() throws Exception {
        String cpa = "cpa-" + uid(), s = uid(), r = uid();
        // Only a DEFAULT agreement exists, starting at 0 with a limit of 12, so every fetch for s
        // and r advances that one shared record.
        agreement(DEFAULT, DEFAULT, cpa, "agreed", "0", limit("12"));
        ExecutorService pool = Executors.newFixedThreadPool(5);
        List<Future<String>> got = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Ten fetches run at once, each asking for the next number; if any two got the same
            // number, the set below would hold fewer than ten.
            got.add(pool.submit(() -> cn(retrieve(s, r, cpa, "true"))));
        }
        Set<String> numbers = new TreeSet<>();
        for (Future<String> f : got) {
            numbers.add(f.get());
        }
        pool.shutdown();
        assertEquals(10, numbers.size());
        // The store ends at 10 after ten increments from 0, each of them written back.
        assertEquals("10", TPAStore.current().getTPA(DEFAULT, DEFAULT, cpa).getControlNumber());
        // Fetches 11 and 12 still pass the constraints; the 13th goes over the limit of 12 and
        // fails at the invocationLimit location.
        assertNull(error((IData) get(retrieve(s, r, cpa, "true"), "tpa")));
        assertNull(error((IData) get(retrieve(s, r, cpa, "true"), "tpa")));
        assertEquals("TPA/ConversationConstraints/invocationLimit",
                error((IData) get(retrieve(s, r, cpa, "true"), "tpa")));

        // without an invocationLimit the cached agreement is reused and its number not advanced
        String cpa2 = "cpa-" + uid();
        // Without a limit, the first fetch moves the number from 5 to 6 and later fetches keep
        // returning 6, both from the cache and in the store.
        agreement(s, r, cpa2, "agreed", "5", null);
        assertEquals("6", cn(retrieve(s, r, cpa2, "true")));
        assertEquals("6", cn(retrieve(s, r, cpa2, "true")));
        assertEquals("6", TPAStore.current().getTPA(s, r, cpa2).getControlNumber());
    }

    @Test
    void unusableAgreementIsReportedAndItsLockReleased() throws Exception {
        String s = uid(), r = uid(), cpa = "cpa-" + uid();
        // Status "proposed" cannot be used: the fetch returns no tpa and an error with severity
        // Error.
        agreement(s, r, cpa, "proposed", "1", null);
        for (int i = 0; i < 2; i++) { // a lock kept would make the second call wait
            IData p = retrieve(s, r, cpa, "true");
            assertNull(get(p, "tpa"));
            assertEquals("Error", ValuesEmulator.getString((IData) get(p, "error"), "severity"));
        }
        // Leaving out CPAId throws.
        assertThrows(ServiceException.class, () -> invoke("wm.ip.ebxml.cpa.util:retrieveTPA",
                "senderInternalID", s, "receiverInternalID", r));
    }

    @Test
    void constraintsCheckTheWindowAndTheLimit() throws Exception {
        String past = time(-3600000), future = time(3600000);
        // A limit equal to the control number passes and one above it fails. A Start in the future
        // fails at TPA/Start, an End in the past fails at TPA/End, and a non-numeric limit throws.
        assertNull(error(rec("tpaData", rec("Start", past, "End", future, "ConversationConstraints",
                rec("invocationLimit", "5")), "controlNumber", "5")));
        assertEquals("TPA/ConversationConstraints/invocationLimit",
                error(rec("tpaData", limit("5"), "controlNumber", "6")));
        assertEquals("TPA/Start", error(rec("tpaData", rec("Start", future, "End", future))));
        assertEquals("TPA/End", error(rec("tpaData", rec("Start", past, "End", past))));
        assertThrows(ServiceException.class, () -> error(rec("tpaData", limit("five"))));
        assertThrows(ServiceException.class, () -> invoke("wm.ip.ebxml.cpa.util:applyTPAConstraints"));
    }

    static IData endpoint(String uriKey, String uri, String typeKey, String type) {
        return rec(uriKey, uri, typeKey, type);
    }

    /**
     * A minimal PartyInfo record: party IDs, a Buyer role, reliable messaging with the given
     * Retries and a RetryInterval of 30, and one Transport holding the given endpoints.
     */
    static IData partyInfo(String retries, IData[] ids, IData... endpoints) {
        return rec("tns:PartyId", ids, "tns:CollaborationRole", rec("tns:Role", rec("@tns:name", "Buyer")),
                "tns:DocExchange", rec("tns:ebXMLBinding", rec("tns:ReliableMessaging",
                        rec("tns:Retries", retries, "tns:RetryInterval", "30"))),
                "tns:Transport", new IData[] {rec("tns:Endpoint", endpoints)});
    }

    /**
     * Flattens a profile into one comparable line: retries/wait, then each ID as type:external,
     * then each destination as protocol,host,port,location,primary.
     */
    static String describe(Profile p) {
        StringBuilder sb = new StringBuilder(p.getCorporation().getDeliveryRetries() + "/"
                + p.getCorporation().getDeliveryWait());
        for (ID id : p.getIDs()) {
            sb.append(' ').append(id.getIDType()).append(':').append(id.getExternalID());
        }
        for (Object o : p.getDestinationVector()) {
            Destination d = (Destination) o;
            sb.append(' ').append(d.getProtocol()).append(',').append(d.getHost()).append(',').append(d.getPort())
                    .append(',').append(d.getLocation()).append(',').append(d.isPrimary());
        }
        return sb.toString();
    }

    static Profile profile(String id) throws Exception {
        return (Profile) get(invoke("wm.tn.profile:getProfile", "partnerID", id), "profile");
    }

    @Test
    void createProfileAddsAPartnerAndUpdatesOnlyOnRequest() throws Exception {
        String duns = uid(), duns2 = uid();
        // The ID typed "Unknown" does not reach the profile, while the urn:duns ID is stored with
        // ID type 1, as the expected text shows.
        IData[] ids = {rec("*body", duns, "@tns:type", "urn:duns"), rec("*body", "x", "@type", "Unknown")};
        // Endpoint attributes are read whether or not their keys carry the tns: prefix.
        IData https = endpoint("@tns:uri", "https://b2b.example:8443/msh", "@tns:type", "request");
        IData mail = endpoint("@uri", "mailto:err@example", "@type", "error");
        String id = ValuesEmulator.getString(invoke("wm.ip.ebxml.cpa.util:createProfile", "partyInfo",
                partyInfo("3", ids, https, mail)), "profileID");
        Profile p = profile(id);
        assertTrue(p.getCorporation().getCorporationName().startsWith("Buyer-"));
        // RetryInterval 30 is stored as 30000. The https endpoint is split into host, port and
        // path and marked primary, and the mailto error endpoint becomes smtp with only a
        // location.
        assertEquals("3/30000 1:" + duns + " https,b2b.example,8443,/msh,true smtp,null,null,mailto:err@example,false",
                describe(p));

        IData[] ids2 = {ids[0], rec("*body", duns2, "@type", "DUNS")};
        IData same = endpoint("@uri", "https://B2B.example:8443/MSH", "@type", "allPurpose");
        IData http = endpoint("@uri", "http://b2b.example/in", "@type", "response");
        // Without updateExistingProfile, an existing profile is left untouched.
        invoke("wm.ip.ebxml.cpa.util:createProfile", "partyInfo", partyInfo("5", ids2, same, http), "profileID", id);
        assertEquals(describe(p), describe(profile(id)));
        invoke("wm.ip.ebxml.cpa.util:createProfile", "partyInfo", partyInfo("5", ids2, same, http), "profileID", id,
                "updateExistingProfile", "true");
        // With the update, retries become 5 and the second DUNS ID is added. The endpoint that
        // differs only in the case of host and path is not added again, and the http endpoint is
        // appended.
        assertEquals("5/30000 1:" + duns + " 1:" + duns2 + " https,b2b.example,8443,/msh,true"
                + " smtp,null,null,mailto:err@example,false http,b2b.example,null,/in,false", describe(profile(id)));

        // a profileID that finds no profile: a new profile is added under a new ID
        String added = ValuesEmulator.getString(invoke("wm.ip.ebxml.cpa.util:createProfile", "partyInfo",
                partyInfo("2", new IData[] {rec("*body", uid(), "@type", "DUNS")}, http), "profileID", "none"),
                "profileID");
        // A profileID that matches no profile is not reused; a fresh ID is generated.
        assertNotEquals("none", added);
        assertTrue(profile(added).getCorporation().getCorporationName().startsWith("Buyer-"));
    }

    @Test
    void packagingPicksTheSimplePartByID() throws Exception {
        IData pack = rec("SimplePart", new IData[] {rec("@id", "p1"), rec("@id", "p2"), rec("@id", "lineitems@example")});
        // The angle brackets around the partID are removed before it is matched against @id.
        IData p = invoke("wm.ip.ebxml.cpa.util:pickPackaging", "partID", "<p2>", "Packaging", pack);
        assertEquals("p2", ValuesEmulator.getString((IData) get(p, "SimplePart"), "@id"));
        // the shipped wm.ebxml.cidSeparator is empty: only "<>[]" enclose an ID
        p = invoke("wm.ip.ebxml.cpa.util:pickPackaging", "partID", "lineitems@example", "Packaging", pack);
        assertEquals("lineitems@example", ValuesEmulator.getString((IData) get(p, "SimplePart"), "@id"));
        // A missing match and a missing SimplePart are reported through error.errorMsg rather than
        // thrown; only a missing Packaging throws.
        p = invoke("wm.ip.ebxml.cpa.util:pickPackaging", "partID", "p3", "Packaging", pack);
        assertEquals("Cannot find matching SimplePart for partID:p3",
                ValuesEmulator.getString((IData) get(p, "error"), "errorMsg"));
        p = invoke("wm.ip.ebxml.cpa.util:pickPackaging", "partID", "p1", "Packaging", rec());
        assertEquals("Missing SimplePart in Packaging", ValuesEmulator.getString((IData) get(p, "error"), "errorMsg"));
        assertThrows(ServiceException.class, () -> invoke("wm.ip.ebxml.cpa.util:pickPackaging", "partID", "p1"));
    }

    static IData[] transport(IData... endpoints) {
        return new IData[] {rec("tns:Endpoint", endpoints)};
    }

    @Test
    void channelsAndCharacteristicsFollowTheCPA() throws Exception {
        // The receiver's first transport offers only an http request endpoint, yet an https
        // request endpoint in its second transport leads to Primary HTTPS.
        IData[] receiver = {transport(endpoint("@uri", "http://a/", "@type", "request"))[0],
            transport(endpoint("@uri", "http://x/", "@type", "response"),
                    endpoint("@uri", "https://a/", "@type", "request"))[0]};
        IData[] sender = transport(endpoint("@uri", "https://e/", "@tns:type", "error"),
                endpoint("@uri", "http://b/", "@type", "response"), endpoint("@uri", "mailto:e@x", "@type", "error"));
        // The sender's http response endpoint gives receivingChannel Primary HTTP, and its error
        // endpoints give Primary Email.
        IData p = invoke("wm.ip.ebxml.cpa.util:deliveryChannels", "receiverTransport", receiver, "senderTransport", sender);
        assertEquals("Primary HTTPS/Primary HTTP/Primary Email", get(p, "sendingChannel") + "/"
                + get(p, "receivingChannel") + "/" + get(p, "errorReportingChannel"));
        // With no transports, the sending and error channels fall back to Preferred Protocol;
        // receivingChannel is not checked here.
        p = invoke("wm.ip.ebxml.cpa.util:deliveryChannels");
        assertEquals("Preferred Protocol/Preferred Protocol", get(p, "sendingChannel") + "/" + get(p, "errorReportingChannel"));

        String[] keys = {"syncReply", "XMLSignature", "ackRequested", "deliveryMethod", "SMIMEType"};
        // With reply mode none and nonrepudiation off, the five values are: no sync reply, no
        // signature, no acks, plain HTTP and plain S/MIME.
        IData off = invoke("wm.ip.ebxml.cpa.util:deliveryCharacteristics", "syncReplyMode", "none",
                "nonrepudiationOfOrigin", "false");
        assertArrayEquals(new Object[] {"False", "none", "None", "Primary HTTP", "plain"},
                java.util.Arrays.stream(keys).map(k -> get(off, k)).toArray());
        // Turning every option on changes all five values together, to True, sign, Signed, Primary
        // HTTPS and encrypted.
        IData on = invoke("wm.ip.ebxml.cpa.util:deliveryCharacteristics", "syncReplyMode", "mshSignalsOnly",
                "nonrepudiationOfOrigin", "true", "nonrepudiationOfReceipt", "true", "secureTransport", "true",
                "confidentiality", "true");
        assertArrayEquals(new Object[] {"True", "sign", "Signed", "Primary HTTPS", "encrypted"},
                java.util.Arrays.stream(keys).map(k -> get(on, k)).toArray());
    }

    @Test
    void parseURLAndHasObject() throws Exception {
        // The colon inside the path is not taken as a port separator, and a missing port is null.
        IData p = invoke("wm.ip.ebxml.cpa.util:parseURL", "url", "http://h/a:b");
        assertEquals("http h null /a:b", get(p, "protocol") + " " + get(p, "host") + " " + get(p, "port") + " "
                + get(p, "location"));
        // With no path, location is an empty string rather than null.
        p = invoke("wm.ip.ebxml.cpa.util:parseURL", "url", "https://h:8443");
        assertEquals("https h 8443 ", get(p, "protocol") + " " + get(p, "host") + " " + get(p, "port") + " "
                + get(p, "location"));
        assertThrows(ServiceException.class, () -> invoke("wm.ip.ebxml.cpa.util:parseURL"));
        // hasObject returns the string "true" or "false" depending on whether object is present in
        // the input.
        assertEquals("true", get(invoke("wm.ip.ebxml.cpa.util:hasObject", "object", new Object()), "hasObject"));
        assertEquals("false", get(invoke("wm.ip.ebxml.cpa.util:hasObject"), "hasObject"));
    }
}
