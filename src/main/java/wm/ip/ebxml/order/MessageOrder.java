package wm.ip.ebxml.order;

import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPALock;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Debug;

import java.util.Vector;

import wm.ip.ebxml.resources.BundleUtil;

/**
 * MessageOrder.
 * Keeps messages of a conversation in order by their SequenceNumber.
 * <pre>
 * Flow:
 * 1. SENDER
 *    getNextSequenceNumber() and add it in message.
 * 2. RECEIVER
 *    if the message matches the next expected SequenceNumber
 *       then process the message
 *       getInOrderMessages()
 *    else
 *       put the message on wait condition
 * 3. When message processed and incremented SequenceNumber
 *    then
 *    Out-of-Order messages that are now in sequence are returned as well.
 *
 *    Assume object is @stateful.
 *    However, make sure to persist, upon client responsibility.
 *
 * Informations:
 * 4. The order state is stored as a TPA:
 *         senderID      = sender
 *         receiverID    = receiver
 *         agreementID   = "OrderInfo-" + type + "-" + conversationID
 *         controlNumber = current SequenceNumber
 *         IS doc type   = 'wm.ip.ebxml.rec:OrderInfo'
 *         tpaData       = {
 *                  seqInWait    [] [item]
 *                  bizdocInWait [] [item]
 *                         }
 * 5. tpaData contains 'proposed messages on wait conditions' that are
 *    retrieved and processed when next-expected SequenceNumber arrives.
 *
 * Error handling:
 * 6. Persistence errors are logged and returned by an exception.
 *    It is client responsibility to handle the error exception.
 *
 * getNextSequenceNumber()
 * setTPAData()
 * getTPAData()
 * update()
 * persist()
 * processSequenceNumber(sequenceNumber, bizdocID)
 * </pre>
 */
public class MessageOrder {

    /**
     * Document type recorded on the TPA that holds the order state; persist() passes it to
     * createTPA.
     */
    public static final String ORDERINFO_SCHEMA = "wm.ip.ebxml.rec:OrderInfo";
    public static final String STATUS_RESET = "Reset";
    public static final String STATUS_CONTINUE = "Continue";
    /**
     * Part of the agreement ID, so sender and receiver state for the same conversation are kept in
     * separate records.
     */
    public static final String TYPE_SENDER = "S";
    public static final String TYPE_RECEIVER = "R";

    // Update
    private static final String UPDATE_SEQ = "controlNumber";
    /**
     * Selects what persist() writes: controlNumber only after getNextSequenceNumber(), tpaData
     * only after an out-of-order message, both otherwise.
     */
    private static final String UPDATE_WAITINFO = "tpaData";
    private static final String UPDATE_ALL = "all";

    /**
     * Next number to hand out (sender) or next number expected (receiver), as a decimal string.
     */
    private String currentSeq = "0"; // controlNumber
    /**
     * Rule: seqInWait and bizdocInWait are both null or both the same length, and entry i of one
     * belongs to entry i of the other.
     */
    private String[] seqInWait = null; // sequence numbers in wait for processing when currentSeq == next-expected-seq
    private String[] bizdocInWait = null;  // bizdocIDs in wait for processing
    private String status = STATUS_RESET; // Reset or Continue
    private String update = UPDATE_ALL;   // update what: controlNumber, tpaData or all
    private String senderID;
    private String receiverID;
    private String convID;
    /**
     * Holds the TPALock taken by update(); it stays set from a Continue construction until
     * persist() releases it and clears it.
     */
    private Object tpaLock;
    private String type;  // S- sender R- receiver 

    // ---------------------------------------------------------------------------
    // Public methods

    /**
     * MessageOrder.
     * With status 'Continue' the stored state is locked and loaded.
     * 
     * @param senderID	senderID for this message
     * @param receiverID	receiverID for this message
     * @param convID Conversation ID (ebXML CDR)
     * @param status	Status. One of 'Reset', or 'Continue'.
     * @param type Type of instance: sender or receiver. 
     * @throws Exception
     */
    public MessageOrder(String senderID, String receiverID, String convID, String status, String type) throws Exception {
        this.senderID = senderID;
        this.receiverID = receiverID;
        this.convID = convID;
        this.status = status;
        this.type = type;
        // Continue takes the TPA lock and loads the stored counter and wait lists. Any other
        // status, including null, starts from "0" without reading or locking the store.
        if (STATUS_CONTINUE.equals(status)) {
            update();
        } else {
            currentSeq = "0";
            seqInWait = null;
            bizdocInWait = null;
        }
    }

    /**
     * Agreement ID.
     * 
     * @param conversationID Conversation ID (ebXML CDR)
     */
    private String getAgreementID(String conversationID) {
        // Example: type "R" and conversation "c1" give "OrderInfo-R-c1".
        return (new StringBuffer("OrderInfo-")).append(type).append("-").append(conversationID).toString();
    }

    /**
     * For receiver only!
     * Get all In-Order messages, if any.
     * Note that we do not persist here; call persist() afterwards.
     * 
     * @return	array of bizdocIDs that are in-order (or ready to receive),
     *		or NULL, if there are none or only the wait info is being updated
     * @throws Exception
     */
    public String[] getInOrderMessages() throws Exception {
        // After an out-of-order message nothing can be released, so the drain is skipped and
        // update stays at tpaData.
        if (UPDATE_WAITINFO.equals(update)) {
            // Not update all. Ignore.
            return null;
        }
        Vector msgIDs = new Vector();
        String msgID = null;
        // Each released message advances currentSeq, so a waiting run comes out in one pass.
        // Example: currentSeq "3" with 5, 4 and 3 waiting returns the bizdocIDs for 3, 4 and 5 and
        // leaves currentSeq at "6".
        do {
            msgID = getNextMessage();
            if (msgID != null) {
                msgIDs.addElement(msgID);
            }
        } while (msgID != null);
        if (msgIDs.size() > 0) {
            // Released messages change both the counter and the wait list, so both must be
            // written.
            update = UPDATE_ALL;
            String[] in = new String[msgIDs.size()];
            msgIDs.copyInto(in);
            return in;
        } else
            return null;
    }

    /**
     * For receiver only!
     * Get Next Message from seqInWait[] and Reset the seqInWait[] by removing the item.
     * 
     * @return bizdocInWait element
     */
    public String getNextMessage() {
        // No message in wait, then ignore
        if (seqInWait == null) {
            return null;
        }
        // found the next in seq
        int idx = -1;
        String msgID = null;
        // Linear scan. With duplicate sequence numbers the first match wins and the later ones
        // stay waiting.
        for (int i = 0; i < seqInWait.length; i++) {
            if (currentSeq.equals(seqInWait[i])) {
                idx = i;
                break;
            }
        }
        // The expected number is not waiting yet; currentSeq is left unchanged.
        if (idx == -1) {
            return null;
        }
        // Discover the message ID to be returned
        // Update internal states
        msgID = bizdocInWait[idx];
        currentSeq = getNumberString(currentSeq, 1);
        // Shorten the x[] by removing the idx
        if (seqInWait.length != 1) {
            String[] temp = new String[seqInWait.length - 1];
            String[] temp2 = new String[seqInWait.length - 1];
            int j = 0;
            for (int i = 0; i < seqInWait.length; i++) {
                if (i != idx) {
                    temp[j] = seqInWait[i];
                    temp2[j] = bizdocInWait[i];
                    j++;
                }
            }
            seqInWait = temp;
            bizdocInWait = temp2;
        } else {
            seqInWait = null;
            bizdocInWait = null;
        }
        // Diagnostic
        BundleUtil.log(6, "ESEBXL.000008.000001", msgID);
        return msgID;
    }

    /**
     * Get Next Sequence Number.
     * Update internal state.
     * To persist, call persist().
     * 
     * @return	next sequence number
     */
    public String getNextSequenceNumber() {
        // Returns the value before the increment. On a fresh order the first call returns "0" and
        // leaves "1", and persist() creates the record, as none is locked.
        String next = currentSeq;
        currentSeq = getNumberString(currentSeq, 1);
        // Only the counter changed, so persist() writes only controlNumber.
        update = UPDATE_SEQ;
        return next;
    }

    // ---------------------------------------------------------------------------
    // Private 

    /**
     * Get Number String.
     * 
     * @param number 
     * @param inc 
     * @return new value, or null if number is not numeric
     */
    private String getNumberString(String number, int inc) {
        try {
            // Non-numeric or null input throws here and yields null. int arithmetic wraps past
            // Integer.MAX_VALUE to a negative value.
            int val = Integer.parseInt(number);
            val += inc;
            return Integer.toString(val);
        } catch (Exception _e) {
            return null;
        }
    }

    /**
     * Get TPA data.
     * 
     * @return TPA data
     */
    private IData getTPAData() {
        IData tpaData = IDataFactory.create();
        // Null arrays are stored as given; setTPAData() reads them back with the same keys.
        ValuesEmulator.put(tpaData, "seqInWait", seqInWait);
        ValuesEmulator.put(tpaData, "bizdocInWait", bizdocInWait);
        // Diagnostic 
        BundleUtil.log(6, "ESEBXL.000008.000002", tpaData.toString());
        return tpaData;
    }

    /**
     * Persist the current status.
     * 
     * @throws Exception
     */
    public void persist() throws Exception {
        try {
            // Without a locked record (none stored yet, or a Reset) the record is created here;
            // a record read under its lock is updated.
            if (tpaLock == null) { // first message: create the record
                // In any scenarios, the new instance is persisted.
                TPAStore.current().createTPA(senderID, receiverID, getAgreementID(convID), "agreed", currentSeq, null,
                null,
                "mutable",
                ORDERINFO_SCHEMA, getTPAData(), null);
            } else {
                if (UPDATE_SEQ.equals(update)) {
                    TPAStore.current().updateControlNumber((TPALock) tpaLock, currentSeq);
                } else if (UPDATE_WAITINFO.equals(update)) {
                    TPAStore.current().updateTPAData((TPALock) tpaLock, getTPAData());
                } else {
                    // default = UPDATE_ALL
                    TPAStore.current().updateControlNumber((TPALock) tpaLock, currentSeq);
                    TPAStore.current().updateTPAData((TPALock) tpaLock, getTPAData());
                }
            }
        } catch (Exception _e) {
            // Diagnostic 
            String msg = BundleUtil.log(4, "ESEBXL.000008.000004");
            // The thrown exception carries only the formatted bundle message.
            throw new Exception(msg);
        } finally {
            // The lock from update() is released whether or not the write succeeded; a failure to
            // release is only logged.
            if (tpaLock != null) {
                try {
                    TPAStore.current().releaseTPALock((TPALock) tpaLock);
                    tpaLock = null;
                } catch (Exception _e) {
                    Debug.log(4, _e.toString());
                }
            }
        }
    }

    /**
     * Process Sequence Number.
     * 
     * @param seqNo received sequence number
     * @param mID bizdoc ID of the message
     * @return true if the seq is in sync.
     *         false if Out-Of-Order.
     */
    public boolean processSequenceNumber(String seqNo, String mID) {
        // add mID to wait-list
        if (bizdocInWait == null) {
            // The message is always appended, even when it is in order; getInOrderMessages() then
            // releases it together with any successors. A repeated number is appended again.
            bizdocInWait = new String[1];
            bizdocInWait[0] = mID;
            seqInWait = new String[1];
            seqInWait[0] = seqNo;
        } else {
            String[] temp = new String[bizdocInWait.length + 1];
            System.arraycopy(bizdocInWait, 0, temp, 0, bizdocInWait.length);
            temp[temp.length - 1] = mID;
            bizdocInWait = temp;
            String[] temp2 = new String[seqInWait.length + 1];
            System.arraycopy(seqInWait, 0, temp2, 0, seqInWait.length);
            temp2[temp2.length - 1] = seqNo;
            seqInWait = temp2;
        }
        // check in-sync condition 
        if (currentSeq.equals(seqNo)) {
            update = UPDATE_ALL;
            return true;
        } else {
            update = UPDATE_WAITINFO;
            return false;
        }
    }

    /**
     * Set TPA data.
     * 
     * @param tpaData IData 
     */
    private void setTPAData(IData tpaData) {
        // Diagnostic 
        BundleUtil.log(6, "ESEBXL.000008.000003", String.valueOf(tpaData));
        // A missing tpaData means no waiting messages.
        if (tpaData == null) {
            seqInWait = null;
            bizdocInWait = null;
        } else {
            // The stored values must be String[]; the keys match those in getTPAData().
            seqInWait = (String[]) com.wm.data.ValuesEmulator.get(tpaData, "seqInWait");
            bizdocInWait = (String[]) com.wm.data.ValuesEmulator.get(tpaData, "bizdocInWait");
        }
    }

    /**
     * To update only, by locking and against the persistency store
     * current / next-seq for the conversation is retrieved.
     * 
     * @throws Exception
     */
    private void update() throws Exception {
        try {
            // Reuses a lock already held by this instance.
            if (tpaLock == null) {
                tpaLock = TPAStore.current().getTPALock(senderID, receiverID, getAgreementID(convID));
            }
            // No stored record: state starts from "0" as in a reset.
            if (tpaLock == null) {
                // i.e. no record
                currentSeq = "0";
                seqInWait = null;
                bizdocInWait = null;
                status = STATUS_RESET;
            } else {
                // set internal states
                TPA tpa = TPAStore.current().getTPA((TPALock) tpaLock);
                // The stored control number becomes the counter as stored, without parsing.
                currentSeq = tpa.getControlNumber();
                setTPAData(tpa.getTPAData());
            }
        } catch (Exception _e) {
            // Diagnostic 
            String msg = BundleUtil.log(4, "ESEBXL.000008.000004");
            throw new Exception(msg);
        }
    }
}
