// Stand-in for TN's profile ID: an external ID of a partner with its ID type code.
package com.wm.app.tn.profile;

import com.wm.data.IData;
import com.wm.util.Values;

public class ID implements Cloneable {
    private String externalID;
    private int idType;

    public String getExternalID() { return externalID; }
    public void setExternalID(String id) { externalID = id; }
    public int getIDType() { return idType; }
    public void setIDType(int type) { idType = type; }

    public IData getIData() {
        Values v = new Values();
        v.put("ExternalID", externalID);
        v.put("IDType", Integer.valueOf(idType));
        return v;
    }

    ID copy() {
        try {
            return (ID) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return "ID" + getIData();
    }
}
