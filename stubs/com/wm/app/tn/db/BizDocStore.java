// Stand-in for TN's document store: persisted documents (copies) in memory, in the order stored,
// and the relations between them.
package com.wm.app.tn.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.util.Values;

public class BizDocStore {
    private static final Map<String, BizDocEnvelope> docs = new LinkedHashMap<>();
    private static final List<String[]> relations = new ArrayList<>();

    /** Stores a copy of the document, replacing an earlier one with its internal ID. */
    public static synchronized void store(BizDocEnvelope doc) {
        doc.setPersisted(true);
        docs.put(doc.getInternalId(), doc.copy());
    }

    /** A copy of the stored document, or null. */
    public static synchronized BizDocEnvelope get(String internalId) {
        BizDocEnvelope d = docs.get(internalId);
        return d == null ? null : d.copy();
    }

    /** Copies of all stored documents. */
    public static synchronized List<BizDocEnvelope> getDocuments() {
        List<BizDocEnvelope> l = new ArrayList<>();
        for (BizDocEnvelope d : docs.values()) {
            l.add(d.copy());
        }
        return l;
    }

    /** A null status leaves that status as it is. */
    public static synchronized void changeStatus(String internalId, String systemStatus, String userStatus)
            throws Exception {
        BizDocEnvelope d = docs.get(internalId);
        if (d == null) {
            throw new Exception("No document " + internalId);
        }
        if (systemStatus != null) {
            d.setSystemStatus(systemStatus);
        }
        if (userStatus != null) {
            d.setUserStatus(userStatus);
        }
    }

    /** One row {InternalDocId, UserStatus} per stored document with these IDs, in store order. */
    public static synchronized Vector getDocInfo(String documentId, String senderId, String receiverId) {
        Vector<IData> rows = new Vector<>();
        for (BizDocEnvelope d : docs.values()) {
            if (documentId.equals(d.getDocumentId()) && senderId.equals(d.getSenderId())
                    && receiverId.equals(d.getReceiverId())) {
                Values row = new Values();
                row.put("InternalDocId", d.getInternalId());
                row.put("UserStatus", d.getUserStatus());
                rows.add(row);
            }
        }
        return rows;
    }

    /** False when either document is not stored. */
    public static synchronized boolean relateDocuments(String fromId, String toId, String relationship) {
        if (!docs.containsKey(fromId) || !docs.containsKey(toId)) {
            return false;
        }
        relations.add(new String[] {fromId, toId, relationship});
        return true;
    }

    /** Each relation as {from, to, relationship}. */
    public static synchronized List<String[]> getRelations() {
        return new ArrayList<>(relations);
    }
}
