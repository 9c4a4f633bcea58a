package wm.ip.ebxml.doc;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.BizDocTypeException;
import com.wm.app.tn.doc.XMLDocType;
import com.wm.app.tn.tspace.Reservation;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.util.Debug;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;

import wm.ip.ebxml.coder.EnvelopeConstants;
import wm.ip.ebxml.coder.HeaderDecoder;
import wm.ip.ebxml.resources.BundleUtil;

/**
 * Class instance provides doctype of ebXML.
 */
public class ebXMLEnvelopeDocType
	extends XMLDocType
	implements EnvelopeConstants {

	// doc types
	public static final String DOCTYPE_DEFAULT = "ebXML v1.0 Default";
	/**
	 * Each ID is a shared prefix plus a kind suffix. Routing uses three dashes and "rt", so all
	 * five IDs have the same length. setSenderIdAndReceiverId compares getId against
	 * DOCTYPEID_DEFAULT.
	 */
	public static final String DOCTYPEID_DEFAULT =
		"ebXML-v1.0-08-01-01" + "----" + "d";
	// payload
	public static final String DOCTYPE_PAYLOAD = "ebXML v1.0 Payload";
	public static final String DOCTYPEID_PAYLOAD =
		"ebXML-v1.0-08-01-01" + "----" + "p";
	// receipt
	public static final String DOCTYPE_RECEIPT = "ebXML v1.0 Receipt";
	public static final String DOCTYPEID_RECEIPT =
		"ebXML-v1.0-08-01-01" + "----" + "r";
	// error
	public static final String DOCTYPE_ERROR = "ebXML v1.0 Error";
	public static final String DOCTYPEID_ERROR =
		"ebXML-v1.0-08-01-01" + "----" + "e";
	// routing
	public static final String DOCTYPE_ROUTING = "ebXML v1.0 Routing";
	public static final String DOCTYPEID_ROUTING =
		"ebXML-v1.0-08-01-01" + "---" + "rt";

	/**
	 * Log level for the create-envelope messages; public and not final, so it can be changed at
	 * runtime.
	 */
	public static int debugLevel = 6;
	private static final int TYPE_DEFAULT = 00;
	private static final int TYPE_PAYLOAD = 01;
	private static final int TYPE_RECEIPT = 02;
	private static final int TYPE_ERROR = 03;
	private static final int TYPE_ROUTING = 04;
	private static final int TYPE_USER = 10;

/**
 * Constructs an ebXMLEnvelopeDocType.
 */
public ebXMLEnvelopeDocType() {
	super();
}


/**
 * ebXMLEnvelopeDocType constructor.
 * @param idata idata
 */
public ebXMLEnvelopeDocType(IData idata) {
	super();
	setIData(idata);
}

/**
 * Add content part to envelope.
 * @param envelope envelope
 * @param partId partId
 * @param type type
 * @param index index
 * @param content content
 * @throw BizDocTypeException
 */
private void addContentPart(
	BizDocEnvelope envelope,
	String partId,
	String type,
	int index,
	Object content)
	throws BizDocTypeException {
	// Content must be byte[] or Reservation; anything else, null included, throws. A missing
	// msgBytes therefore fails the whole envelope.
	if (content instanceof byte[]) {
		envelope.addContentPart(partId, type, (byte[]) content, index);
	} 
	else if (content instanceof Reservation) {
		Reservation res = (Reservation) content;
		// The reserved size comes from getUsed and is narrowed to int, so sizes above 2147483647
		// are not kept as they are.
		envelope.addContentPart(
			partId,
			type,
			index,
			new Long(res.getUsed()).intValue(),
			"tspace",
			res);
	} 
	else {
		String msg = BundleUtil.format("ESEBXL.000001.000006", new String[] {partId});
		throw new BizDocTypeException(msg);
	}
}
/**
 * This method can be used to make copy of the BizDoctype.
 * @return com.wm.app.tn.doc.BizDocType copy
 */
public BizDocType copy() {
	// Built as a new ebXMLEnvelopeDocType so the copy keeps this class's envelope handling.
	XMLDocType   copy = new ebXMLEnvelopeDocType();
	copy.setIData ( getIData() );
	return  copy;
}

/**
 * Construct received doctype.
 * @return com.wm.data.IData doctype
 */
public static IData create() {
	return (IData) new ebXMLEnvelopeDocType();
}
/**
 * Create default document type.
 * @return DocType
 */
public static BizDocType createDefaultDocType() {
	BizDocType dt = new ebXMLEnvelopeDocType();
	dt.setName(DOCTYPE_DEFAULT);
	dt.setId(DOCTYPEID_DEFAULT);
	dt.setDescription(BundleUtil.format("ESEBXL.000001.000008", null));
	// Timestamp is creation time; DocRecognizer creates these types once, when it is loaded.
	Timestamp currentTime = new Timestamp(System.currentTimeMillis());
	dt.setLastModifiedTime(currentTime);
	return dt;
}


/**
 * Create the BizDoc envelope from pipeline.
 * @return BizDoc
 */
public BizDocEnvelope createEnvelope(IData pipeline) throws BizDocTypeException {
	IData msgList = (IData) ValuesEmulator.get(pipeline, "ebXML_message");
	if (msgList == null) {
		throw new BizDocTypeException(BundleUtil.format("ESEBXL.000001.000002", null));
	} // if (msgList == null) 
	String docTypeName = getName();
	Debug.log(debugLevel, "tn.xmldt.create", docTypeName);
	BizDocEnvelope envelope =
		(BizDocEnvelope) newEnvelope();
	IDataCursor msgCursor = msgList.getCursor();
	
	// use headerNode as the input doc for the queries at the 
	// beginning of processing
	Node headerNode = null;
	// Envelope and attribute queries run against the header node's owning document; with no
	// headerNode they are skipped.
	if (msgCursor.first("headerNode")) {
		headerNode = (Node) msgCursor.getValue();
	}
	Document document =
		headerNode==null?null:
			headerNode.getDocument();
	// set envelope information that is applicable to the whole document
	if (document != null) {
		applyEnvelopeQueries( document, envelope) ;
		// Apply attribute queries if any specified
		applyAttributeQueries( document, envelope);
	}
	
	//set sender/receiver/documentID etc...
	// headerRec contains doc info
	IData headerRecord = null;
	if (msgCursor.first("headerRec")) {
		headerRecord = (IData) msgCursor.getValue();
	}
	String processingType = ValuesEmulator.getString(msgList, "processingType");
	setSenderIdAndReceiverId( headerRecord, envelope, processingType);

	// msgBytes
	Object msgBytes = null;
	if (msgCursor.first("msgBytes")) {
		msgBytes = msgCursor.getValue();
	} // if (msgCursor.first("msgBytes"))
	// contentType
	String contentType = null;
	if (msgCursor.first("msgContentType")) {
		contentType = (String) msgCursor.getValue();
	}
	// Part indexes are fixed: 0 is the whole message as "ebxml", 1 is the header as "Envelope",
	// payloads start at 2. createPipeline reads the "ebxml" part back.
	addContentPart(
		envelope,
		"ebxml",
		contentType,
		0,
		msgBytes);
	// headerBytes
	byte[] headerBytes = null;
	if (msgCursor.first("headerBytes")) {
		headerBytes = (byte[]) msgCursor.getValue();
	} // if (msgCursor.first("headerBytes"))
	// headerHeader
	contentType = null;
	IData headerHeader = null;
	if (msgCursor.first("headerHeader")) {
		headerHeader = (IData) msgCursor.getValue();
	}
	// Without headerHeader the Envelope part falls back to text/xml.
	IDataCursor headerCursor = (headerHeader == null ? IDataFactory.create() : headerHeader).getCursor();
	if ( HeaderDecoder.findKey( headerCursor, "Content-Type")) {
		contentType = (String) headerCursor.getValue();
	} // if headerCursor.first("Content-Type"))
	else { contentType = "text/xml";}
	headerCursor.destroy();
	envelope.addContentPart(
		"Envelope",
		contentType,
		headerBytes,
		1);
	// payloadHeaders
	IData[] payloadHeaders = null;
	if (msgCursor.first("payloadHeaders")) {
		payloadHeaders = (IData[]) msgCursor.getValue();
	} // if (msgCursor.first("payloadHeaders"))
	// payloadContents
	Object [] payloadContents = null;
	if (msgCursor.first("payloadContents")) {
		payloadContents = (Object[]) msgCursor.getValue();
	} // if (msgCursor.first("payloadContents"))
	msgCursor.destroy();

	
	// add payloads to envelop
	if (payloadHeaders != null) {
		int contentIdx = 2;
		for (int i = 0; i < payloadHeaders.length; i++) {
			IDataCursor cursor = payloadHeaders[i].getCursor();
			// Each payload defaults to text/text and to a 1-based name, so the first payload is
			// "payload1" at index 2.
			contentType = "text/text";
			if (HeaderDecoder.findKey(cursor, "Content-Type")) {
				contentType = (String) cursor.getValue();
			} // if (cursor.first("Content-Type"))
			// content id
			String partId = "payload" + Integer.toString(i + 1);
			if (HeaderDecoder.findKey(cursor, "Content-ID")) {
				partId = (String) cursor.getValue();
			} // if (cursor.first("Content-ID"))
			// content
			Object content = payloadContents[i];
			addContentPart(
				envelope,
				partId,
				contentType,
				contentIdx++,
				content);
		} // end of looping though payloadHeaders
	} // if (payloadHeaders != null) 

	BundleUtil.log(debugLevel, "ESEBXL.000001.000005");

	// A failure to set the receive service is ignored and the envelope is still returned.
	try {
		envelope.setReceiveSvc("wm.ip.ebxml.MSH:receive");
	} // try
	catch (Throwable x) {
	}
	return envelope;
} // end of method

/**
 * Create error document type.
 * @return DocType
 */
public static BizDocType createErrorDocType() {
	BizDocType dt = new ebXMLEnvelopeDocType();
	dt.setName(DOCTYPE_ERROR);
	dt.setId(DOCTYPEID_ERROR);
	dt.setDescription(BundleUtil.format("ESEBXL.000001.000011", null));
	Timestamp currentTime = new Timestamp(System.currentTimeMillis());
	dt.setLastModifiedTime(currentTime);
	return dt;
}


/**
 * Create the pipeline IData for the envelope.
 * @param envelope envelope
 * @return IData
 * @exception BizDocTypeException
 */
public IData createPipeline(BizDocEnvelope envelope)
	throws BizDocTypeException {
	IData pipeline = IDataFactory.create();
	IData contentInfo = IDataFactory.create();
	// Always describes a multipart/related message over smtp; "stream" is set only when an "ebxml"
	// part exists.
	ValuesEmulator.put(contentInfo, "content-type", "multipart/related");
	ValuesEmulator.put(contentInfo, "type", "text/xml");
	ValuesEmulator.put(pipeline, "contentInfo", contentInfo);
	IData protocolInfo = IDataFactory.create();
	ValuesEmulator.put( protocolInfo, "protocol_type", "smtp"); 
	ValuesEmulator.put( pipeline, "protocolInfo", protocolInfo);
	BizDocContentPart contentPart = envelope.getContentPart("ebxml");
	if (contentPart != null) {
		ValuesEmulator.put(
			pipeline,
			"stream",
			new ByteArrayInputStream(
				contentPart.getBytes()));
	}
	return pipeline;
}

/**
 * Create payload document type.
 * @return DocType
 */
public static BizDocType createPayloadDocType() {
	BizDocType dt = new ebXMLEnvelopeDocType();
	dt.setName(DOCTYPE_PAYLOAD);
	dt.setId(DOCTYPEID_PAYLOAD);
	dt.setDescription(BundleUtil.format("ESEBXL.000001.000009", null));
	Timestamp currentTime = new Timestamp(System.currentTimeMillis());
	dt.setLastModifiedTime(currentTime);
	return dt;
}


/**
 * Create receipt document type.
 * @return DocType
 */
public static BizDocType createReceiptDocType() {
	BizDocType dt = new ebXMLEnvelopeDocType();
	dt.setName(DOCTYPE_RECEIPT);
	dt.setId(DOCTYPEID_RECEIPT);
	dt.setDescription(BundleUtil.format("ESEBXL.000001.000010", null));
	Timestamp currentTime = new Timestamp(System.currentTimeMillis());
	dt.setLastModifiedTime(currentTime);
	return dt;
}


/**
 * Create routing document type.
 * @return DocType
 */
public static BizDocType createRoutingDocType() {
	BizDocType dt = new ebXMLEnvelopeDocType();
	dt.setName(DOCTYPE_ROUTING);
	dt.setId(DOCTYPEID_ROUTING);
	dt.setDescription(BundleUtil.format("ESEBXL.000001.000029", null));
	Timestamp currentTime = new Timestamp(System.currentTimeMillis());
	dt.setLastModifiedTime(currentTime);
	return dt;
}


/**
 * Return the content type, always multipart/related.
 * @param envelope envelope
 * @return String
 */
public String getContentType(BizDocEnvelope envelope) {
	return CONTENT_TYPE_VAL;
}

/**
 * Return the number of queries used for identification.
 * @return int
 */
public int getIDQueryNum() {
	String [] queries = this.getIdentifyingQueries();
	if (queries== null) return 0;
	return queries.length;
}

/**
 * Is this type.
 * @return boolean
 */
public boolean isType(IData pipeline) {
  // Any pipeline holding ebXML_message counts as this type.
  IData ebXML_msg = (IData) ValuesEmulator.get(pipeline, "ebXML_message");
	return ebXML_msg!= null;
}

/** 
 * Check whether the identifying queries match the given node.
 * @return boolean
 */
public boolean matchIDQueries(Object doc) throws BizDocTypeException {
	IData docList = IDataFactory.create();
	ValuesEmulator.put(docList, "node", doc);
	return super.recognize(docList);
	}



/**
 * Set sender and receiver IDs.
 * @param headerRec headerRec
 * @param envelope envelope
 * @param processingType processingType
 */
private void setSenderIdAndReceiverId(
	IData headerRec,
	BizDocEnvelope envelope,
	String processingType) {
	IData svcPipeline = IDataFactory.create();
	IDataCursor svcCursor = svcPipeline.getCursor();
	svcCursor.insertAfter("headerRec",headerRec);
	svcCursor.destroy();
	
	// On failure only a log entry is written; svcPipeline then holds no IDs, so sender, receiver and
	// document IDs stay unset.
	try {
		Service.doInvoke(
			NSName.create("wm.ip.ebxml.doc:getSenderIdAndReceiverId"),
			svcPipeline);
		}
	catch (Exception docIDex) {
		// record error message and return
		BundleUtil.log(4, "ESEBXL.000001.000007" );
		}
	// add the senderId/receiverIds found to doc
	String receiverId = null;
	String senderId = null;
	String conversationId = null;
	String cpaId = null; 
	svcCursor = svcPipeline.getCursor();
		if ( svcCursor.first("senderId")){
			senderId = (String) svcCursor.getValue();
			envelope.setSenderId( senderId );
			}
		if ( svcCursor.first("receiverId")){
			receiverId = (String) svcCursor.getValue();
			envelope.setReceiverId( receiverId );
			}
		if ( svcCursor.first("messageId")){
			String messageId = (String) svcCursor.getValue();
			envelope.setDocumentId( messageId );
			}
		// processingType is stored as the user status.
		if ( processingType != null ) { 
			envelope.setUserStatus( processingType );
			}	
			
		if ( svcCursor.first("conversationId")){
			conversationId = (String) svcCursor.getValue();
			}
		if ( svcCursor.first("cpaId")){
			cpaId = (String) svcCursor.getValue();
			}
		svcCursor.destroy();
		
		// If the doc type of the envelope is Default doctype, 
		// shouldn't invoke TN Service to get conversationID, unless it is set to 'true'. 
		String defaultTypeConversationID = System.getProperty("wm.ebxml.defaultDocType.conversationID");
		// The conversation lookup runs for every type except the default one, and for the default
		// type only when the property is "true".
		if ( !(DOCTYPEID_DEFAULT.equals(this.getId())) || "true".equals(defaultTypeConversationID) ) {
			IData request = IDataFactory.create();
			// set request information
			ValuesEmulator.put(request, "cid", conversationId);
			ValuesEmulator.put(request, "receiverId", receiverId);
			ValuesEmulator.put(request, "senderId", senderId);

			// Invoke service
			try {
				Service.doInvoke(
					NSName.create("wm.ip.ebxml.TN:getTNConversationId"),
					request);
				String tnConvID = null;
				if ((tnConvID = ValuesEmulator.getString(request, "tnConversationId"))
					!= null) {
					envelope.setConversationId(tnConvID);
				}
			}
			catch (Exception getConvIDex) {
				// A failed lookup leaves the envelope conversation ID unset.
				Debug.log(4, getConvIDex.getMessage());
			}
			
		}
		// set the groupID we will use
		if ( "conversationID".equalsIgnoreCase(
			System.getProperty( "wm.ebxml.docType.groupID"))) {
			envelope.setGroupId( conversationId );
			}
		else {
			envelope.setGroupId( cpaId );
			} 
}	

public String toString() {
        return "Type: " + getName();
    }
}
