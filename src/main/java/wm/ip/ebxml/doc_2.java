/*
 * Reads the ebXML header record: getSenderIdAndReceiverId pulls party internal IDs and message
 * identifiers out of headerRec, and findProcessingType decides how the message is handled from the
 * Envelope record. Both rely on the shared find and text helpers, which walk nested records by
 * prefixed keys and take the first of a repeated element. Party IDs resolve through
 * TN.selectPartyIDs, and the duplicate check and the host lookup call TN services by name, so the
 * classification depends on what TN holds.
 */
package wm.ip.ebxml;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

/**
 * Services of folder wm.ip.ebxml.doc: what the header record says of the message.
 */
public final class doc_2 {

    /**
     * The TN internal IDs of the From and To parties (an unknown party leaves its key unset),
     * messageId, conversationId, cpaId and syncReply.
     */
    public static final void getSenderIdAndReceiverId(IData pipeline) throws ServiceException {
        // --- <<IS-START(getSenderIdAndReceiverId)>> ---
        // @sigtype java 3.5
        IData headerRec = (IData) ValuesEmulator.get(pipeline, "headerRec");
        // A record without a MessageHeader throws instead of giving partial output.
        IData header = messageHeader(headerRec);
        if (header == null) {
            throw new ServiceException("Missing MessageHeader");
        }
        // put skips null values, so an unknown party leaves senderId or receiverId absent rather
        // than null.
        put(pipeline, "senderId", internalId(find(header, "eb:From/eb:PartyId")));
        put(pipeline, "receiverId", internalId(find(header, "eb:To/eb:PartyId")));
        put(pipeline, "messageId", text(find(header, "eb:MessageData/eb:MessageId")));
        put(pipeline, "conversationId", text(find(header, "eb:ConversationId")));
        put(pipeline, "cpaId", text(find(header, "eb:CPAId")));
        // syncReply is always set, as the string "true" or "false".
        ValuesEmulator.put(pipeline, "syncReply", syncReply(headerRec));
        // --- <<IS-END>> ---
    }

    /**
     * Classifies the message: the message service's own actions, an ErrorList or an
     * Acknowledgment; else Duplicated, MessageRouting or Payload.
     */
    public static final void findProcessingType(IData pipeline) throws ServiceException {
        // --- <<IS-START(findProcessingType)>> ---
        // @sigtype java 3.5
        IData envelope = (IData) ValuesEmulator.get(pipeline, "Envelope");
        // The party internal IDs come from their own pipeline keys and are used only for the
        // duplicate lookup and the routing decision.
        String sender = ValuesEmulator.getString(pipeline, "senderInternalId");
        String receiver = ValuesEmulator.getString(pipeline, "receiverInternalId");
        IData header = messageHeader(envelope);
        if (header == null) {
            throw new ServiceException("Missing MessageHeader");
        }
        IData soapHeader = (IData) ValuesEmulator.get(envelope, "soap:Header");
        String service = text(find(header, "eb:Service"));
        String action = text(find(header, "eb:Action"));
        String type = null;
        // The service matches when it ends in messageService/ or equals the URN; an action not
        // listed below under that service falls through to the later checks.
        if (service != null && (service.endsWith("messageService/")
                || "urn:oasis:names:tc:ebxml-msg:service".equals(service))) {
            if ("MessageError".equals(action)) {
                type = "ErrorMessage";
            } else if ("Ping".equals(action) || "Pong".equals(action) || "StatusRequest".equals(action)
                    || "StatusResponse".equals(action) || "Acknowledgment".equals(action)) {
                // The action keeps its own name as the type, e.g. "Ping" gives "Ping"; only
                // MessageError is renamed.
                type = action;
            }
        }
        // An ErrorList or Acknowledgment element classifies the message even under an ordinary
        // Service; ErrorList is checked first, so a header holding both is an ErrorMessage.
        if (type == null && ValuesEmulator.get(soapHeader, "eb:ErrorList") != null) {
            type = "ErrorMessage";
        }
        if (type == null && ValuesEmulator.get(soapHeader, "eb:Acknowledgment") != null) {
            type = "Acknowledgment";
        }
        // The duplicate check runs only for messages no earlier rule classified, keyed by
        // messageId and both party IDs.
        if (type == null) {
            IData dup = IDataFactory.create();
            ValuesEmulator.put(dup, "messageId", text(find(header, "eb:MessageData/eb:MessageId")));
            ValuesEmulator.put(dup, "senderId", sender);
            ValuesEmulator.put(dup, "receiverId", receiver);
            try {
                Service.doInvoke(NSName.create("wm.ip.ebxml.TN:findDuplicatedDoc"), dup);
            } catch (ServiceException e) {
                throw e;
            } catch (Exception e) {
                throw new ServiceException(e);
            }
            // Any non-null dupBizdoc counts as a duplicate.
            if (ValuesEmulator.get(dup, "dupBizdoc") != null) {
                type = "Duplicated";
            }
        }
        if (type == null) {
            String host = hostInternalId();
            // Example: host "abc" with receiver "ABC" gives Payload, as the comparison ignores
            // case; an unset receiver with a known host gives MessageRouting; no host ID gives
            // Payload.
            type = (host != null && !host.equalsIgnoreCase(receiver)) ? "MessageRouting" : "Payload";
        }
        ValuesEmulator.put(pipeline, "processingType", type);
        ValuesEmulator.put(pipeline, "syncReply", syncReply(envelope));
        // --- <<IS-END>> ---
    }

    // --- <<IS-START-SHARED>> ---
    /** The MessageHeader record of a header record, or null. */
    static IData messageHeader(IData headerRec) {
        // find unwraps a repeated element only before a step, so a repeated MessageHeader comes
        // back as an array and yields null here.
        Object header = find(headerRec, "soap:Header/eb:MessageHeader");
        return (header instanceof IData) ? (IData) header : null;
    }

    /** The value at a path of keys, taking the first of a repeated element on the way. */
    static Object find(IData rec, String path) {
        Object value = rec;
        String[] keys = path.split("/");
        // The walk stops once a step is missing; a non-record value before the last key also gives
        // null. The final value is returned as is, so it may still be an array.
        for (int i = 0; i < keys.length && value != null; i++) {
            if (value instanceof IData[]) {
                value = ((IData[]) value).length > 0 ? ((IData[]) value)[0] : null;
            }
            value = (value instanceof IData) ? ValuesEmulator.get((IData) value, keys[i]) : null;
        }
        return value;
    }

    /** An element's text: the value itself, or its *body when it has attributes. */
    static String text(Object element) {
        // Unlike find, a repeated element is unwrapped to its first item at the end as well.
        if (element instanceof IData[]) {
            element = ((IData[]) element).length > 0 ? ((IData[]) element)[0] : null;
        }
        if (element instanceof IData) {
            element = ValuesEmulator.get((IData) element, "*body");
        }
        // Non-string values are turned into strings, and surrounding whitespace is trimmed.
        return (element == null) ? null : element.toString().trim();
    }

    /**
     * Leaves the key untouched when the value is null, so a missing value never writes a null
     * entry.
     */
    private static void put(IData pipeline, String key, String value) {
        if (value != null) {
            ValuesEmulator.put(pipeline, key, value);
        }
    }

    /** The internal ID of the first PartyId TN knows, or null. */
    private static String internalId(Object partyIds) throws ServiceException {
        if (partyIds == null) {
            return null;
        }
        IData in = IDataFactory.create();
        // A single PartyId, whether a record or a plain value, is wrapped into a one-element array
        // so selectPartyIDs always gets an array; a repeated PartyId passes as is.
        ValuesEmulator.put(in, "PartyIds",
                (partyIds instanceof IData[]) ? partyIds : new IData[] {partyId(partyIds)});
        TN.selectPartyIDs(in);
        return ValuesEmulator.getString(in, "internalId");
    }

    private static IData partyId(Object partyId) {
        if (partyId instanceof IData) {
            return (IData) partyId;
        }
        IData id = IDataFactory.create();
        // A plain value is stored under *body, so it looks like an element without attributes.
        ValuesEmulator.put(id, "*body", partyId);
        return id;
    }

    private static String syncReply(IData headerRec) {
        // Only presence counts; what SyncReply contains does not matter.
        return (find(headerRec, "soap:Header/eb:SyncReply") != null) ? "true" : "false";
    }

    /** The internal ID of the host profile's first external ID, or null without a host profile. */
    private static String hostInternalId() {
        try {
            IData ids = IDataFactory.create();
            Service.doInvoke(NSName.create("wm.ip.ebxml.TN:getProfileID"), ids);
            String[] externalIDs = (String[]) ValuesEmulator.get(ids, "externalIDs");
            String[] types = (String[]) ValuesEmulator.get(ids, "externalIDTypes");
            // Missing or empty ID lists give null, which findProcessingType treats as Payload.
            if (externalIDs == null || externalIDs.length == 0 || types == null || types.length == 0) {
                return null;
            }
            IData in = IDataFactory.create();
            ValuesEmulator.put(in, "id", externalIDs[0]);
            ValuesEmulator.put(in, "idType", types[0]);
            Service.doInvoke(NSName.create("wm.ip.ebxml.TN:getInternalId"), in);
            return ValuesEmulator.getString(in, "internalId");
        } catch (Exception e) {
            // Any failure of the lookup also gives null, so an error here never fails
            // classification; the message is then classed as Payload.
            return null;
        }
    }
    // --- <<IS-END-SHARED>> ---
}
