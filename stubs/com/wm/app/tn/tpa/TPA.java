// Stand-in for TN's TPA: a trading partner agreement, also readable as an IData: senderID,
// receiverID, agreementID, status, controlNumber, dataStatus, tpaDataDocType and tpaData.
package com.wm.app.tn.tpa;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

public class TPA implements IData, Cloneable {
    private final String senderID;
    private final String receiverID;
    private final String agreementID;
    private final String status;
    private String controlNumber;
    private final String dataStatus;
    private final String tpaDataDocType;
    IData tpaData;

    TPA(String senderID, String receiverID, String agreementID, String status, String controlNumber,
            String dataStatus, String tpaDataDocType, IData tpaData) {
        this.senderID = senderID;
        this.receiverID = receiverID;
        this.agreementID = agreementID;
        this.status = status;
        this.controlNumber = controlNumber;
        this.dataStatus = dataStatus;
        this.tpaDataDocType = tpaDataDocType;
        this.tpaData = tpaData;
    }

    public String getSenderID() { return senderID; }
    public String getReceiverID() { return receiverID; }
    public String getAgreementID() { return agreementID; }
    public String getStatus() { return status; }
    public String getControlNumber() { return controlNumber; }
    public void setControlNumber(String cn) { controlNumber = cn; }
    public IData getTPAData() { return tpaData; }

    /** The control number as a number; 0 when it is unset or not numeric. */
    public int getControlNumberInt() {
        try {
            return Integer.parseInt(controlNumber);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    TPA copy() {
        try {
            return (TPA) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A cursor over a snapshot of the fields. */
    public IDataCursor getCursor() {
        Values v = new Values();
        v.put("senderID", senderID);
        v.put("receiverID", receiverID);
        v.put("agreementID", agreementID);
        v.put("status", status);
        v.put("controlNumber", controlNumber);
        v.put("dataStatus", dataStatus);
        v.put("tpaDataDocType", tpaDataDocType);
        v.put("tpaData", tpaData);
        return v.getCursor();
    }
}
