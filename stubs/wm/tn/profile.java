// Stand-in for TN's wm.tn.profile services: partner profiles kept in memory by partner ID.
package wm.tn;

import java.util.LinkedHashMap;
import java.util.Map;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.util.IDMaker;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public final class profile {
    /**
     * Profiles exist only in this static map and are lost when the JVM exits, whereas Trading
     * Networks stores partner profiles in its database.
     */
    private static final Map<String, Profile> profiles = new LinkedHashMap<>();

    private static synchronized Profile stored(IData pipeline) throws ServiceException {
        String id = ValuesEmulator.getString(pipeline, "partnerID");
        if (id == null) {
            throw new ServiceException("Missing partnerID");
        }
        return profiles.get(id);
    }

    /** In: id and idTypeDesc or idTypeCode. Out: partnerID of the profile holding that ID. */
    public static final void getInternalID(IData pipeline) throws ServiceException {
        String id = ValuesEmulator.getString(pipeline, "id");
        String code = ValuesEmulator.getString(pipeline, "idTypeCode");
        if (code == null) {
            Integer c = dictionary.idTypes().get(String.valueOf(ValuesEmulator.getString(pipeline, "idTypeDesc")));
            code = c == null ? null : c.toString();
        }
        synchronized (profile.class) {
            for (Profile p : profiles.values()) {
                for (ID i : p.getIDs()) {
                    if (i.getExternalID() != null && i.getExternalID().equals(id)
                            && Integer.toString(i.getIDType()).equals(code)) {
                        ValuesEmulator.put(pipeline, "partnerID", p.getCorporation().getPartnerID());
                        return;
                    }
                }
            }
        }
    }

    /** In: partnerID. Out: profile, the corporation's record (PartnerID, Status, ...). */
    public static final void getProfileSummary(IData pipeline) throws ServiceException {
        Profile p = stored(pipeline);
        if (p != null) {
            ValuesEmulator.put(pipeline, "profile", p.getCorporation().getIData());
        }
    }

    /** In: partnerID. Out: profile, a copy of the stored Profile. */
    public static final void getProfile(IData pipeline) throws ServiceException {
        Profile p = stored(pipeline);
        if (p != null) {
            ValuesEmulator.put(pipeline, "profile", p.copy());
        }
    }

    /** Out: profile, the host's own (self) profile. */
    public static final synchronized void getHostProfile(IData pipeline) {
        for (Profile p : profiles.values()) {
            if (p.getCorporation().isSelf()) {
                ValuesEmulator.put(pipeline, "profile", p.copy());
                return;
            }
        }
    }

    /** Out: idTypes (description to code). */
    public static final void getIDTypes(IData pipeline) {
        ValuesEmulator.put(pipeline, "idTypes", dictionary.idTypes());
    }

    /** In: profile (Profile). Out: partnerID, the new profile's. */
    public static final void addProfile(IData pipeline) throws ServiceException {
        Object o = ValuesEmulator.get(pipeline, "profile");
        if (!(o instanceof Profile) || ((Profile) o).getCorporation() == null) {
            throw new ServiceException("Missing profile or its corporation");
        }
        Profile p = ((Profile) o).copy();
        String id = IDMaker.get();
        p.getCorporation().setPartnerID(id);
        synchronized (profile.class) {
            profiles.put(id, p);
        }
        ValuesEmulator.put(pipeline, "partnerID", id);
    }

    /** In: corporation (Corporation), replacing that of the profile with its partner ID. */
    public static final void updateCorporation(IData pipeline) throws ServiceException {
        Corporation c = (Corporation) ValuesEmulator.get(pipeline, "corporation");
        IData key = com.wm.data.IDataFactory.create();
        ValuesEmulator.put(key, "partnerID", c == null ? null : c.getPartnerID());
        Profile p = stored(key);
        if (p == null) {
            throw new ServiceException("No profile " + c.getPartnerID());
        }
        Profile n = new Profile();
        n.setCorporation(c);
        p.setCorporation(n.copy().getCorporation());
    }

    /** In: ids (ID[]), partnerID. */
    public static final void addIDs(IData pipeline) throws ServiceException {
        Profile p = existing(pipeline);
        Profile n = new Profile();
        for (ID id : (ID[]) ValuesEmulator.get(pipeline, "ids")) {
            n.addID(id);
        }
        p.getIDs().addAll(n.copy().getIDs());
    }

    /** In: connections (Destination[]), partnerID. */
    public static final void addConnections(IData pipeline) throws ServiceException {
        Profile p = existing(pipeline);
        Profile n = new Profile();
        n.setDestinations(new java.util.Vector<>(java.util.Arrays.asList(
                (Destination[]) ValuesEmulator.get(pipeline, "connections"))));
        p.getDestinationVector().addAll(n.copy().getDestinationVector());
    }

    private static Profile existing(IData pipeline) throws ServiceException {
        Profile p = stored(pipeline);
        if (p == null) {
            throw new ServiceException("No profile " + ValuesEmulator.getString(pipeline, "partnerID"));
        }
        return p;
    }
}
