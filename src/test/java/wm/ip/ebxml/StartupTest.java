/*
 * Invokes the package's startup and configuration services and checks what they leave in place.
 * This covers the multipart/related content handler, the email transaction, the caching setting
 * and the sub-caches, the five default document types and the routing rule that persists them, and
 * the delivery service. type() fetches a document type by ID, and key() builds a {key} record with
 * a fresh value so cache entries from different calls do not collide. The first test invokes
 * startup itself with standard error captured; the others call Fixtures.start() so they work in
 * any order.
 */
package wm.ip.ebxml;

import static org.junit.jupiter.api.Assertions.*;
import static wm.ip.ebxml.Fixtures.invoke;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import wm.ip.ebxml.doc.ebXMLEnvelopeDocType;
import wm.ip.ebxml.trp.ContentHandler_MP_REL;

/** Package start-up and configuration. */
class StartupTest {
    static BizDocType type(String id) throws Exception {
        return (BizDocType) ValuesEmulator.get(invoke("wm.tn.doctype:view", "typeId", id), "type");
    }

    static IData key() {
        IData in = IDataFactory.create();
        // A fresh uid per call means a lookup finds only what was cached under this exact record.
        ValuesEmulator.put(in, "key", Fixtures.uid());
        return in;
    }

    @Test
    void startupRegistersHandlerMailConfigCachesTypesRuleAndDelivery() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard error is swapped for a buffer and restored in finally, so a failing startup
        // does not leave it redirected; startup must write nothing there.
        System.setErr(new PrintStream(buf, true));
        try {
            invoke("wm.ip.ebxml.ebif:startup");
        } finally {
            System.setErr(err);
        }
        assertEquals("", buf.toString());
        assertTrue(ServerAPI.getContentHandler("multipart/related") instanceof ContentHandler_MP_REL);
        assertEquals("wm.ip.ebxml.smtp.ebXMLEmailTransaction",
                wm.server.net.email.getTransactions().get("ebXMLEmailTransaction"));
        assertEquals("true", Config.getProperty("wm.ebxml.caching"));

        // TN:init made the sub-caches, so a cached value is found again
        IData in = key();
        // Caches out under in in the tpas sub-cache; looking up the same record must return it.
        invoke("wm.ip.ebxml.TN:cache", "nsname", "tpas", "in", in, "out", key());
        assertNotNull(ValuesEmulator.get(invoke("wm.ip.ebxml.TN:getCached", "nsname", "tpas", "in", in), "out"));

        // the five default types are registered, and the package's rule persists each of them
        IData ids = invoke("wm.ip.ebxml.ebif:getDefaultDocIDs");
        BizDocEnvelope doc = null;
        for (String k : new String[] {"defaultDocID", "payloadDocID", "receiptDocID", "errorDocID", "routingDocID"}) {
            BizDocType t = type(ValuesEmulator.getString(ids, k));
            assertNotNull(t, k);
            doc = new BizDocEnvelope(t);
            // For each default type, the first matching rule's merged flags must set persist? to
            // yes.
            IData pl = invoke("wm.tn.route:getFirstMatch", "bizdoc", doc);
            Service.doInvoke(NSName.create("wm.tn.route:mergeFlags"), pl);
            assertEquals("yes", ValuesEmulator.getString((IData) ValuesEmulator.get(pl, "merge"), "persist?"), k);
        }

        // TN runs the registered delivery service TN:reliableDelivery; its failed attempt is logged
        String docId = doc.getInternalId();
        invoke("wm.tn.delivery:deliver", "bizdoc", doc, "serviceName", "ebXML");
        assertTrue(wm.tn_2.getEntries().stream().anyMatch(e -> docId.equals(e.getRelatedDocId())
                && "Error in invoking reliableDeliverDocument".equals(e.getBriefMessage())));
    }

    @Test
    void reloadConfigEmptiesTheCachesAndKeepsThemWorking() throws Exception {
        // Ensures the package has started even when this test runs alone.
        Fixtures.start();
        IData in = key();
        invoke("wm.ip.ebxml.TN:cache", "nsname", "sentDocIDs", "in", in, "out", key());
        // After a reload the earlier entry is gone, yet caching the same record again is found, so
        // reload empties the cache without turning it off.
        invoke("wm.ip.ebxml.ebif:reloadConfig");
        assertNull(ValuesEmulator.get(invoke("wm.ip.ebxml.TN:getCached", "nsname", "sentDocIDs", "in", in), "out"));
        invoke("wm.ip.ebxml.TN:cache", "nsname", "sentDocIDs", "in", in, "out", key());
        assertNotNull(ValuesEmulator.get(invoke("wm.ip.ebxml.TN:getCached", "nsname", "sentDocIDs", "in", in), "out"));
    }

    @Test
    void registeredTypesAreReplacedOnlyOnRequest() throws Exception {
        Fixtures.start();
        BizDocType before = type(ebXMLEnvelopeDocType.DOCTYPEID_PAYLOAD);
        // Without doUpdate the call only reports that the types exist and keeps the same instance;
        // with doUpdate it replaces the instance under the same name.
        assertEquals("true", ValuesEmulator.getString(invoke("wm.ip.ebxml.ebif:registerDefaultDocTypes"), "exist"));
        assertSame(before, type(ebXMLEnvelopeDocType.DOCTYPEID_PAYLOAD));
        invoke("wm.ip.ebxml.ebif:registerDefaultDocTypes", "doUpdate", "true");
        BizDocType after = type(ebXMLEnvelopeDocType.DOCTYPEID_PAYLOAD);
        assertNotSame(before, after);
        assertEquals(ebXMLEnvelopeDocType.DOCTYPE_PAYLOAD, after.getName());
    }
}
