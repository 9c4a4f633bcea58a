/*
 * Picks the document type for an incoming ebXML message and puts an envelope built from it into
 * the pipeline under "bizdoc". recognize reads the ebXML_message record. Five processing types go
 * straight to the default type. A system property can force the per-processing-type fallback.
 * Otherwise recognizeDocType tests registered types' identifying queries against the header node.
 * The five fallback types are built once in static fields and shared by every caller of the single
 * instance from current().
 */
package wm.ip.ebxml.doc;

import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.BizDocTypeException;
import com.wm.app.tn.doc.XMLDocType;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import wm.ip.ebxml.resources.BundleUtil;
import wm.tn.doctype;

public class DocRecognizer {

	public static final String DOCRECOGNIZER = "$DocRecognized";
	public static final String NONE = "$DocRecognized-none";
	private static final DocRecognizer _instance = new DocRecognizer();
	private static final BizDocType defaultDocType = ebXMLEnvelopeDocType.createDefaultDocType();
	private static final BizDocType payloadDocType = ebXMLEnvelopeDocType.createPayloadDocType();
	private static final BizDocType errorDocType = ebXMLEnvelopeDocType.createErrorDocType();
	private static final BizDocType receiptDocType = ebXMLEnvelopeDocType.createReceiptDocType();
	private static final BizDocType routingDocType = ebXMLEnvelopeDocType.createRoutingDocType();
	
	/**
	 * Constructs an DocRecognizer.
	 */
	protected DocRecognizer() {
		super();
	}

	/**
	 * return the current default DocRecognizer.
	 * 
	 * @return DocRecognizer
	 */
	public static DocRecognizer current() {
		return _instance;
	}

	/**
	 * Maps Payload, ErrorMessage, MessageRouting and Receipt to their own types. Any other value,
	 * including null, yields the default type, so this method never returns null.
	 */
	public BizDocType getDefaultDoctype(String processingType) {
		if ("Payload".equals(processingType)) {
			return payloadDocType;
		}
		else if ("ErrorMessage".equals(processingType)) {
			return errorDocType;
		}
		else if ("MessageRouting".equals(processingType)) {
			return routingDocType;
		}
		else if ("Receipt".equals(processingType)) {
			return receiptDocType; }
		else {
			return defaultDocType;
		}
	}
	
	/**
	 * A type without identifying queries counts as zero, so it can never beat the starting score
	 * of 0 in recognizeDocType.
	 */
	public int getIDQueryNum(XMLDocType docType) {
		String [] queries = docType.getIdentifyingQueries();
		if (queries== null) return 0;
		return queries.length;
	}
	
	/**
	 * Wraps the target under the key "node" in a fresh IData, which is the input given to the
	 * type's recognize call.
	 */
	public boolean matchIDQueries(XMLDocType docType,Object target) throws BizDocTypeException {
		IData docList = IDataFactory.create();
		ValuesEmulator.put(docList, "node", target);
		return docType.recognize(docList);
	}

	/**
	 * Recognize
	 */
	public void recognize(IData pipeline) throws BizDocTypeException {
		IData msgList = (IData) ValuesEmulator.get(pipeline, "ebXML_message");
		if ( msgList == null) {
			throw new BizDocTypeException("Missing ebXML_message");
		}  // if ( msgList == null) 
		BizDocType bizDocType = null;
		String processingType = ValuesEmulator.getString(msgList, "processingType");
		// These five processing types skip query matching and the system property entirely.
		if ("Acknowledgment".equals(processingType)
			|| "Ping".equals(processingType)
			|| "Pong".equals(processingType)
			|| "StatusRequest".equals(processingType)
			|| "StatusResponse".equals(processingType)) {
			bizDocType = defaultDocType;
		}
		else {
			// Only the exact string "true" enables this; an unset or different value falls through
			// to query matching.
			if ("true".equals(
				System.getProperty("wm.ebxml.defaultDoctypeOnly"))) {
				bizDocType = getDefaultDoctype(processingType);
			} 
			else {
				Object headerNode = ValuesEmulator.get(msgList, "headerNode");
				bizDocType = recognizeDocType(processingType, headerNode);
			}
		}

		// bizDocType is null only when recognizeDocType found no registered types. In that case a
		// message is logged and the call fails.
		if (bizDocType != null) {
			ValuesEmulator.put(pipeline, "bizdoc", bizDocType.createEnvelope(pipeline));
			String docTypeName = bizDocType.getName();
			BundleUtil.log(6, "ESEBXL.000001.000001", docTypeName);
		} // if (bizDocType != null)
		else {
			String msg = BundleUtil.log(4, "ESEBXL.000001.000034");
			throw new BizDocTypeException(msg);
		} // if (bizDocType != null)
	} // end of method
	
	/**
	 * Recognize a document.
	 * 
	 * @param processingType
	 *            java.lang.String
	 * @param headerNode
	 *            header node of the message
	 * @exception BizDocTypeException
	 *                BizDocType exception.
	 * @return com.wm.app.tn.doc.BizDocType
	 */
	public BizDocType recognizeDocType(
		String processingType,
		Object headerNode)
		throws BizDocTypeException {
		BizDocType [] allTypes = doctype.getRegistry().getTypes(
			"wm.ip.ebxml.doc.ebXMLEnvelopeDocType");
		// An empty registry result yields null here, which makes recognize throw; it does not fall
		// back to a default type.
		if (allTypes == null) {
			return null;
		}
		XMLDocType matchedDocType = null;
		int matchedQueryNum = 0;
		int currQueryNum = 0;
		XMLDocType currDocType = null;
		// The query cache is sized before the loop and cleared after it, also when a recognize call
		// throws, so it spans the recognize calls of one pass.
		XMLDocType.createQueryCache(5);
		try {
			for (int i = 0; i < allTypes.length; i++) {
				if (allTypes[i] instanceof XMLDocType) {
					currDocType = (XMLDocType) allTypes[i];
					currQueryNum = getIDQueryNum(currDocType);
					// A type is tested only if it has strictly more queries than the current best,
					// so the matching type with the most queries wins. On a tie, the earlier type
					// in registry order stays. For example, if the best has 2 queries, a type with
					// 2 is skipped, and a type with 3 is tested and replaces the best if it
					// matches.
					if (currQueryNum > matchedQueryNum) {
						if (matchIDQueries(currDocType,headerNode)) {
							matchedDocType = currDocType;
							matchedQueryNum = currQueryNum;
						} // if (matchIDQueries(currDocType,headerNode))
					} // if (currQueryNum > matchedQueryNum)
				} // if (allTypes[i] instanceof XMLDocType
			} // for (int i = 0; i < allTypes.length; i++)
		} finally {
			XMLDocType.clearQueryCache();
		}
		// When types exist but none matched, the result falls back by processing type, the same
		// way getDefaultDoctype does for recognize.
		if ( matchedDocType == null) {
			return getDefaultDoctype(processingType);
		}
		return matchedDocType;
	} // end of method
	
}
