/*
 * Tests the partner services under wm.ip.ebxml.TN: turning external IDs into internal profile IDs,
 * building delivery URIs, picking deliveries, reading profile IDs, choosing among ebXML PartyIds
 * and forming TN conversation IDs. Partners come from the fixture partner method, given a status,
 * a preferred delivery method, destinations and then pairs of ID type and ID value. The partner's
 * ID is the value checked against what the lookups return. mapID is called by the server under its
 * full name once the map-service property points at it, and the tests that set properties clear
 * them in finally blocks.
 */
package wm.ip.ebxml;

import static org.junit.jupiter.api.Assertions.*;
import static wm.ip.ebxml.Fixtures.*;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.profile.Destination;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** TN partners and delivery addresses. Public: it serves the external ID map service. */
public class TNPartnersTest {
    @BeforeAll
    static void started() throws Exception {
        // Runs once before the tests; the partners they create depend on it.
        start();
    }

    static String internalId(String id, String type) throws Exception {
        // Returns null when the ID and type match no active profile, which several tests assert.
        return ValuesEmulator.getString(invoke("wm.ip.ebxml.TN:getInternalId", "id", id, "idType", type), "internalId");
    }

    static String deliveryHost(String partnerID, String method) throws Exception {
        // getDelivery returns a Delivery record; a null method is passed through as is, and the
        // test at 360 relies on that.
        IData d = (IData) ValuesEmulator.get(invoke("wm.ip.ebxml.TN:getDelivery", "profileID", partnerID,
                "deliveryMethod", method), "Delivery");
        // Only the Host field is compared, since each destination in the tests has its own host.
        return ValuesEmulator.getString(d, "Host");
    }

    static IData party(String id, String type) {
        IData p = IDataFactory.create();
        // The ID goes in as the element text ("*body") and the type as the eb:type attribute,
        // matching the shape of an ebXML PartyId record.
        ValuesEmulator.put(p, "*body", id);
        // With a null type the attribute is left out entirely, which is the case where the default
        // type is used.
        if (type != null) {
            ValuesEmulator.put(p, "@eb:type", type);
        }
        return p;
    }

    @Test
    void partnerAddressesAndIDs() throws Exception {
        String duns = uid();
        // A partner with one HTTP and one SMTP destination, preferring "Primary HTTP", with a DUNS
        // ID and a URI ID.
        String id = partner(false, "Active", "Primary HTTP", new Destination[] {
            dest("http", "h1", "8080", "/in", true), dest("smtp", null, null, "b2b@example.com", true)},
            "DUNS", duns, "URI", "urn:" + duns);
        assertEquals("http://h1:8080/in", ValuesEmulator.getString(invoke("wm.ip.ebxml.TN:getDeliveryURI",
                "ID", duns, "IDType", "DUNS"), "deliveryURI"));
        // For e-mail, the destination's address field is returned as is, with no scheme added.
        assertEquals("b2b@example.com", ValuesEmulator.getString(invoke("wm.ip.ebxml.TN:getDeliveryURI",
                "ID", duns, "IDType", "DUNS", "deliveryMethod", "Primary E-mail"), "deliveryURI"));
        // A DUNS that matches no partner ends in ServiceException, not a null URI.
        assertThrows(ServiceException.class, () -> invoke("wm.ip.ebxml.TN:getDeliveryURI", "ID", "none-" + duns,
                "IDType", "DUNS"));

        IData p = invoke("wm.ip.ebxml.TN:getProfileID", "profileID", id);
        // The external IDs and their types come back as parallel arrays, in the order the partner
        // was given them.
        assertArrayEquals(new String[] {duns, "urn:" + duns}, (String[]) ValuesEmulator.get(p, "externalIDs"));
        assertArrayEquals(new String[] {"DUNS", "URI"}, (String[]) ValuesEmulator.get(p, "externalIDTypes"));
        // Without profileID, the host's own profile is read, whose only external ID is HOST_DUNS.
        assertArrayEquals(new String[] {HOST_DUNS},
                (String[]) ValuesEmulator.get(invoke("wm.ip.ebxml.TN:getProfileID"), "externalIDs"));
        assertEquals(id, ValuesEmulator.getString((IData) ValuesEmulator.get(invoke("wm.ip.ebxml.TN:getProfile",
                "partnerID", id), "profile"), "PartnerID"));
        // Internal type 1 maps to "DUNS" and the unknown 99 to null, at the same position in the
        // output.
        assertArrayEquals(new String[] {"DUNS", null}, (String[]) ValuesEmulator.get(invoke(
                "wm.ip.ebxml.TN:getExternalIDType", "internalIDType", new Object[] {1, 99}), "externalIDType"));
    }

    @Test
    void internalIdSkipsInactiveProfilesAndNormalisesDuns() throws Exception {
        String duns = uid();
        // An inactive partner is skipped, so its DUNS does not resolve.
        partner(false, "Inactive", null, new Destination[0], "DUNS", duns);
        assertNull(internalId(duns, "DUNS"));

        String duns2 = uid();
        String id = partner(duns2);
        // The lowercase type "duns" resolves, and the idType output is rewritten to "DUNS".
        IData p = invoke("wm.ip.ebxml.TN:getInternalId", "id", duns2, "idType", "duns");
        assertEquals(id, ValuesEmulator.getString(p, "internalId"));
        assertEquals("DUNS", ValuesEmulator.getString(p, "idType"));
        // "Duns" is not normalised like "duns" and resolves to nothing.
        assertNull(internalId(duns2, "Duns"));
        // The right ID under the wrong type does not match.
        assertNull(internalId(duns2, "URI"));
        // Calling without idType is refused with ServiceException.
        assertThrows(ServiceException.class, () -> invoke("wm.ip.ebxml.TN:getInternalId", "id", duns2));
    }

    /** The external ID map service: "ext-X" maps to X with the type as given. */
    public static final void mapID(IData pipeline) {
        // For example "ext-123" becomes tnID "123", keeping the given type; IDs without the prefix
        // leave tnID unset, and a missing externalID throws NullPointerException.
        String ext = ValuesEmulator.getString(pipeline, "externalID");
        if (ext.startsWith("ext-")) {
            ValuesEmulator.put(pipeline, "tnID", ext.substring(4));
            ValuesEmulator.put(pipeline, "tnIDType", ValuesEmulator.getString(pipeline, "externalIDType"));
        }
    }

    @Test
    void externalIdMapServiceMapsBeforeTheLookup() throws Exception {
        String duns = uid();
        String id = partner(duns);
        // Points the lookup at mapID above, so IDs are mapped before they are resolved.
        System.setProperty("wm.ebxml.externalIDMapSvc", "wm.ip.ebxml.TNPartnersTest:mapID");
        try {
            // "ext-" plus the DUNS maps to the DUNS, and the lowercase type still resolves.
            assertEquals(id, internalId("ext-" + duns, "duns"));
            // "other" is not mapped and resolves to no partner; with the map service set, this
            // ends in ServiceException.
            assertThrows(ServiceException.class, () -> internalId("other", "DUNS"));
        } finally {
            System.clearProperty("wm.ebxml.externalIDMapSvc");
        }
    }

    @Test
    void firstResolvablePartyIdWinsWithUriAsDefaultType() throws Exception {
        String uri = "urn:" + uid();
        // The partner has only a URI ID, so only the second PartyId below can match it.
        String id = partner(false, "Active", null, new Destination[0], "URI", uri);
        // The first entry names an unknown DUNS; the second has no type attribute, so only the
        // default type can make it match.
        IData[] ids = {party("unknown-" + uri, "DUNS"), party(uri, null)};
        IData p = invoke("wm.ip.ebxml.TN:selectPartyIDs", "PartyIds", ids);
        assertEquals(id, ValuesEmulator.getString(p, "internalId"));
        // The chosen PartyId is the very record that was passed in, not a copy.
        assertSame(ids[1], ValuesEmulator.get(p, "PartyId"));
        p = invoke("wm.ip.ebxml.TN:selectPartyIDs", "PartyIds", ids, "loadDefaultPartyIdType", "false");
        // When the default type is not loaded, the untyped entry stays unresolved and no
        // internalId is set.
        assertNull(ValuesEmulator.get(p, "internalId"));
    }

    @Test
    void deliveryIsPickedByPreference() throws Exception {
        // The partner has a primary HTTP destination (a), a secondary HTTP one (b) and a primary
        // HTTPS one (c), and prefers "Secondary HTTP".
        String id = partner(false, "Active", "Secondary HTTP", new Destination[] {dest("http", "a", "1", "/p", true),
            dest("http", "b", "2", "/s", false), dest("https", "c", "3", "/t", true)}, "DUNS", uid());
        // An exact method match wins over the preference.
        assertEquals("c", deliveryHost(id, "Primary HTTPS"));
        // With no method, the preferred "Secondary HTTP" gives "b".
        assertEquals("b", deliveryHost(id, null));
        // The partner has no e-mail destination, and "a", the primary HTTP one, is returned in its
        // place.
        assertEquals("a", deliveryHost(id, "Primary E-mail"));
        String single = partner(false, "Active", null, new Destination[] {dest("http", "d", "4", "/", false)},
                "DUNS", uid());
        // A partner with a single destination gets that one, whatever method is asked for.
        assertEquals("d", deliveryHost(single, "Primary HTTPS"));
        // With no delivery input the answer is "true".
        assertEquals("true", ValuesEmulator.getString(invoke("wm.ip.ebxml.TN:isSupportedDelivery"), "isSupported"));
        // "Primary Email", without the hyphen, is not a supported method.
        assertEquals("false", ValuesEmulator.getString(invoke("wm.ip.ebxml.TN:isSupportedDelivery",
                "delivery", "Primary Email"), "isSupported"));
    }

    @Test
    void conversationIdFollowsTheSetting() throws Exception {
        // Each case is a setting and the result expected from cid "c1", sender "s" and receiver
        // "r"; null means the property is unset, and the cid is then joined with the receiver
        // only.
        String[][] cases = {{null, "c1-r"}, {"ebXML", "c1"}, {"ebXML-senderID-receiverID", "c1-s-r"}};
        try {
            for (String[] c : cases) {
                // The null case runs first, while the property is still unset, because the loop
                // never clears it between cases.
                if (c[0] != null) {
                    System.setProperty("wm.ebxml.TNConversationID", c[0]);
                }
                assertEquals(c[1], ValuesEmulator.getString(invoke("wm.ip.ebxml.TN:getTNConversationId",
                        "cid", "c1", "senderId", "s", "receiverId", "r"), "tnConversationId"));
            }
        } finally {
            System.clearProperty("wm.ebxml.TNConversationID");
        }
        // Under the unset setting, a call without senderId and receiverId is refused.
        assertThrows(ServiceException.class, () -> invoke("wm.ip.ebxml.TN:getTNConversationId", "cid", "c1"));
    }
}
