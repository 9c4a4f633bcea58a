// Stand-in for TN's BizDocContentPart: one named part of a document, held inline as bytes or in
// tspace (storage type "tspace", the Reservation as storage reference).
package com.wm.app.tn.doc;

import com.wm.util.tspace.Reservation;

public class BizDocContentPart implements Cloneable {
    private String partName;
    private final String mimeType;
    private final byte[] bytes;
    private final int length;
    private final String storageType;
    private final Object storageRef;

    BizDocContentPart(String partName, String mimeType, byte[] bytes, int length, String storageType,
            Object storageRef) {
        this.partName = partName;
        this.mimeType = mimeType;
        this.bytes = bytes;
        this.length = length;
        this.storageType = storageType;
        this.storageRef = storageRef;
    }

    /** The content; a tspace part's is read from its reservation. */
    public byte[] getBytes() {
        if (bytes == null && storageRef instanceof Reservation) {
            try {
                return ((Reservation) storageRef).getInputStream().readAllBytes();
            } catch (java.io.IOException e) {
                return null;
            }
        }
        return bytes;
    }

    public String getPartName() {
        return partName;
    }

    public void setPartName(String partName) {
        this.partName = partName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getLength() {
        return length;
    }

    public String getStorageType() {
        return storageType;
    }

    public Object getStorageRef() {
        return storageRef;
    }

    BizDocContentPart copy() {
        try {
            return (BizDocContentPart) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return partName + " (" + mimeType + ", " + length + " bytes" + (storageType == null ? "" : ", " + storageType) + ")";
    }
}
