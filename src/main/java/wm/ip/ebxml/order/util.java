package wm.ip.ebxml.order;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

/**
 * Message order services.
 */
public final class util {

	static final util _instance = new util();

	static util _cast(Object _o) {
		return (util)_o;
	}

	static util _newInstance() {
		return new util();
	}


	// --------------------------------------------------------------------------
	// MessageOrder related services

	/**
	 * Get Next Sequence Number when about to send.
	 * The number is put in the pipeline as 'sequenceNumber'.
	 * 
	 * @param inData 
	 * @throws ServiceException
	 */
	public static final void getNextSequenceNumber(IData inData) throws ServiceException {
		String senderID = ValuesEmulator.getString(inData, "senderID");
		String receiverID = ValuesEmulator.getString(inData, "receiverID");
		String convID = ValuesEmulator.getString(inData, "conversationID");
		String status = ValuesEmulator.getString(inData, "status");
		// Without a status the stored counter is continued.
		if (status == null) status = MessageOrder.STATUS_CONTINUE;
		MessageOrder mo = null;
		try {
			mo = new MessageOrder(senderID, receiverID, convID, status, MessageOrder.TYPE_SENDER);
			ValuesEmulator.put(inData, "sequenceNumber", mo.getNextSequenceNumber());
		} catch (Exception ex) {
			throw new ServiceException(ex);
		} finally {
			// persist() runs even after a failure, which also releases a lock taken by a Continue
			// construction. A persistence failure reaches the caller, as the number was not stored.
			if (mo != null) {
				try {
					mo.persist();
				} catch (Exception ax) {
					throw new ServiceException(ax);
				}
			}
		} 
	}

	/**
	 * Process message order at receiver side to resolve synchronized delivery.
	 * 
	 * @param inData 
	 * @throws ServiceException
	 */
	public static final void processMessageOrder(IData inData) throws ServiceException {
		String senderID = ValuesEmulator.getString(inData, "senderID");
		String receiverID = ValuesEmulator.getString(inData, "receiverID");
		String convID = ValuesEmulator.getString(inData, "conversationID");
		String bizdocID = ValuesEmulator.getString(inData, "bizdocID");
		String status = ValuesEmulator.getString(inData, "status");
		String seqNo = ValuesEmulator.getString(inData, "sequenceNumber");
		// Sequence number "0" always restarts the order and overrides any given status.
		if ("0".equals(seqNo)) {
			// Reset
			status = MessageOrder.STATUS_RESET;
		}
		// If not specified, use default
		if (status == null) status = MessageOrder.STATUS_CONTINUE;
		MessageOrder mo = null;
		try {
			mo = new MessageOrder(senderID, receiverID, convID, status, MessageOrder.TYPE_RECEIVER);
			// Process bizdocID
			if (mo.processSequenceNumber(seqNo, bizdocID)) {
				ValuesEmulator.put(inData, "inOrder", "true");
				// Get In-Order messages, i.e. bizdocIDs
				String[] bizdocIDs = mo.getInOrderMessages();
				if (bizdocIDs != null) {
					ValuesEmulator.put(inData, "bizdocIDs", bizdocIDs);	
				}
			} else {
				// Out of order: the message stays in the stored wait list until its predecessor
				// arrives.
				ValuesEmulator.put(inData, "inOrder", "false");	
			}
		} catch (Exception ex) {
			throw new ServiceException(ex);
		} finally {
			if (mo != null) {
				try {
					mo.persist();
				} catch (Exception ax) {
					throw new ServiceException(ax);
				}
			}
		} 
	}

}
