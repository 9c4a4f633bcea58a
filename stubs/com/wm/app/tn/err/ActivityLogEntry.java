// Stand-in for TN's ActivityLogEntry: one entry of the activity log or of a document's error set.
package com.wm.app.tn.err;

public class ActivityLogEntry {
    private final String entryType;
    private final String entryClass;
    private final String briefMessage;
    private final String fullMessage;
    private final String relatedDocId;
    private final long time = System.currentTimeMillis();

    public ActivityLogEntry(String entryType, String entryClass, String briefMessage, String fullMessage,
            String relatedDocId) {
        this.entryType = entryType;
        this.entryClass = entryClass;
        this.briefMessage = briefMessage;
        this.fullMessage = fullMessage;
        this.relatedDocId = relatedDocId;
    }

    public static ActivityLogEntry createError(String entryClass, String briefMessage, String fullMessage) {
        return new ActivityLogEntry("Error", entryClass, briefMessage, fullMessage, null);
    }

    public String getEntryType() { return entryType; }
    public String getEntryClass() { return entryClass; }
    public String getBriefMessage() { return briefMessage; }
    public String getFullMessage() { return fullMessage; }
    public String getRelatedDocId() { return relatedDocId; }
    public long getTime() { return time; }

    public String toString() {
        return entryType + (entryClass == null ? "" : "/" + entryClass) + ": " + briefMessage
                + (fullMessage == null ? "" : " - " + fullMessage)
                + (relatedDocId == null ? "" : " (doc " + relatedDocId + ")");
    }
}
