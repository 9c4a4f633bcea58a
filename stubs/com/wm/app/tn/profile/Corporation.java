// Stand-in for TN's Corporation: the corporate part of a partner profile (its self flag marks the
// host's own profile).
package com.wm.app.tn.profile;

import com.wm.data.IData;
import com.wm.util.Values;

public class Corporation implements Cloneable {
    private String partnerID;
    private String corporationName;
    private String status = "Active";
    private boolean self;
    private String partnerType;
    private String preferredProtocol;
    private short deliveryRetries;
    private int deliveryWait;

    public String getPartnerID() { return partnerID; }
    public void setPartnerID(String id) { partnerID = id; }
    public String getCorporationName() { return corporationName; }
    public void setCorporationName(String name) { corporationName = name; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public boolean isSelf() { return self; }
    public void setSelf(boolean self) { this.self = self; }
    public String getPartnerType() { return partnerType; }
    public void setPartnerType(String type) { partnerType = type; }
    public String getPreferredProtocol() { return preferredProtocol; }
    public void setPreferredProtocol(String p) { preferredProtocol = p; }
    public short getDeliveryRetries() { return deliveryRetries; }
    public void setDeliveryRetries(short n) { deliveryRetries = n; }
    /** Milliseconds between delivery attempts. */
    public int getDeliveryWait() { return deliveryWait; }
    public void setDeliveryWait(int ms) { deliveryWait = ms; }

    public IData getIData() {
        Values v = new Values();
        v.put("PartnerID", partnerID);
        v.put("CorporationName", corporationName);
        v.put("Status", status);
        v.put("Self", String.valueOf(self));
        v.put("PartnerType", partnerType);
        v.put("PreferredProtocol", preferredProtocol);
        v.put("DeliveryRetries", String.valueOf(deliveryRetries));
        v.put("DeliveryWait", String.valueOf(deliveryWait));
        return v;
    }

    Corporation copy() {
        try {
            return (Corporation) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return "Corporation" + getIData();
    }
}
