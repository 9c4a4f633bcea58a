/*
 * Tests the Trading Networks services under wm.ip.ebxml.TN by calling them through
 * Service.doInvoke and the fixture invoke helper. Most tests build a message pipeline and run
 * TN:recognize on it, which leaves a BizDocEnvelope under "bizdoc". They then pass that same
 * pipeline to TN:dupCheckAndPersist, so the lookup, content, status and relationship services
 * called afterwards see what that step stored. The last test checks that a bizdoc lock blocks a
 * second caller until it is released. Tests that set a system property clear it in a finally
 * block, so the setting cannot change the outcome of other tests.
 */
package wm.ip.ebxml;

import static org.junit.jupiter.api.Assertions.*;
import static wm.ip.ebxml.Fixtures.*;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.tspace.Reservation;
import com.wm.app.tn.tspace.ReservationAgent;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wm.ip.ebxml.doc.ebXMLEnvelopeDocType;

/** TN documents. */
class TNDocumentsTest {
    @BeforeAll
    static void started() throws Exception {
        // Runs once before any test in the class; every service call below depends on it.
        start();
    }

    /** The pipeline after TN:recognize of a message from the partner to the host. */
    static IData recognized(String type, String msgId, String fromDuns, byte[]... payloads) throws Exception {
        // The sender is the partner's DUNS and the receiver is always HOST_DUNS, so the recognized
        // document is addressed to this server.
        IData p = message(type, msgId, fromDuns, HOST_DUNS, payloads);
        // The pipeline that doInvoke returns is the one the tests pass on to later services and
        // read "bizdoc" from.
        return Service.doInvoke(NSName.create("wm.ip.ebxml.TN:recognize"), p);
    }

    static BizDocEnvelope bizdoc(IData p) {
        // The cast throws ClassCastException if something other than an envelope sits under
        // "bizdoc"; a missing key gives null.
        return (BizDocEnvelope) ValuesEmulator.get(p, "bizdoc");
    }

    static BizDocEnvelope stored(String internalId) throws Exception {
        // Reads the document back through wm.tn.doc:view, so the result shows what was saved
        // rather than the in-memory envelope; the test at 151 expects null for a document that was
        // never persisted.
        return (BizDocEnvelope) ValuesEmulator.get(invoke("wm.tn.doc:view", "internalId", internalId), "bizdoc");
    }

    static String[] names(BizDocEnvelope d) {
        // Keeps the order of getContentParts, which the assertion at 84 relies on.
        return Arrays.stream(d.getContentParts()).map(BizDocContentPart::getPartName).toArray(String[]::new);
    }

    static String read(Object stream) throws Exception {
        // Drains the whole stream and decodes it with the platform default charset; anything that
        // is not an InputStream fails the cast.
        return new String(((InputStream) stream).readAllBytes());
    }

    @Test
    void receivedDocumentIsPersistedFoundAndRead() throws Exception {
        String duns = uid();
        // The value partner returns is what the test expects as the document's sender ID.
        String sender = partner(duns);
        String msgId = "m-" + uid();
        IData p = recognized("Payload", msgId, duns, "one".getBytes());
        BizDocEnvelope doc = bizdoc(p);
        assertEquals(ebXMLEnvelopeDocType.DOCTYPE_PAYLOAD, doc.getDocType().getName());
        assertEquals(sender, doc.getSenderId());
        assertEquals(hostId, doc.getReceiverId());
        assertEquals(msgId, doc.getDocumentId());
        // For a message ID "m-1" and a host ID "H", the expected conversation ID is "conv-m-1-H".
        assertEquals("conv-" + msgId + "-" + hostId, doc.getConversationId());
        // The user status after recognize is the message type that was passed in, here "Payload".
        assertEquals("Payload", doc.getUserStatus());

        // Adds a byte-array part named "extra" to the envelope before it is persisted.
        invoke("wm.ip.ebxml.TN:addContentPart", "bizdoc", doc, "partName", "extra", "contentType", "text/plain",
                "content", "two".getBytes());
        // The reservation is sized at 5 bytes, exactly the length of "three".
        Reservation r = ReservationAgent.current().createReservation(5);
        r.getOutputStream().write("three".getBytes());
        invoke("wm.ip.ebxml.TN:addContentPart", "bizdoc", doc, "partName", "big", "contentType", "text/plain",
                "content", r);
        // A plain String as content is refused with ServiceException, and no "bad" part appears in
        // the names checked at 84.
        assertThrows(ServiceException.class, () -> invoke("wm.ip.ebxml.TN:addContentPart", "bizdoc", doc,
                "partName", "bad", "contentType", "text/plain", "content", "a string"));

        Service.doInvoke(NSName.create("wm.ip.ebxml.TN:dupCheckAndPersist"), p);
        // Persisting changes the same envelope object that the test holds, not only the stored
        // copy.
        assertTrue(doc.isPersisted());

        // The lookup keys are the message ID plus the sender and receiver internal IDs; note that
        // the output key is "bizDocEnv", not "bizdoc".
        BizDocEnvelope found = (BizDocEnvelope) ValuesEmulator.get(invoke("wm.ip.ebxml.TN:getBizDocEnvelope",
                "messageId", msgId, "senderInternalID", sender, "receiverInternalID", hostId), "bizDocEnv");
        assertEquals(doc.getInternalId(), found.getInternalId());
        // Recognize yields the "ebxml" and "Envelope" parts and one part per payload ("p1@test");
        // the added parts follow in the order they were added.
        assertArrayEquals(new String[] {"ebxml", "Envelope", "p1@test", "extra", "big"}, names(found));
        assertEquals("whole message " + msgId, read(ValuesEmulator.get(invoke("wm.ip.ebxml.TN:getContent",
                "bizdoc", found), "content")));
        IData[] payloads = (IData[]) ValuesEmulator.get(invoke("wm.ip.ebxml.TN:getPayloadStreams", "bizdoc", found),
                "Payloads");
        // Only the payload parts are counted: p1@test, extra and big, in that order; "ebxml" and
        // "Envelope" are left out.
        assertEquals(3, payloads.length);
        assertEquals("one", read(ValuesEmulator.get(payloads[0], "stream")));
        assertEquals("three", read(ValuesEmulator.get(payloads[2], "stream")));
        IData contents = invoke("wm.ip.ebxml.TN:getPayloadContents", "bizdoc", found, "partNames",
                new String[] {"big"});
        // assertSame shows the stored part hands back the original Reservation instance.
        assertSame(r, ((Object[]) ValuesEmulator.get(contents, "payloadContents"))[0]);
        // getEnvelopeRec parses the Envelope part into a record whose SOAP header is reachable
        // under "soap:Header".
        IData env = (IData) ValuesEmulator.get(invoke("wm.ip.ebxml.TN:getEnvelopeRec", "bizdoc", found), "Envelope");
        assertNotNull(ValuesEmulator.get(env, "soap:Header"));

        // changeStatus works on the stored document by internal ID, so the check reads it back
        // through stored().
        invoke("wm.ip.ebxml.TN:changeStatus", "internalID", doc.getInternalId(), "userStatus", "Done");
        assertEquals("Done", stored(doc.getInternalId()).getUserStatus());
        // setConID changes the in-memory envelope that is passed to it.
        invoke("wm.ip.ebxml.helper:setConID", "bizdoc", doc, "conID", "c9");
        assertEquals("c9", doc.getConversationId());

        // without the header's own headers the Envelope part is text/xml
        IData bare = message("Payload", "m-" + uid(), duns, HOST_DUNS);
        // Takes "headerHeader" out of the nested ebXML_message record before recognize runs.
        ValuesEmulator.remove((IData) ValuesEmulator.get(bare, "ebXML_message"), "headerHeader");
        Service.doInvoke(NSName.create("wm.ip.ebxml.TN:recognize"), bare);
        // Index 1 is the Envelope part, following the order checked at 84.
        assertEquals("text/xml", bizdoc(bare).getContentParts()[1].getMimeType());
    }

    @Test
    void sameMessageAgainIsDuplicatedAndFiltersPickByUserStatus() throws Exception {
        String duns = uid();
        String sender = partner(duns);
        String msgId = "m-" + uid();
        IData first = recognized("Payload", msgId, duns);
        // The first copy has to be persisted before the second one arrives, or there would be
        // nothing to count as a duplicate.
        Service.doInvoke(NSName.create("wm.ip.ebxml.TN:dupCheckAndPersist"), first);
        IData p = recognized("Payload", msgId, duns);
        Service.doInvoke(NSName.create("wm.ip.ebxml.TN:dupCheckAndPersist"), p);
        BizDocEnvelope again = bizdoc(p);
        // The second copy with the same message ID gets status "Duplicated" and the default doc
        // type, while "dupBizdoc" points to the first copy.
        assertEquals("Duplicated", again.getUserStatus());
        assertEquals(ebXMLEnvelopeDocType.DOCTYPE_DEFAULT, again.getDocType().getName());
        assertEquals(bizdoc(first).getInternalId(), ((BizDocEnvelope) ValuesEmulator.get(p, "dupBizdoc")).getInternalId());
        // The duplicate is stored as well, so both copies can be found by the filters below.
        assertTrue(again.isPersisted());

        // With no filter the first copy is returned, even though two documents share the message
        // ID.
        assertEquals(bizdoc(first).getInternalId(), docId(msgId, sender, null, null));
        // "Dup" selects the duplicate although its status is "Duplicated", so a filter entry does
        // not have to equal the whole status.
        assertEquals(again.getInternalId(), docId(msgId, sender, new String[] {"Dup"}, null));
        // Excluding "Pay" drops the first copy (status "Payload") and leaves the duplicate.
        assertEquals(again.getInternalId(), docId(msgId, sender, null, new String[] {"Pay"}));
        // No document has a status matching "SendMessage", so no ID is returned.
        assertNull(docId(msgId, sender, new String[] {"SendMessage"}, null));
        // Giving both include and exclude is refused with ServiceException.
        assertThrows(ServiceException.class, () -> docId(msgId, sender, new String[] {"Dup"}, new String[] {"Pay"}));
    }

    static String docId(String msgId, String sender, String[] include, String[] exclude) throws Exception {
        // Null include or exclude arrays are still put into the filter record, which covers the
        // case where only one list is given.
        IData filter = IDataFactory.create();
        ValuesEmulator.put(filter, "include", include);
        ValuesEmulator.put(filter, "exclude", exclude);
        return ValuesEmulator.getString(invoke("wm.ip.ebxml.TN:getDocInternalID", "documentID", msgId,
                "senderInternalID", sender, "receiverInternalID", hostId, "userStatusFilter", filter), "internalID");
    }

    @Test
    void persistFollowsTheRuleAndThePartSettings() throws Exception {
        String duns = uid();
        partner(duns);
        // no rule names the type: nothing is persisted
        IData p = recognized("Payload", "m-" + uid(), duns);
        // A doc type that no rule names; setting it on the recognized envelope means the persist
        // step finds no rule for it.
        ebXMLEnvelopeDocType unruled = new ebXMLEnvelopeDocType();
        unruled.setName("Unruled");
        bizdoc(p).setDocType(unruled);
        Service.doInvoke(NSName.create("wm.ip.ebxml.TN:dupCheckAndPersist"), p);
        assertFalse(bizdoc(p).isPersisted());
        // stored() returns null, which confirms nothing reached the store.
        assertNull(stored(bizdoc(p).getInternalId()));

        // With payload persistence switched off, only the first two parts are stored.
        System.setProperty("wm.ebxml.persistInbound.payloads", "false");
        try {
            p = recognized("Payload", "m-" + uid(), duns, "one".getBytes());
            Service.doInvoke(NSName.create("wm.ip.ebxml.TN:dupCheckAndPersist"), p);
            // Only "ebxml" and "Envelope" are stored, but the in-memory envelope still holds all
            // three parts.
            assertArrayEquals(new String[] {"ebxml", "Envelope"}, names(stored(bizdoc(p).getInternalId())));
            assertEquals(3, bizdoc(p).getContentParts().length);
            // a status holding "Error" keeps every part
            p = recognized("MessageInError", "m-" + uid(), duns, "one".getBytes());
            Service.doInvoke(NSName.create("wm.ip.ebxml.TN:dupCheckAndPersist"), p);
            // "MessageInError" contains "Error", so the property is overridden and all three parts
            // are stored.
            assertEquals(3, stored(bizdoc(p).getInternalId()).getContentParts().length);
        } finally {
            System.clearProperty("wm.ebxml.persistInbound.payloads");
        }
    }

    @Test
    void relatingDocuments() throws Exception {
        String duns = uid();
        partner(duns);
        IData a = recognized("Payload", "m-" + uid(), duns);
        IData b = recognized("Payload", "m-" + uid(), duns);
        String bId = bizdoc(b).getInternalId();
        // Neither document is persisted yet, so the relation is reported as "ignore".
        assertEquals("ignore", related(bizdoc(a), bId));
        Service.doInvoke(NSName.create("wm.ip.ebxml.TN:dupCheckAndPersist"), a);
        // Only "a" is stored, and relating it to the unsaved "b" gives "false".
        assertEquals("false", related(bizdoc(a), bId));
        Service.doInvoke(NSName.create("wm.ip.ebxml.TN:dupCheckAndPersist"), b);
        // Once both are persisted, the relation succeeds and reports "true".
        assertEquals("true", related(bizdoc(a), bId));
        System.setProperty("wm.ebxml.relateDocs", "false");
        try {
            // With relateDocs off, the service returns without setting isRelated, even though no
            // inputs were passed.
            assertNull(ValuesEmulator.get(invoke("wm.ip.ebxml.TN:relateDocuments"), "isRelated"));
        } finally {
            System.clearProperty("wm.ebxml.relateDocs");
        }
    }

    static String related(BizDocEnvelope from, String to) throws Exception {
        // Always uses the relationship name "Reply"; the result string is one of the values
        // asserted in relatingDocuments.
        return ValuesEmulator.getString(invoke("wm.ip.ebxml.TN:relateDocuments", "fromDoc", from,
                "toDocInternalID", to, "relationship", "Reply"), "isRelated");
    }

    @Test
    void messageForAnotherServerIsFlagged() throws Exception {
        String duns = uid();
        String other = uid();
        partner(duns);
        partner(other);
        // The check only takes effect with this property set to "true"; it is cleared in the
        // finally block.
        System.setProperty("wm.ebxml.checkMsgTargetServer", "true");
        try {
            // The message is addressed to the other partner instead of HOST_DUNS, so this server
            // is not its target.
            IData p = message("Payload", "m-" + uid(), duns, other);
            Service.doInvoke(NSName.create("wm.ip.ebxml.TN:recognize"), p);
            // checkMsgTargetServer reads "headerRec" at the top of the pipeline, so it is copied
            // up from the nested ebXML_message record.
            ValuesEmulator.put(p, "headerRec", ValuesEmulator.get((IData) ValuesEmulator.get(p, "ebXML_message"),
                    "headerRec"));
            Service.doInvoke(NSName.create("wm.ip.ebxml.TN:checkMsgTargetServer"), p);
            assertEquals("false", ValuesEmulator.getString(p, "targetServer"));
            // Besides answering "false", the check records exactly one error on the bizdoc.
            assertEquals(1, bizdoc(p).getErrorSet().getErrors().size());

            p = recognized("Payload", "m-" + uid(), duns);
            ValuesEmulator.put(p, "headerRec", ValuesEmulator.get((IData) ValuesEmulator.get(p, "ebXML_message"),
                    "headerRec"));
            Service.doInvoke(NSName.create("wm.ip.ebxml.TN:checkMsgTargetServer"), p);
            assertEquals("true", ValuesEmulator.getString(p, "targetServer"));
            // For a message addressed to this server, internalId2 holds the host's internal ID.
            assertEquals(hostId, ValuesEmulator.getString(p, "internalId2"));
        } finally {
            System.clearProperty("wm.ebxml.checkMsgTargetServer");
        }
    }

    @Test
    void bizdocLockHoldsUntilReleased() throws Exception {
        String id = uid();
        // The first call takes the lock on this ID and returns at once.
        invoke("wm.ip.ebxml.TN:createBizdocLock", "bizdocID", id);
        Thread t = new Thread(() -> {
            try {
                // A second call for the same ID from another thread blocks; an exception there
                // ends the thread, so the assertion at 236 alone would not tell the two apart.
                invoke("wm.ip.ebxml.TN:createBizdocLock", "bizdocID", id);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join(300);
        // After 300 ms the thread is still waiting on the lock held by the test thread.
        assertTrue(t.isAlive());
        invoke("wm.ip.ebxml.TN:releaseBizdocLock", "bizdocID", id);
        // Releasing the lock lets the waiting thread take it; 5 seconds is the upper bound for
        // that to happen.
        t.join(5000);
        assertFalse(t.isAlive());
        // Releases the lock that the helper thread took before it ended, so none stays held.
        invoke("wm.ip.ebxml.TN:releaseBizdocLock", "bizdocID", id);
    }
}
