// Stand-in for TN's TPA store: agreements in memory by sender, receiver and agreement ID, with a
// lock per agreement that is held until released (not owned by a thread). Creating an agreement
// that exists replaces it, unless it is locked. Only agreements in status "agreed" can be read.
package com.wm.app.tn.tpa;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.wm.data.IData;

public class TPAStore {
    private static final TPAStore current = new TPAStore();
    private static final long MAX_WAIT = 60000;

    private final Map<String, TPA> tpas = new LinkedHashMap<>();
    private final Set<String> locked = new HashSet<>();

    public static TPAStore current() {
        return current;
    }

    private static String key(String senderID, String receiverID, String agreementID) {
        return senderID + "\u0000" + receiverID + "\u0000" + agreementID;
    }

    public synchronized TPA createTPA(String senderID, String receiverID, String agreementID, String status,
            String controlNumber, Object p6, Object p7, String dataStatus, String tpaDataDocType, IData tpaData,
            Object p11) throws TPAStoreException {
        String k = key(senderID, receiverID, agreementID);
        if (locked.contains(k)) {
            throw new TPAStoreException("TPA " + agreementID + " is locked");
        }
        TPA t = new TPA(senderID, receiverID, agreementID, status, controlNumber, dataStatus, tpaDataDocType, tpaData);
        tpas.put(k, t);
        return t.copy();
    }

    /** A copy of the agreement, or null when there is none. */
    public synchronized TPA getTPA(String senderID, String receiverID, String agreementID)
            throws TPAException, TPAStoreException {
        return usable(tpas.get(key(senderID, receiverID, agreementID)));
    }

    public synchronized TPA getTPA(TPALock lock) throws TPAException, TPAStoreException {
        return usable(held(lock));
    }

    private static TPA usable(TPA t) throws TPAException {
        if (t != null && !"agreed".equals(t.getStatus())) {
            throw new TPAException("TPA " + t.getAgreementID() + " is not agreed (status " + t.getStatus() + ")");
        }
        return t == null ? null : t.copy();
    }

    /** Waits until the agreement is free and locks it; null when there is no such agreement. */
    public synchronized TPALock getTPALock(String senderID, String receiverID, String agreementID)
            throws TPAException, TPAStoreException {
        String k = key(senderID, receiverID, agreementID);
        long end = System.currentTimeMillis() + MAX_WAIT;
        while (locked.contains(k)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new TPAStoreException("Timed out waiting for the lock on TPA " + agreementID);
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                throw new TPAStoreException("Interrupted waiting for the lock on TPA " + agreementID);
            }
        }
        if (!tpas.containsKey(k)) {
            return null;
        }
        locked.add(k);
        return new TPALock(k);
    }

    private TPA held(TPALock lock) throws TPAStoreException {
        if (lock == null || !locked.contains(lock.key) || !tpas.containsKey(lock.key)) {
            throw new TPAStoreException("TPA lock not held");
        }
        return tpas.get(lock.key);
    }

    public synchronized void updateControlNumber(TPALock lock, String controlNumber)
            throws TPAException, TPAStoreException {
        held(lock).setControlNumber(controlNumber);
    }

    public synchronized void updateTPAData(TPALock lock, IData tpaData) throws TPAException, TPAStoreException {
        held(lock).tpaData = tpaData;
    }

    public synchronized void releaseTPALock(TPALock lock) {
        if (lock != null && locked.remove(lock.key)) {
            notifyAll();
        }
    }
}
