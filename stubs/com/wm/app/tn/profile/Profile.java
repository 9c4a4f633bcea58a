// Stand-in for TN's Profile: a partner profile, also readable as an IData: PartnerID, Status,
// Corporate, ID (IData[] of ExternalID, IDType) and Delivery (one IData, or IData[] when there are
// several).
package com.wm.app.tn.profile;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

public class Profile implements IData {
    private Corporation corporation;
    private List<ID> ids = new ArrayList<>();
    private Vector<Destination> destinations = new Vector<>();

    public Corporation getCorporation() { return corporation; }
    public void setCorporation(Corporation c) { corporation = c; }
    public void addID(ID id) { ids.add(id); }
    public List<ID> getIDs() { return ids; }
    public Vector getDestinationVector() { return destinations; }

    public void setDestinations(Vector v) {
        destinations = new Vector<>();
        for (Object d : v) {
            destinations.add((Destination) d);
        }
    }

    /** A copy whose corporation, IDs and destinations are copies too. */
    public Profile copy() {
        Profile p = new Profile();
        p.corporation = corporation == null ? null : corporation.copy();
        for (ID id : ids) {
            p.ids.add(id.copy());
        }
        for (Destination d : destinations) {
            p.destinations.add(d.copy());
        }
        return p;
    }

    public IData getIData() {
        Values v = new Values();
        if (corporation != null) {
            v.put("PartnerID", corporation.getPartnerID());
            v.put("Status", corporation.getStatus());
            v.put("Corporate", corporation.getIData());
        }
        IData[] idRecs = new IData[ids.size()];
        for (int i = 0; i < idRecs.length; i++) {
            idRecs[i] = ids.get(i).getIData();
        }
        v.put("ID", idRecs);
        if (destinations.size() == 1) {
            v.put("Delivery", destinations.get(0).getIData());
        } else if (destinations.size() > 1) {
            IData[] d = new IData[destinations.size()];
            for (int i = 0; i < d.length; i++) {
                d[i] = destinations.get(i).getIData();
            }
            v.put("Delivery", d);
        }
        return v;
    }

    /** A cursor over a snapshot of getIData(). */
    public IDataCursor getCursor() {
        return getIData().getCursor();
    }

    public String toString() {
        return getIData().toString();
    }
}
