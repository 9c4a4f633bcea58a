// Stand-in for TN's BizDocEnvelope: a document with its IDs, statuses, type, content parts and
// errors.
package com.wm.app.tn.doc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.wm.app.tn.util.IDMaker;

public class BizDocEnvelope implements Cloneable {
    private String internalId = IDMaker.get();
    private BizDocType docType;
    private String documentId;
    private String senderId;
    private String receiverId;
    private String userStatus;
    private String systemStatus = "NEW";
    private String conversationId;
    private String groupId;
    private String receiveSvc;
    private List<BizDocContentPart> parts = new ArrayList<>();
    private Map<String, String> attributes = new LinkedHashMap<>();
    private BizDocErrorSet errorSet = new BizDocErrorSet();
    private boolean persisted;

    public BizDocEnvelope(BizDocType docType) {
        this.docType = docType;
    }

    public void addContentPart(String name, String mimeType, byte[] bytes, int index) {
        addPart(new BizDocContentPart(name, mimeType, bytes, bytes == null ? 0 : bytes.length, null, null), index);
    }

    public void addContentPart(String name, String mimeType, int index, int length, String storageType,
            Object storageRef) {
        addPart(new BizDocContentPart(name, mimeType, null, length, storageType, storageRef), index);
    }

    private synchronized void addPart(BizDocContentPart part, int index) {
        parts.add(Math.max(0, Math.min(index, parts.size())), part);
    }

    public synchronized BizDocContentPart getContentPart(String name) {
        for (BizDocContentPart p : parts) {
            if (p.getPartName() != null && p.getPartName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public synchronized BizDocContentPart[] getContentParts() {
        return parts.toArray(new BizDocContentPart[0]);
    }

    public synchronized void setContentParts(BizDocContentPart[] newParts) {
        parts = new ArrayList<>(java.util.Arrays.asList(newParts));
    }

    /** A copy with copies of the parts, as the store keeps and hands out documents. */
    public synchronized BizDocEnvelope copy() {
        try {
            BizDocEnvelope c = (BizDocEnvelope) clone();
            c.parts = new ArrayList<>();
            for (BizDocContentPart p : parts) {
                c.parts.add(p.copy());
            }
            c.attributes = new LinkedHashMap<>(attributes);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getInternalId() { return internalId; }
    public BizDocType getDocType() { return docType; }
    public void setDocType(BizDocType docType) { this.docType = docType; }
    public String getDocumentId() { return documentId; }
    public void setDocumentId(String id) { documentId = id; }
    public String getSenderId() { return senderId; }
    public void setSenderId(String id) { senderId = id; }
    public String getReceiverId() { return receiverId; }
    public void setReceiverId(String id) { receiverId = id; }
    public String getUserStatus() { return userStatus; }
    public void setUserStatus(String status) { userStatus = status; }
    public String getSystemStatus() { return systemStatus; }
    public void setSystemStatus(String status) { systemStatus = status; }
    public String getConversationId() { return conversationId; }
    public void setConversationId(String id) { conversationId = id; }
    public String getGroupId() { return groupId; }
    public void setGroupId(String id) { groupId = id; }
    public String getReceiveSvc() { return receiveSvc; }
    public void setReceiveSvc(String svc) { receiveSvc = svc; }
    public Map<String, String> getAttributes() { return attributes; }
    public BizDocErrorSet getErrorSet() { return errorSet; }
    public boolean isPersisted() { return persisted; }
    public void setPersisted(boolean persisted) { this.persisted = persisted; }

    public String toString() {
        return "BizDoc " + internalId + " [" + (docType == null ? null : docType.getName()) + "] doc " + documentId
                + " from " + senderId + " to " + receiverId + ", status " + systemStatus + "/" + userStatus
                + ", conversation " + conversationId + ", group " + groupId + ", parts " + parts
                + (attributes.isEmpty() ? "" : ", attributes " + attributes);
    }
}
