/*
 * Static pipeline services that connect ebXML message handling to the TN document store, profile,
 * routing and logging services. Each public method reads named inputs from an IData pipeline,
 * calls BizDocStore, DocRecognizer or other services through Service.doInvoke, and writes named
 * outputs back into the same pipeline. Receiving runs recognize and then dupCheckAndPersist, which
 * locks the bizdoc by internal ID, finds a stored duplicate through findDuplicatedDoc,
 * getBizDocEnvelope and getDocInternalID, reads the routing flags and may persist a trimmed set of
 * content parts. Lookups of document IDs, partner IDs and profiles share TempCache sub-caches
 * keyed by service name, which init creates; delivery and payload helpers read profiles and
 * content parts for outbound sending.
 */
package wm.ip.ebxml;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.BizDocTypeException;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.MBoolean;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.tspace.Reservation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import wm.ip.ebxml.doc.DocRecognizer;
import wm.ip.ebxml.doc.ebXMLEnvelopeDocType;
import wm.ip.ebxml.resources.BundleUtil;

// --- <<IS-END-IMPORTS>> ---

public final class TN

{
	// ---( internal utility methods )---

	final static TN _instance = new TN();

	/**
	 * The class declares no instance fields, so a new instance differs from the shared _instance
	 * only in identity.
	 */
	static TN _newInstance() { return new TN(); }

	/**
	 * A plain cast: any object that is not a TN raises ClassCastException here.
	 */
	static TN _cast(Object o) { return (TN)o; }

	// ---( server methods )---




	public static final void addContentPart (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(addContentPart)>> ---
		// @sigtype java 3.5
		// [i] field:0:required bizdoc
		// [i] field:0:required partName
		// [i] field:0:required contentType
		// [i] object:0:required content
		
		BizDocEnvelope bizdoc = (BizDocEnvelope) ValuesEmulator.get(pipeline, "bizdoc");
		String partName = ValuesEmulator.getString(pipeline, "partName");
		String contentType = ValuesEmulator.getString(pipeline, "contentType");
		Object content = ValuesEmulator.get(pipeline, "content");
		// All four inputs are required; a missing one raises a bundle message formatted with the
		// service name and the list of field names.
		if (bizdoc == null || partName == null || contentType == null || content == null) {
		    throw new ServiceException(BundleUtil.format("ESEBXL.000000.000002",
		        new String[] {"wm.ip.ebxml.TN:addContentPart", "bizdoc, partName, contentType or content"}));
		}
		
		try {
		    BizDocContentPart[] parts = bizdoc.getContentParts();
		    // The new part is appended after the existing ones, so its index equals the current
		    // part count: a bizdoc holding two parts gets partIndex 2, and one whose
		    // getContentParts returns null gets partIndex 0.
		    int nextpartno = (parts!=null)? parts.length : 0;
		    IData savePart = IDataFactory.create();
		    ValuesEmulator.put(savePart, "bizdoc", bizdoc);
		    ValuesEmulator.put(savePart, "partName", partName);
		    ValuesEmulator.put(savePart, "mimeType", contentType);
		    ValuesEmulator.put(savePart, "partIndex", nextpartno); 
		
		    // Byte-array content travels inline in the request, and its length is the array
		    // length.
		    if (content instanceof byte[]) {
		        ValuesEmulator.put(savePart, "partLength", ((byte[])content).length);
		        ValuesEmulator.put(savePart, "partBytes", content);
		    }
		    else if (content instanceof com.wm.util.tspace.Reservation) {
		        // Reservation content is not read here; the part records tspace as its storage
		        // type and the reservation itself as the storage reference, with the used size as
		        // its length.
		        Reservation rsv = (Reservation)content;
		        ValuesEmulator.put(savePart, "partLength", new Long(rsv.getUsed()).intValue());
		        ValuesEmulator.put(savePart, "storageType", "tspace");
		        ValuesEmulator.put(savePart, "storageRef", rsv);
		    }
		    else {
		        // Any other content type, such as a String or an InputStream, is rejected; the
		        // outer catch turns this BizDocTypeException into a ServiceException carrying its
		        // text.
		        throw new BizDocTypeException(BundleUtil.format("ESEBXL.000001.000006", new String[] {partName}));
		    }
		
		    try {
		        // The part is added by wm.tn.doc:addContentPart from the assembled record; a
		        // ServiceException passes through unchanged and any other exception is rewrapped
		        // with its text only.
		        Service.doInvoke("wm.tn.doc", "addContentPart", savePart);
		    }
		    catch (ServiceException ex) {
		        throw ex;
		    }
		    catch (Exception ex) {
		        throw new ServiceException(ex.toString());
		    }
		}
		catch (BizDocTypeException ex) {
		    throw new ServiceException(ex.toString());
		}
		// --- <<IS-END>> ---

                
	}



	public static final void adjustForDUNS (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(adjustForDUNS)>> ---
		// @sigtype java 3.5
		// [i] field:0:required id
		// [i] field:0:required idType
		
		String id = ValuesEmulator.getString(pipeline, "id");
		// The adjusted idType, and later the mapped id, are written back into the caller's
		// pipeline; getInternalId relies on this and rereads both keys after the call.
		String idType = ValuesEmulator.getString(pipeline, "idType");
		
		if (idType != null) {
		    // Only a lowercase "duns" prefix triggers upper-casing, so "duns+4" becomes "DUNS+4"
		    // while "Duns" stays as given.
		    if (idType.startsWith("duns")) idType = idType.toUpperCase();
		    ValuesEmulator.put(pipeline, "idType", idType);      
		}
		
		String externalIDMapSvc = Config.getProperty("wm.ebxml.externalIDMapSvc");
		// A mapping service name that is unset or shorter than two characters after trimming turns
		// mapping off; the id is then left as given and idType is changed only for case.
		if (externalIDMapSvc == null || externalIDMapSvc.trim().length() < 2) return;
		
		String tnID = null;
		String tnIDType = null;
		try {
		    // The configured value is a full service name, so the mapping service can live in any
		    // package.
		    NSName mapSvcNSName = NSName.create(externalIDMapSvc);
		    if (mapSvcNSName == null) throw new ServiceException("external ID mapping: cannot find service: " + externalIDMapSvc);
		
		    IData mapPip = IDataFactory.create();
		    ValuesEmulator.put(mapPip, "externalID", id);
		    ValuesEmulator.put(mapPip, "externalIDType", idType);
		
		    // The mapping service receives externalID and externalIDType and is expected to return
		    // tnID and tnIDType in the same record.
		    Service.doInvoke(mapSvcNSName, mapPip);
		
		    tnID = ValuesEmulator.getString(mapPip, "tnID");
		    tnIDType = ValuesEmulator.getString(mapPip, "tnIDType");
		}
		catch (ServiceException ex) {
		    throw ex;
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		
		// Both mapped values are required; if either is missing the lookup fails instead of
		// falling back to the original id and type.
		if (tnID == null || tnIDType == null) throw new ServiceException("external ID mapping: cannot find tnID or tnIDType");
		ValuesEmulator.put(pipeline, "id", tnID);
		ValuesEmulator.put(pipeline, "idType", tnIDType);
		// --- <<IS-END>> ---

                
	}



	public static final void cache (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(cache)>> ---
		// @sigtype java 3.5
		// [i] field:0:required nsname
		// [i] record:0:required in
		// [i] record:0:required out
		
		String nsname = ValuesEmulator.getString(pipeline, "nsname");
		IData in = (IData) ValuesEmulator.get(pipeline, "in");
		IData out = (IData) ValuesEmulator.get(pipeline, "out");
		
		// Incomplete input is ignored without error; otherwise the out record is stored under the
		// in record as key, in the sub-cache named by nsname.
		if (nsname == null || in == null || out == null) return;
		TempCache.current().put(nsname, in, out);
		// --- <<IS-END>> ---

                
	}



	public static final void changeStatus (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(changeStatus)>> ---
		// @sigtype java 3.5
		// [i] field:0:required internalID
		// [i] field:0:required systemStatus
		// [i] field:0:required userStatus
		
		String internalID = ValuesEmulator.getString(pipeline, "internalID");
		String systemStatus = ValuesEmulator.getString(pipeline, "systemStatus");
		String userStatus = ValuesEmulator.getString(pipeline, "userStatus");
		
		// internalID is always required, but only one of the two statuses is; the other is passed
		// to BizDocStore.changeStatus as null.
		if (internalID == null) {
		    throw new ServiceException("Missing internalID");
		}
		if (systemStatus == null && userStatus == null) {
		    throw new ServiceException("Missing systemStatus AND userStatus");
		}
		
		try {
		    // Any store failure is wrapped so callers see only a ServiceException.
		    BizDocStore.changeStatus(internalID, systemStatus, userStatus);
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		// --- <<IS-END>> ---

                
	}



	public static final void checkMsgTargetServer (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(checkMsgTargetServer)>> ---
		// @sigtype java 3.5
		ValuesEmulator.put(pipeline, "targetServer", "true");
		
		// targetServer has already been set to "true", so with this system property unset or
		// holding anything other than "true" (case ignored) every message counts as targeted at
		// this server and no lookups are made.
		String ebXML_checkMsgTargetServer = System.getProperty("wm.ebxml.checkMsgTargetServer");
		if (ebXML_checkMsgTargetServer == null) return;
		if (!ebXML_checkMsgTargetServer.equalsIgnoreCase("true")) return;
		
		// headerRec and bizdoc are required only when the check is on.
		IData headerRec = (IData) ValuesEmulator.get(pipeline, "headerRec");
		BizDocEnvelope bizdoc = (BizDocEnvelope) ValuesEmulator.get(pipeline, "bizdoc");
		
		if (headerRec == null) throw new ServiceException("Missing headerRec");
		if (bizdoc == null) throw new ServiceException("Missing bizdoc");
		
		IData temp = IDataFactory.create();
		ValuesEmulator.put(temp, "headerRec", headerRec);
		try {
		    // The receiver ID is taken from the message header; a failure is only printed, leaving
		    // receiverId null, which the comparison below treats as a mismatch.
		    Service.doInvoke("wm.ip.ebxml.doc", "getSenderIdAndReceiverId", temp);
		}
		catch(ServiceException ex) {
		    ex.printStackTrace();
		}
		catch(Exception ex) {
		    ex.printStackTrace();
		}
		String internalId1 = ValuesEmulator.getString(temp, "receiverId");
		
		
		IData temp2 = IDataFactory.create();
		try {
		    // An empty pipeline makes getProfileID fall back to "hostID", so this reads the
		    // external IDs of this server's own host profile.
		    Service.doInvoke("wm.ip.ebxml.TN", "getProfileID", temp2);
		}
		catch(ServiceException ex) {
		    ex.printStackTrace();
		}
		catch(Exception ex) {
		    ex.printStackTrace();
		}
		
		String[] externalIDs = (String []) ValuesEmulator.get(temp2, "externalIDs");
		String[] externalIDTypes = (String []) ValuesEmulator.get(temp2, "externalIDTypes");
		String internalId2 = null;
		
		// Only the first host external ID and its type are resolved back to an internal ID, so the
		// comparison uses that one ID alone.
		if (externalIDs != null && externalIDs.length > 0 && externalIDTypes != null && externalIDTypes.length > 0) {
		    IData temp3 = IDataFactory.create();
		    ValuesEmulator.put(temp3, "id", externalIDs[0]);
		    ValuesEmulator.put(temp3, "idType", externalIDTypes[0]);
		    try {
		        Service.doInvoke("wm.ip.ebxml.TN", "getInternalId", temp3);
		    }
		    catch(ServiceException ex) {
		        ex.printStackTrace();
		    }
		    catch(Exception ex) {
		        ex.printStackTrace();
		    }
		    internalId2 = ValuesEmulator.getString(temp3, "internalId");   
		}
		
		// Both IDs are written to the pipeline whether or not they match, for later steps to
		// inspect.
		ValuesEmulator.put(pipeline, "internalId1", internalId1);
		ValuesEmulator.put(pipeline, "internalId2", internalId2);
		
		// A missing ID or a case-insensitive mismatch marks the message as not for this server:
		// "ABC" and "abc" match, while null and "abc" do not. The failure is logged to TN and
		// added to the bizdoc's error set.
		if (internalId1 == null || internalId2 == null || !internalId1.equalsIgnoreCase(internalId2)) {
		    ValuesEmulator.put(pipeline, "targetServer", "false");
		    logMsg("ERROR", "Error in Processing the message", 
		    "The Message is not targeted for this server", bizdoc.getInternalId());
		    ActivityLogEntry logEntry = ActivityLogEntry.createError(
		        "Processing", 
		        "Error in Processing the message", 
		        "The Message is not targeted for this server");
		    bizdoc.getErrorSet().addError(logEntry);
		}
		// --- <<IS-END>> ---

                
	}



	public static final void createBizdocLock (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(createBizdocLock)>> ---
		// @sigtype java 3.5
		// [i] field:0:required bizdocID
		
		String bizdocID = ValuesEmulator.getString(pipeline, "bizdocID");
		
		// The lock is keyed by the bizdoc ID alone; releaseBizdocLock builds its own BizdocLock
		// from the same ID to release it.
		if (bizdocID == null) throw new ServiceException("Missing bizdocID");
		
		BizdocLock lock = new BizdocLock(bizdocID);
		try {
		    // Any failure to take the lock is wrapped and thrown.
		    lock.createLock();   
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		// --- <<IS-END>> ---

                
	}



	public static final void createEnvelope (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(createEnvelope)>> ---
		// @sigtype java 3.5
		IData ebXML_message = (IData) ValuesEmulator.get(pipeline, "ebXML_message");
		
		// processingType inside ebXML_message selects the default doctype that DocRecognizer holds
		// for it.
		if (ebXML_message == null) {
		    throw new ServiceException("wm.ip.ebxml.TN:createEnvelope - missing ebXML_message");
		}
		String processingType = ValuesEmulator.getString(ebXML_message, "processingType");
		BizDocType bizdoctype = DocRecognizer.current().getDefaultDoctype(processingType);
		
		try {
		    // The doctype builds the envelope from the whole pipeline, and the result is published
		    // as bizdoc for the following steps.
		    BizDocEnvelope bizdoc = bizdoctype.createEnvelope(pipeline);
		    ValuesEmulator.put(pipeline, "bizdoc", bizdoc);
		}
		catch (Exception ex) {
		    throw new ServiceException(ex.toString());
		}
		// --- <<IS-END>> ---

                
	}



	public static final void dupCheckAndPersist (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(dupCheckAndPersist)>> ---
		// @sigtype java 3.5
		// [i] object:0:required bizdoc
		
		BizDocEnvelope bizdoc = (BizDocEnvelope) ValuesEmulator.get(pipeline, "bizdoc");
		// bizdoc must come from an earlier step such as recognize.
		if (bizdoc == null) throw new ServiceException("Missing input object: bizdoc");
		
		// lock this message
		BizdocLock bizdocLock = null;
		// The lock keyed on the bizdoc's internal ID is held across the duplicate check, routing
		// and persist, and the finally block releases it even on failure; if the constructor
		// throws, bizdocLock stays null and no release is tried.
		try {
		    bizdocLock = new BizdocLock(bizdoc.getInternalId());
		    bizdocLock.createLock();
		
		    // do duplication checking
		    IData dupPipeline = IDataFactory.create();
		    // A duplicate is defined by the same document ID, sender ID and receiver ID as this
		    // bizdoc.
		    ValuesEmulator.put(dupPipeline, "messageId", bizdoc.getDocumentId());
		    ValuesEmulator.put(dupPipeline, "senderId", bizdoc.getSenderId());
		    ValuesEmulator.put(dupPipeline, "receiverId", bizdoc.getReceiverId());
		
		    Service.doInvoke("wm.ip.ebxml.TN", "findDuplicatedDoc", dupPipeline);
		    Object dupBizDocEnvelope = ValuesEmulator.get(dupPipeline, "dupBizdoc");
		    // A duplicate is retyped to the default ebXML envelope doctype and given user status
		    // "Duplicated", and the stored copy is exposed as dupBizdoc; processing continues, so
		    // a duplicate still passes through routing and may still be persisted.
		    if (dupBizDocEnvelope != null) { 
		        bizdoc.setDocType(ebXMLEnvelopeDocType.createDefaultDocType());
		        bizdoc.setUserStatus("Duplicated");
		        ValuesEmulator.put(pipeline, "dupBizdoc", dupBizDocEnvelope);
		    }
		    String bypassRoutingRule = ValuesEmulator.getString(pipeline, "bypassRoutingRule");
		    if (bypassRoutingRule == null) bypassRoutingRule = "true";
		    // The two routing services run in this order on the full pipeline; the code then reads
		    // the merge record they leave and persists only when its "persist?" flag is exactly
		    // "yes".
		    Service.doInvoke("wm.tn.route", "getFirstMatch", pipeline);
		    Service.doInvoke("wm.tn.route", "mergeFlags", pipeline);
		
		    IData mergedFlagRec = (IData) ValuesEmulator.get(pipeline, "merge");
		    String persist = ValuesEmulator.getString(mergedFlagRec, "persist?");
		
		    if ("yes".equals(persist)) {
		        // msgType "inbound" makes persist read the wm.ebxml.persistInbound.* properties to
		        // decide which parts to keep.
		        ValuesEmulator.put(pipeline, "msgType", "inbound");
		        persist(pipeline);
		    }
		}
		catch (Exception ex) {
		    // Every failure, including a failed lock, is logged to TN against the bizdoc's
		    // internal ID and replaced by a generic try-again message; the original exception is
		    // not passed to the caller.
		    logMsg("ERROR", "Duplication checking failed", ex.toString(), bizdoc.getInternalId());
		    throw new ServiceException("Internal server error. Try again later");   
		}
		finally {
		    if (bizdocLock != null) bizdocLock.releaseLock();
		}
		// --- <<IS-END>> ---

                
	}



	/**
	 * Finds the stored bizdoc with the same message ID, sender and receiver as dupBizdoc; none
	 * leaves dupBizdoc unset.
	 */
	public static final void findDuplicatedDoc (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(findDuplicatedDoc)>> ---
		// @sigtype java 3.5
		// [i] field:0:required messageId
		// [i] field:0:required senderId
		// [i] field:0:required receiverId
		// [o] object:0:optional dupBizdoc
		IData getRec = IDataFactory.create();
		// The inputs are renamed to the keys getBizDocEnvelope expects; getContent, getRelated and
		// userStatusFilter stay absent, so no user-status filter applies and missing IDs fail
		// inside getBizDocEnvelope.
		ValuesEmulator.put(getRec, "messageId", ValuesEmulator.getString(pipeline, "messageId"));
		ValuesEmulator.put(getRec, "senderInternalID", ValuesEmulator.getString(pipeline, "senderId"));
		ValuesEmulator.put(getRec, "receiverInternalID", ValuesEmulator.getString(pipeline, "receiverId"));
		getBizDocEnvelope(getRec);
		Object dup = ValuesEmulator.get(getRec, "bizDocEnv");
		if (dup != null) {
		    ValuesEmulator.put(pipeline, "dupBizdoc", dup);
		}
		// --- <<IS-END>> ---

                
	}



	public static final void getBizDocEnvelope (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getBizDocEnvelope)>> ---
		// @sigtype java 3.5
		// [i] field:0:required messageId
		// [i] field:0:required senderInternalID
		// [i] field:0:required receiverInternalID
		// [i] field:0:required getContent
		// [i] field:0:required getRelated
		// [i] field:0:required userStatusFilter
		// [o] object:0:required bizDocEnv
		IDataCursor cursor = pipeline.getCursor();
		
		// Each absent key yields null; the cursor is destroyed once all six values have been read.
		String messageId = (cursor.first("messageId")) ? (String)cursor.getValue() : null;
		String senderInternalID = (cursor.first("senderInternalID")) ? (String)cursor.getValue() : null;
		String receiverInternalID = (cursor.first("receiverInternalID")) ? (String)cursor.getValue() : null;
		String strGetContent = (cursor.first("getContent")) ? (String)cursor.getValue() : null;
		String strGetRelated = (cursor.first("getRelated")) ? (String)cursor.getValue() : null;
		String userStatusFilter = (cursor.first("userStatusFilter"))?(String)cursor.getValue() : null;
		cursor.destroy();
		
		// check messageId
		if (messageId == null) {
		    throw new ServiceException("wm.ip.ebxml.TN:getBizDocEnvelope - missing messageId"); 
		}
		
		// check senderInternalID
		if (senderInternalID == null) {
		    throw new ServiceException("wm.ip.ebxml.TN:getBizDocEnvelope - missing senderInternalID");   
		}
		
		// check receiverInternalID
		if (receiverInternalID == null) {
		    throw new ServiceException("wm.ip.ebxml.TN:getBizDocEnvelope - missing receiverInternalID");    
		}
		
		// get internalID
		IData getDIRec = IDataFactory.create();
		IDataCursor getDICur = getDIRec.getCursor();
		// The record is built for getDocInternalID, which takes documentID rather than messageId
		// as its key name.
		getDICur.insertAfter("documentID", messageId);
		getDICur.insertAfter("senderInternalID", senderInternalID);
		getDICur.insertAfter("receiverInternalID", receiverInternalID);
		// A userStatusFilter string becomes a one-element include list matched by prefix:
		// "SendMessage" keeps documents whose user status starts with "SendMessage". Without it
		// the filter record is still passed, holding a null include list, so no filtering happens.
		String[] include = null;
		if (userStatusFilter != null) {
		    include = new String[1];
		    include[0] = userStatusFilter;
		}
		IData userStatusFilterRec = IDataFactory.create();
		ValuesEmulator.put(userStatusFilterRec, "include", include);
		getDICur.insertAfter("userStatusFilter", userStatusFilterRec);
		getDICur.destroy();
		
		try {
		    // getDocInternalID is called directly rather than through Service, so it shares that
		    // service's TempCache entries.
		    getDocInternalID(getDIRec);
		}
		catch (ServiceException ex) {
		    throw ex;
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		String internalID = ValuesEmulator.getString(getDIRec, "internalID");
		// When no document matches, the method returns with bizDocEnv unset, which
		// findDuplicatedDoc reads as no duplicate.
		if (internalID == null) return;
		
		// get bizdoc
		IData viewRec = IDataFactory.create();
		IDataCursor viewCursor = viewRec.getCursor();
		// getRelated and getContent are passed to wm.tn.doc:view as given, null when absent.
		viewCursor.insertAfter("internalId", internalID);
		viewCursor.insertAfter("getRelated", strGetRelated);
		viewCursor.insertAfter("getContent", strGetContent);
		viewCursor.destroy();
		
		try {
		    Service.doInvoke("wm.tn.doc", "view", viewRec);
		}
		catch (ServiceException ex) {
		    throw ex;
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		
		// The view service returns the document as bizdoc; it is republished under bizDocEnv.
		ValuesEmulator.put(pipeline, "bizDocEnv", ValuesEmulator.get(viewRec, "bizdoc"));
		// --- <<IS-END>> ---

                
	}



	public static final void getCached (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getCached)>> ---
		// @sigtype java 3.5
		// [i] field:0:required nsname
		// [i] record:0:required in
		// [o] record:0:required out
		
		String nsname = ValuesEmulator.getString(pipeline, "nsname");
		IData in = (IData) ValuesEmulator.get(pipeline, "in");
		
		// Incomplete input returns without output; otherwise out holds whatever the sub-cache
		// returns for the in record.
		if (nsname == null || in == null) return;
		ValuesEmulator.put(pipeline, "out", TempCache.current().get(nsname, in));
		// --- <<IS-END>> ---

                
	}



	public static final void getContent (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getContent)>> ---
		// @sigtype java 3.5
		// [i] object:0:required bizdoc
		// [o] object:0:required content
		
		// get bizdoc
		BizDocEnvelope bizdoc = (BizDocEnvelope) ValuesEmulator.get(pipeline, "bizdoc");
		// Without a bizdoc or an "ebxml" part, content is left unset.
		if (bizdoc == null) return;
		
		// get ebxml 'part'
		BizDocContentPart ebxmlPart = bizdoc.getContentPart("ebxml");	    
		if (ebxmlPart == null) return;
		InputStream content = null;
		// A tspace-stored part is read through its reservation's stream; if opening the stream
		// fails, the error is a bundle message that names the "ebxml" part.
		if ("tspace".equals(ebxmlPart.getStorageType())) {
		    // get content of the ebxml 'part'
		    Reservation ebxmlReservation = (Reservation) ebxmlPart.getStorageRef();
		    try {
		        content = ebxmlReservation.getInputStream();
		    }
		    catch (Exception ex) {
		    	throw new ServiceException(BundleUtil.format("ESEBXL.000006.000002", 
		            new String[] {"ebxml"}));
		    }
		}
		else {
		    // An inline part is wrapped in a stream over its bytes; when it has no bytes, content
		    // is put as null.
		    byte[] bytes = ebxmlPart.getBytes();
		    if (bytes != null) content = new ByteArrayInputStream(bytes);
		}
		ValuesEmulator.put(pipeline, "content", content);
		// --- <<IS-END>> ---

                
	}



	public static final void getDelivery (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getDelivery)>> ---
		// @sigtype java 3.5
		// [i] field:0:required profileID
		// [i] field:0:required deliveryMethod
		// [o] record:0:required Delivery
		
		String profileID = ValuesEmulator.getString(pipeline, "profileID");
		String deliveryMethod = ValuesEmulator.getString(pipeline, "deliveryMethod");
		
		// profileID is the partner's internal ID, which getProfile looks up as partnerID.
		if (profileID == null) {
		    throw new ServiceException("wm.ip.ebxml.TN:getDelivery - missing profileID"); 
		}
		
		// get full profile
		IData getPro = IDataFactory.create();
		ValuesEmulator.put(getPro, "partnerID", profileID);
		try {
		    // getProfile answers from its cache when it can, so repeated deliveries avoid
		    // reloading the profile.
		    getProfile(getPro);
		}
		catch (ServiceException ex) {
		    throw ex;
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		IData profile = (IData) ValuesEmulator.get(getPro, "profile");
		
		// get delivery
		IData pickDelivery = IDataFactory.create();
		// A profile's Delivery value may be a single record or an array; pickDelivery handles both
		// forms.
		Object deliveryObject = ValuesEmulator.get(profile, "Delivery");
		ValuesEmulator.put(pickDelivery, "Deliverys", deliveryObject);
		// No method, or "Preferred Protocol", means the partner's Corporate/PreferredProtocol from
		// the profile decides; any other value, such as "Primary HTTPS", is used as the choice
		// directly.
		if (deliveryMethod == null || "Preferred Protocol".equals(deliveryMethod)) {
		    IData pCorporate = (IData) ValuesEmulator.get(profile, "Corporate");
		    Object preferredProtocol = ValuesEmulator.get(pCorporate, "PreferredProtocol");
		    ValuesEmulator.put(pickDelivery, "preferredProtocol", preferredProtocol);
		}
		else ValuesEmulator.put(pickDelivery, "preferredProtocol", deliveryMethod);
		
		try {
		    pickDelivery(pickDelivery);
		}
		catch (ServiceException ex) {
		    throw ex;
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		// Delivery is left unset when pickDelivery finds nothing it can use.
		ValuesEmulator.put(pipeline, "Delivery", ValuesEmulator.get(pickDelivery, "Delivery"));
		// --- <<IS-END>> ---

                
	}



	public static final void getDeliveryURI (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getDeliveryURI)>> ---
		// @sigtype java 3.5
		// [i] field:0:required ID
		// [i] field:0:required IDType
		// [i] field:0:required deliveryMethod
		// [o] field:0:required deliveryURI
		IDataCursor pc1 = pipeline.getCursor();
		// Each absent key yields null; deliveryMethod may stay null, which getDelivery reads as
		// the partner's preferred protocol.
		String ID = (pc1.first("ID"))? (String) pc1.getValue() : null;
		String IDType = (pc1.first("IDType"))? (String) pc1.getValue() : null;
		String deliveryMethod = (pc1.first("deliveryMethod"))? (String) pc1.getValue() : null;
		pc1.destroy();
		
		if (ID == null || IDType == null) {
		    throw new ServiceException("wm.ip.ebxml.TN:getDeliveryURI - missing ID or IDType");
		}
		
		// get tnID for partner
		IData[] PartyId = new IData[1];
		// A one-element PartyIds array is built in the ebXML PartyId shape, with the value in
		// "*body" and the type in "@eb:type", so selectPartyIDs can resolve it to a partner.
		PartyId[0] = IDataFactory.create();
		ValuesEmulator.put(PartyId[0], "*body", ID);
		ValuesEmulator.put(PartyId[0], "@eb:type", IDType);
		IData pc2 = IDataFactory.create();
		ValuesEmulator.put(pc2, "PartyIds", PartyId);
		try {
		    selectPartyIDs(pc2);
		}
		catch (ServiceException ex) {
		    throw ex;
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		String theID = ValuesEmulator.getString(pc2, "internalId");
		// An ID that resolves to no active partner profile stops the lookup here.
		if (theID == null) throw new ServiceException("wm.ip.ebxml.TN:getDeliveryURI - cannot find profile");
		ValuesEmulator.put(pc2, "profileID", theID);
		ValuesEmulator.put(pc2, "deliveryMethod", deliveryMethod);
		
		// get Delivery
		try {
		    // The same record is reused; it now carries profileID and deliveryMethod for
		    // getDelivery.
		    getDelivery(pc2);
		}
		catch (ServiceException ex) {
		    throw ex;
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		IData delivery = (IData) ValuesEmulator.get(pc2, "Delivery");
		if (delivery == null) throw new ServiceException("wm.ip.ebxml.TN:getDeliveryURI - cannot find Delivery");
		// Only the http, https and smtp protocols produce a URI; any other protocol, such as ftp,
		// returns with deliveryURI unset and no error.
		String deliveryProtocol = ValuesEmulator.getString(delivery, "Protocol");
		// construct URI
		if ("http".equals(deliveryProtocol) || "https".equals(deliveryProtocol)) {
		    // Host, Port, Protocol and Location from the Delivery record are renamed to host,
		    // port, protocol and service for trp_2.createHTTPURI, which returns httpURI.
		    IData pc4 = IDataFactory.create();
		    Object hostObj = ValuesEmulator.get(delivery, "Host");
		    ValuesEmulator.put(pc4, "host", hostObj);
		    Object portObj = ValuesEmulator.get(delivery, "Port");
		    ValuesEmulator.put(pc4, "port", portObj);
		    Object protocolObj = ValuesEmulator.get(delivery, "Protocol");
		    ValuesEmulator.put(pc4, "protocol", protocolObj);
		    Object serviceObj = ValuesEmulator.get(delivery, "Location");
		    ValuesEmulator.put(pc4, "service", serviceObj);
		    try {
		        // A failure to build the URI, such as a missing host or port, is raised.
		        trp_2.createHTTPURI(pc4);
		    }
		    catch (ServiceException ex) {
		        throw ex;
		    }
		    catch (Exception ex) {
		        throw new ServiceException(ex);
		    }
		    ValuesEmulator.put(pipeline, "deliveryURI", ValuesEmulator.get(pc4, "httpURI"));
		}
		else if ("smtp".equals(deliveryProtocol)) {
		    // For e-mail delivery the Location value itself is the delivery URI.
		    ValuesEmulator.put(pipeline, "deliveryURI", ValuesEmulator.get(delivery, "Location"));
		}
		// --- <<IS-END>> ---

                
	}



	public static final void getDocIdentifier (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getDocIdentifier)>> ---
		// @sigtype java 3.5
		// [i] field:0:required documentID
		// [i] field:0:required senderInternalID
		// [i] field:0:required receiverInternalID
		// [o] field:0:required docIdentifier
		String documentID = ValuesEmulator.getString(pipeline, "documentID");
		String senderInternalID = ValuesEmulator.getString(pipeline, "senderInternalID");
		String receiverInternalID = ValuesEmulator.getString(pipeline, "receiverInternalID");
		
		// Each of the three IDs is required.
		if (documentID == null) {
		    throw new ServiceException("Missing documentID");
		}
		if (senderInternalID == null) {
		    throw new ServiceException("Missing senderInternalID");
		}
		if (receiverInternalID == null) {
		    throw new ServiceException("Missing receiverInternalID");
		}
		
		// The three IDs are joined with no separator: "M1", "S" and "R" give "M1SR".
		ValuesEmulator.put(pipeline, "docIdentifier", 
		    documentID + senderInternalID + receiverInternalID);
		// --- <<IS-END>> ---

                
	}



	public static final void getDocInternalID (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getDocInternalID)>> ---
		// @sigtype java 3.5
		// [i] field:0:required documentID
		// [i] field:0:required senderInternalID
		// [i] field:0:required receiverInternalID
		// [i] field:0:required userStatusFilter
		// [o] field:0:required internalID
		String documentID = ValuesEmulator.getString(pipeline, "documentID");
		String senderInternalID = ValuesEmulator.getString(pipeline, "senderInternalID");
		String receiverInternalID = ValuesEmulator.getString(pipeline, "receiverInternalID");
		IData userStatusFilterRec = (IData) ValuesEmulator.get(pipeline, "userStatusFilter");
		
		// Each of the three IDs is required; userStatusFilter is optional.
		if (documentID == null) {
		    throw new ServiceException("Missing documentID");
		}
		if (senderInternalID == null) {
		    throw new ServiceException("Missing senderInternalID");
		}
		if (receiverInternalID == null) {
		    throw new ServiceException("Missing receiverInternalID");
		}
		
		// A documentID longer than 100 characters is cut to its first 100, and the cut value is
		// used for both the cache key and the store query.
		if (documentID.length() > 100) documentID = documentID.substring(0, 100);
		
		// The filter record is part of the cache key, so a lookup with a filter and one without
		// are cached apart.
		IData cacheInRec = IDataFactory.create();
		IDataCursor cicur = cacheInRec.getCursor();
		cicur.insertAfter("documentID", documentID);
		cicur.insertAfter("senderInternalID", senderInternalID);
		cicur.insertAfter("receiverInternalID", receiverInternalID);
		cicur.insertAfter("userStatusFilter", userStatusFilterRec);
		cicur.destroy();
		
		IData cacheOutRec = TempCache.current().get("wm.ip.ebxml.TN:getDocInternalID", cacheInRec);
		// On a cache hit the stored internalID is returned without touching the store.
		if (cacheOutRec != null) {
		    ValuesEmulator.put(pipeline, "internalID",
		        ValuesEmulator.get(cacheOutRec, "internalID"));
		    return;
		}
		
		Vector rsltIdVector = null;
		Vector rsltDocVector = null;
		
		// Each row returned by BizDocStore.getDocInfo is an IData read below for its UserStatus
		// and InternalDocId fields.
		try {
		    // get all pairs of documentID, internalid that match the given ids
		    rsltIdVector = BizDocStore.getDocInfo(documentID, senderInternalID, receiverInternalID);
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		
		// No rows means no output, and nothing is cached, so a miss queries the store again next
		// time.
		if (rsltIdVector == null || rsltIdVector.size() == 0) return;
		
		IData[] rsltRecArray = new IData[rsltIdVector.size()];
		rsltIdVector.copyInto(rsltRecArray);
		
		// iff userStatusFilter is not null, proceed
		if (userStatusFilterRec != null) {
		    // get the filter lists out
		    String[] include = (String[]) ValuesEmulator.get(userStatusFilterRec, "include");
		    // A filter may carry include or exclude, but not both.
		    String[] exclude = (String[]) ValuesEmulator.get(userStatusFilterRec, "exclude");
		    if (include != null && exclude != null) {
		        throw new ServiceException("Cannot do both include and exclude in UserStatusFiltering");
		    }
		    // A filter record holding neither list applies no filtering, and every row stays a
		    // candidate.
		    if (include != null || exclude != null) {  // do the filtering here
		        rsltDocVector = new Vector();
		        for (int i = 0; i < rsltRecArray.length; i++) {
		            String uStatus = ValuesEmulator.getString(rsltRecArray[i], "UserStatus");
		            // While filtering, rows without a user status are dropped.
		            if (uStatus == null) continue;
		            if (include != null) {
		                for (int j = 0; j < include.length; j++) {
		                   // Include matching is by prefix: include "Send" keeps a row whose
		                   // status is "SendMessage".
		                   if (uStatus.startsWith(include[j])) rsltDocVector.addElement(rsltRecArray[i]);
		                }
		            }
		            if (exclude != null) {
		                boolean rejectFlag = false;
		                for (int j = 0; j < exclude.length; j++) {
		                    // A row is kept unless its status starts with one of the exclude
		                    // prefixes: with exclude "Dup", "Duplicated" is dropped and "Done" is
		                    // kept.
		                    if (uStatus.startsWith(exclude[j])) {
		                         rejectFlag = true;
		                         break;
		                    }
		                }
		                if (!rejectFlag) rsltDocVector.addElement(rsltRecArray[i]);
		            }
		        }
		
		        // If filtering removes every row, the method returns without output and nothing is
		        // cached.
		        if (rsltDocVector.size() == 0) {  // nothing left after filtering
		            return;
		        }
		
		        // convert vector to array
		        rsltRecArray = new IData[rsltDocVector.size()];
		        rsltDocVector.copyInto(rsltRecArray);
		    }
		
		}
		
		// The first remaining row, in the order the store returned them, supplies the internal ID,
		// and the result is cached under the same key that was checked above.
		String internalID = ValuesEmulator.getString(rsltRecArray[0], "InternalDocId");
		ValuesEmulator.put(pipeline, "internalID", internalID);
		cacheOutRec = IDataFactory.create();
		ValuesEmulator.put(cacheOutRec, "internalID", internalID);
		TempCache.current().put("wm.ip.ebxml.TN:getDocInternalID", cacheInRec, cacheOutRec);
		// --- <<IS-END>> ---

                
	}



	public static final void getEnvelopeRec (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getEnvelopeRec)>> ---
		// @sigtype java 3.5
		// [i] object:0:required bizdoc
		// [o] record:0:required Envelope
		
		// Get from pipline
		Object bizdoc = ValuesEmulator.get(pipeline, "bizdoc");
		if (bizdoc == null) throw new ServiceException("wm.ip.ebxml.TN:getEnvelopeRec - missing bizdoc");
		
		// Get the content part of the Envelope
		IData getContentPartRec = IDataFactory.create();
		// The Envelope part is fetched by name through wm.tn.doc:getContentPart.
		ValuesEmulator.put(getContentPartRec, "bizdoc", bizdoc);
		ValuesEmulator.put(getContentPartRec, "partName", "Envelope");
		try {
		    Service.doInvoke("wm.tn.doc", "getContentPart", getContentPartRec);
		}
		catch (ServiceException ex) {
		    throw ex;
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		IData contentPart = (IData) ValuesEmulator.get(getContentPartRec, "contentPart");
		if (contentPart == null) {
		    throw new ServiceException("wm.ip.ebxml.TN:getEnvelopeRec - cannot retrieve Envelope content part");
		}
		
		// Get byte array of the Envelope
		byte[] bytes = (byte[]) ValuesEmulator.get(contentPart, "Bytes");
		// The part must carry its content in Bytes; without them the method fails instead of
		// reading any other storage.
		if (bytes == null) {
		    throw new ServiceException("wm.ip.ebxml.TN:getEnvelopeRec - cannot retrieve Envelope contentPart/Bytes");    
		}
		
		// Get Envelope record from byte array
		InputStream headerStream = new ByteArrayInputStream(bytes);
		// The same record carries headerStream into createNodeAndRec, which leaves headerRec
		// there; that record becomes the Envelope output.
		ValuesEmulator.put(getContentPartRec, "headerStream", headerStream);
		try {
		    Service.doInvoke("wm.ip.ebxml.coder", "createNodeAndRec", getContentPartRec);
		}
		catch (ServiceException ex) {
		    throw ex;
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		
		// Put Envelope record in pipeline
		ValuesEmulator.put(pipeline, "Envelope", ValuesEmulator.get(getContentPartRec, "headerRec"));
		// --- <<IS-END>> ---

                
	}



	public static final void getExternalIDType (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getExternalIDType)>> ---
		// @sigtype java 3.5
		// [i] field:1:required internalIDType
		// [o] field:1:required externalIDType
		
		Object[] internalIDTypes = (Object[]) ValuesEmulator.get(pipeline, "internalIDType");
		// The input is an array of internal ID types, one for each profile ID entry.
		if (internalIDTypes == null) throw new ServiceException("wm.ip.ebxml.TN:getExternalIDType: missing IDType");
		
		// Get the mapping Hashtable from the IDType dictionary
		IData getIDTypesRec = IDataFactory.create();
		try {
		    // The dictionary service returns idTypesByID, a Hashtable from ID type keys in string
		    // form to type names.
		    NSName nsname = NSName.create("wm.tn.dictionary:getIDTypes");
		    Service.doInvoke(nsname, getIDTypesRec);
		}
		catch (ServiceException ex) {
		    throw ex;
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		
		Hashtable hIDTypesByID = (Hashtable) ValuesEmulator.get(getIDTypesRec, "idTypesByID");
		if (hIDTypesByID == null) {
		    throw new ServiceException("wm.ip.ebxml.TN:getExternalIDType: cannot get IDTypesByID");
		}
		
		String[] externalIDTypes = new String[internalIDTypes.length];
		// get external IDType's and put in pipline
		for (int i = 0; i < externalIDTypes.length; i++) {
		    // Each type is looked up by its toString, so the Integer 1 and the String "1" both
		    // find key "1"; an unknown type leaves null in its slot, and the output keeps the
		    // input's length and order.
		    externalIDTypes[i] = (String) hIDTypesByID.get(internalIDTypes[i].toString());
		}
		ValuesEmulator.put(pipeline, "externalIDType", externalIDTypes);
		
		// --- <<IS-END>> ---

                
	}



	public static final void getInternalId (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getInternalId)>> ---
		// @sigtype java 3.5
		// [i] field:0:required id
		// [i] field:0:required idType
		// [o] field:0:required internalId
		String id = ValuesEmulator.getString(pipeline, "id");
		String idType = ValuesEmulator.getString(pipeline, "idType");
		
		// Both id and idType are required.
		if (id == null) {
		    throw new ServiceException("wm.ip.ebxml.TN:getInternalId - missing id"); 
		}
		if (idType == null) {
		    throw new ServiceException("wm.ip.ebxml.TN:getInternalId - missing idType"); 
		}
		
		// The cache key uses the id and type as given, before DUNS case adjustment or external
		// mapping, so later calls with the same raw pair hit the cache.
		IData cacheInRec = IDataFactory.create();
		ValuesEmulator.put(cacheInRec, "id", id);
		ValuesEmulator.put(cacheInRec, "idType", idType);
		
		IData cacheOutRec = TempCache.current().get("wm.ip.ebxml.TN:getInternalId", cacheInRec);
		if (cacheOutRec != null) {
		    ValuesEmulator.put(pipeline, "internalId",
		        ValuesEmulator.get(cacheOutRec, "internalId"));
		    return;
		}
		
		try {
		    // adjustForDUNS may rewrite id and idType in the caller's pipeline, so the values are
		    // read back and the adjusted pair drives the profile lookup.
		    adjustForDUNS(pipeline);
		    id = ValuesEmulator.getString(pipeline, "id");
		    idType = ValuesEmulator.getString(pipeline, "idType");
		}
		catch (ServiceException ex) {
		    throw ex;
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		
		// get profile Id
		IData pc1 = IDataFactory.create();
		ValuesEmulator.put(pc1, "id", id);
		// The ID type is passed as idTypeDesc, so the lookup goes by type name, such as "DUNS".
		ValuesEmulator.put(pc1, "idTypeDesc", idType);
		try {
		    Service.doInvoke("wm.tn.profile", "getInternalID", pc1);
		}
		catch (ServiceException ex) {
		    throw ex;
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		String profileId = ValuesEmulator.getString(pc1, "partnerID");
		// An ID that maps to no partner returns with internalId unset and caches nothing.
		if (profileId == null) return;
		
		// Check if the profile is inactive
		try {
		    // The record now holds partnerID from the previous call, which getProfileSummary uses
		    // to return the summary as profile.
		    Service.doInvoke("wm.tn.profile", "getProfileSummary", pc1);   
		}
		catch (ServiceException ex) {
		    throw ex;
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		IData profileSummary = (IData) ValuesEmulator.get(pc1, "profile");
		String profStatus = ValuesEmulator.getString(profileSummary, "Status"); 
		// An inactive partner counts as not found and is not cached, so the next call asks the
		// profile store again.
		if ("Inactive".equals(profStatus)) return;  // Inactive profile
		
		// Only active, resolved partners are cached.
		cacheOutRec = IDataFactory.create();
		ValuesEmulator.put(cacheOutRec, "internalId", profileId);
		TempCache.current().put("wm.ip.ebxml.TN:getInternalId", cacheInRec, cacheOutRec);
		ValuesEmulator.put(pipeline, "internalId", profileId);
		// --- <<IS-END>> ---

                
	}



	public static final void getPayloadContents (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getPayloadContents)>> ---
		// @sigtype java 3.5
		// [i] object:0:required bizdoc
		// [i] field:1:required partNames
		// [o] object:1:required payloadContents
		// [o] record:1:required payloadHeaders
		
		// get bizdoc content parts
		BizDocEnvelope bizdoc = (BizDocEnvelope) ValuesEmulator.get(pipeline, "bizdoc");
		// Without a bizdoc neither output is set.
		if (bizdoc == null)  return;
		
		String[] partNames = (String[]) ValuesEmulator.get(pipeline, "partNames");
		BizDocContentPart[] cparts = bizdoc.getContentParts();
		// check if content type is to be filtered out
		// don't include ebxml and Envelope contents unless partNames are given
		Vector vPayloadContents = new Vector();
		Vector vPayloadHeaders = new Vector();
		
		for (int i = 0; i < cparts.length; i++) {
		    boolean acceptFlag = false;
		    String bizdocPartName = cparts[i].getPartName();
		    // Given partNames, only parts whose names match a listed name exactly are taken, in
		    // the bizdoc's part order and not the list's; a part named "<p1>" matches only "<p1>",
		    // angle brackets included.
		    if (partNames != null) {
		        for (int j = 0; j < partNames.length; j++) {
		            if (partNames[j] != null && partNames[j].equals(bizdocPartName)) {
		                acceptFlag = true;
		                break;
		            }
		        }
		    }
		    else {
		        if ("ebxml".equals(bizdocPartName) || 
		            "Envelope".equals(bizdocPartName)) acceptFlag = false;
		        else acceptFlag = true;
		    }
		
		    if (!acceptFlag) continue;
		
		    // get payload data 
		    // add objects to vector
		    if ("tspace".equals(cparts[i].getStorageType())) {
		        Object rsv = cparts[i].getStorageRef();
		        if (rsv == null) throw new ServiceException(BundleUtil.format("ESEBXL.000006.000002", 
		            new String[] {cparts[i].getPartName()}));
		        vPayloadContents.addElement(rsv);
		    }
		    else if (cparts[i].getBytes() != null) vPayloadContents.addElement(cparts[i].getBytes());
		    else continue; // no content: no header either, so the two arrays stay aligned
		
		    // Each header pairs Content-ID (the part name) with Content-Type (the part's MIME
		    // type), at the same index as its content.
		    IData headerIData = IDataFactory.create();
		    ValuesEmulator.put(headerIData, "Content-ID", cparts[i].getPartName());
		    ValuesEmulator.put(headerIData, "Content-Type", cparts[i].getMimeType());
		
		    vPayloadHeaders.addElement(headerIData);
		}
		
		// convert vector to array
		if (vPayloadContents.size() > 0) {
		    Object[] pc = new Object[vPayloadContents.size()];
		    vPayloadContents.copyInto(pc);
		    ValuesEmulator.put(pipeline, "payloadContents", pc);
		
		    IData[] ph = new IData[vPayloadHeaders.size()];
		    vPayloadHeaders.copyInto(ph);
		    ValuesEmulator.put(pipeline, "payloadHeaders", ph);
		}
		// --- <<IS-END>> ---

                
	}



	public static final void getPayloadStreams (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getPayloadStreams)>> ---
		// @sigtype java 3.5
		// [i] object:0:required bizdoc
		// [o] record:1:required Payloads
		// [o] - object:0:required stream
		// [o] - record:0:required header
		
		// get bizdoc content parts
		BizDocEnvelope bizdoc = (BizDocEnvelope) ValuesEmulator.get(pipeline, "bizdoc");
		if (bizdoc == null) return;
		BizDocContentPart[] cparts = bizdoc.getContentParts();
		// The first two parts are taken by position to be the ebxml message and the Envelope, so a
		// bizdoc with fewer than three parts yields no Payloads.
		if (cparts == null || cparts.length < 3) return;
		// For five parts the result holds three payloads, with cparts[2] at index 0.
		IData[] payloadsRecArray = new IData[cparts.length - 2];
		// don't include cparts[0]("ebxml") and cparts[1]("Envelope")
		for (int i = 2; i < cparts.length; i++) {
		    IData pc1 = IDataFactory.create();
		    // get payload contents
		    InputStream stream = null;
		    // A tspace part is read through its reservation's stream; failure to open it raises a
		    // bundle message naming the part.
		    if ("tspace".equals(cparts[i].getStorageType())) {
		        Reservation rsv = (Reservation) cparts[i].getStorageRef();
		        try {
		            stream = rsv.getInputStream(); 
		        }
		        catch (Exception ex) {
		            throw new ServiceException(BundleUtil.format("ESEBXL.000006.000002", 
		                new String[] {cparts[i].getPartName()}));
		        }
		    }
		    else if (cparts[i].getBytes() != null) {
		        // An inline part becomes a stream over its bytes; a part with neither storage
		        // keeps a null stream but still gets a header.
		        stream = new ByteArrayInputStream(cparts[i].getBytes());
		    }
		    ValuesEmulator.put(pc1, "stream", stream);
		
		    // get payload headers
		    IData pc2 = IDataFactory.create();
		    ValuesEmulator.put(pc2, "Content-ID", cparts[i].getPartName());
		    ValuesEmulator.put(pc2, "Content-Type", cparts[i].getMimeType());
		    ValuesEmulator.put(pc1, "header", pc2);
		    payloadsRecArray[i-2] = pc1;
		}
		
		// Put payload contents and headers in pipline
		ValuesEmulator.put(pipeline, "Payloads", payloadsRecArray);
		// --- <<IS-END>> ---

                
	}



	public static final void getProfile (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getProfile)>> ---
		// @sigtype java 3.5
		// [i] field:0:required partnerID
		// [o] record:0:required profile
		
		String profileId = ValuesEmulator.getString(pipeline, "partnerID");
		// partnerID is required and is also the cache key.
		if (profileId == null) {
		    throw new ServiceException("wm.ip.ebxml.TN:getProfile - missing partnerID"); 
		}
		
		IData cacheInRec = IDataFactory.create();
		ValuesEmulator.put(cacheInRec, "partnerID", profileId);
		
		// A cache hit returns the stored profile without calling wm.tn.profile:getProfile.
		IData cacheOutRec = TempCache.current().get("wm.ip.ebxml.TN:getProfile", cacheInRec);
		if (cacheOutRec != null) {
		    IData profile = (IData) ValuesEmulator.get(cacheOutRec, "profile");
		    ValuesEmulator.put(pipeline, "profile", profile);
		    return;
		}
		
		// get profile
		IData pc1 = IDataFactory.create();
		ValuesEmulator.put(pc1, "partnerID", profileId);
		try {
		    Service.doInvoke("wm.tn.profile", "getProfile", pc1);
		}
		catch (ServiceException ex) {
		    throw ex;
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		IData profile = (IData) ValuesEmulator.get(pc1, "profile");
		// A profile that is not found is not cached and leaves profile unset.
		if (profile == null) return;
		
		cacheOutRec = IDataFactory.create();
		ValuesEmulator.put(cacheOutRec, "profile", profile);
		TempCache.current().put("wm.ip.ebxml.TN:getProfile", cacheInRec, cacheOutRec);
		ValuesEmulator.put(pipeline, "profile", profile);
		// --- <<IS-END>> ---

                
	}



	public static final void getProfileID (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getProfileID)>> ---
		// @sigtype java 3.5
		// [i] field:0:required profileID
		// [o] field:1:required externalIDs
		// [o] field:1:required externalIDTypes
		
		String profileId = ValuesEmulator.getString(pipeline, "profileID");
		// With no profileID the literal "hostID" selects the host profile and also serves as the
		// cache key for it.
		if (profileId == null) profileId = "hostID";
		
		IData cacheInRec = IDataFactory.create();
		ValuesEmulator.put(cacheInRec, "profileID", profileId);
		IData cacheOutRec = TempCache.current().get("wm.ip.ebxml.TN:getProfileID", cacheInRec);
		if (cacheOutRec != null) {
		    ValuesEmulator.put(pipeline, "externalIDs", 
		        ValuesEmulator.get(cacheOutRec, "externalIDs"));
		    ValuesEmulator.put(pipeline, "externalIDTypes", 
		        ValuesEmulator.get(cacheOutRec, "externalIDTypes"));
		    return;
		}
		
		IData pc1 = IDataFactory.create();
		try {
		    // "hostID" loads the host profile; any other value is treated as a partner ID.
		    if (profileId.equals("hostID")) {
		        Service.doInvoke("wm.tn.profile", "getHostProfile", pc1);
		    }
		    else {
		        ValuesEmulator.put(pc1, "partnerID", profileId);
		        Service.doInvoke("wm.tn.profile", "getProfile", pc1);
		    }
		}
		catch (ServiceException ex) {
		    throw ex;
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		
		IData profile = (IData) ValuesEmulator.get(pc1, "profile");
		if (profile == null) return;
		// A profile without ID entries returns with both outputs unset.
		IData[] ids = (IData[]) ValuesEmulator.get(profile, "ID");
		if (ids == null) return;
		
		// get externalID's and corresponding IDType's (Internal)
		// Initialize arrays
		String[] externalIDs = new String[ids.length];
		Object[] internalIDTypes = new Object[ids.length];
		
		for (int i = 0; i < ids.length; i++) {
		    // Get ID record from ID array
		    externalIDs[i] = ValuesEmulator.getString(ids[i], "ExternalID");
		    // The two arrays run in parallel: entry i holds the external ID and the internal type
		    // of profile ID i.
		    internalIDTypes[i] = ValuesEmulator.get(ids[i], "IDType");
		}
		IData pc2 = IDataFactory.create();
		ValuesEmulator.put(pc2, "internalIDType", internalIDTypes);
		try {
		    // The internal types are turned into external type names by getExternalIDType, keeping
		    // the order of the IDs.
		    getExternalIDType(pc2);
		}
		catch (ServiceException ex) {
		    throw ex;
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		
		String[] externalIDTypes = (String[]) ValuesEmulator.get(pc2, "externalIDType");
		if (externalIDTypes == null) {
		    throw new ServiceException("wm.ip.ebxml.TN:getProfileID - cannot find externalTypes");
		}
		
		// The two arrays are cached together so a cache hit restores both.
		cacheOutRec = IDataFactory.create();
		ValuesEmulator.put(cacheOutRec, "externalIDs", externalIDs);
		ValuesEmulator.put(cacheOutRec, "externalIDTypes", externalIDTypes);
		TempCache.current().put("wm.ip.ebxml.TN:getProfileID", cacheInRec, cacheOutRec);
		ValuesEmulator.put(pipeline, "externalIDs", externalIDs);
		ValuesEmulator.put(pipeline, "externalIDTypes", externalIDTypes);
		// --- <<IS-END>> ---

                
	}



	public static final void getRelatedDocID (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getRelatedDocID)>> ---
		// @sigtype java 3.5
		// [i] field:0:required from
		// [i] field:0:required to
		// [i] field:0:required internalID
		// [o] field:0:required relatedDocID
		
		String from = ValuesEmulator.getString(pipeline, "from");
		String to = ValuesEmulator.getString(pipeline, "to");
		String internalID = ValuesEmulator.getString(pipeline, "internalID");
		
		// All three inputs are required.
		if (from == null || to == null || internalID == null) {
		    throw new ServiceException(BundleUtil.format("ESEBXL.000000.000002",
		           new String[] {"wm.ip.ebxml.TN:getRelatedDocID", "from, to, internalID"}));    
		}
		
		// The output is the end of the relationship that is not internalID: with from "A" and to
		// "B", internalID "A" gives "B" and "B" gives "A"; a value matching neither, such as "C",
		// gives "A".
		if (internalID.equals(from)) 
		    ValuesEmulator.put(pipeline, "relatedDocID", to);
		else
		    ValuesEmulator.put(pipeline, "relatedDocID", from);
		
		// --- <<IS-END>> ---

                
	}



	public static final void getSentDocID (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getSentDocID)>> ---
		// @sigtype java 3.5
		// [i] field:0:required documentID
		// [i] field:0:required senderInternalID
		// [i] field:0:required receiverInternalID
		// [o] field:0:required internalID
		
		String documentID = ValuesEmulator.getString(pipeline, "documentID");
		String senderInternalID = ValuesEmulator.getString(pipeline, "senderInternalID");
		String receiverInternalID = ValuesEmulator.getString(pipeline, "receiverInternalID"); 
		
		if (documentID == null) {
		    throw new ServiceException("Missing documentID");
		}
		if (senderInternalID == null) {
		    throw new ServiceException("Missing senderInternalID");
		}
		if (receiverInternalID == null) {
		    throw new ServiceException("Missing receiverInternalID");
		}
		
		IData cacheInRec = IDataFactory.create();
		// The key for the "sentDocIDs" sub-cache is the three IDs joined with no separator.
		ValuesEmulator.put(cacheInRec, "documentID", documentID + senderInternalID + receiverInternalID);
		
		IData cacheOutRec = TempCache.current().get("sentDocIDs", cacheInRec);
		if (cacheOutRec != null) {
		    ValuesEmulator.put(pipeline, "internalID",
		        ValuesEmulator.get(cacheOutRec, "internalID"));
		    return;
		}
		
		// Only documents whose user status starts with "SendMessage" are considered; the filter is
		// placed in the caller's pipeline because getDocInternalID reads its inputs there and
		// writes internalID back there.
		IData userStatusFilter = IDataFactory.create();
		String[] include = new String[1];
		include[0] = "SendMessage";
		ValuesEmulator.put(userStatusFilter, "include", include);
		ValuesEmulator.put(pipeline, "userStatusFilter", userStatusFilter);
		try {
		    getDocInternalID(pipeline);
		    // The temporary filter is removed after a successful lookup so it does not reach later
		    // steps that use this pipeline.
		    ValuesEmulator.remove(pipeline, "userStatusFilter");
		}
		catch (ServiceException ex) {
		   throw ex;
		}
		catch (Exception ex) {
		   throw new ServiceException(ex);
		}
		// --- <<IS-END>> ---

                
	}



	public static final void getTNConversationId (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getTNConversationId)>> ---
		// @sigtype java 3.5
		// [i] field:0:required cid
		// [i] field:0:required receiverId
		// [i] field:0:required senderId
		// [o] field:0:required tnConversationId
		String cid = ValuesEmulator.getString(pipeline, "cid");
		String receiverId = ValuesEmulator.getString(pipeline, "receiverId");
		String senderId = ValuesEmulator.getString(pipeline, "senderId");
		String tnConversationId = null;
		
		// The ebXML conversation ID is required under every strategy.
		if (cid == null) {
		    throw new ServiceException(BundleUtil.format("ESEBXL.000000.000002",
		        new String[] {"wm.ip.ebxml.TN:getTNConversationId", "conversationId"}));
		}
		
		// The property chooses the form: "ebXML" gives the cid alone, "ebXML-senderID-receiverID"
		// gives cid-sender-receiver, and any other value, including unset, gives cid-receiver;
		// with cid "c1", sender "S" and receiver "R" these are "c1", "c1-S-R" and "c1-R".
		String tnIdStrategy = Config.getProperty("wm.ebxml.TNConversationID");
		if ("ebXML".equals(tnIdStrategy)) {
		    tnConversationId = cid;
		}
		else if ("ebXML-senderID-receiverID".equals(tnIdStrategy)) {
		    // The sender and receiver form needs both IDs.
		    if (senderId == null || receiverId == null) {
		        throw new ServiceException(BundleUtil.format("ESEBXL.000000.000002",
		            new String[] {"wm.ip.ebxml.TN:getTNConversationId", "senderId or receiverId"}));
		    }
		    tnConversationId = cid + "-" + senderId + "-" + receiverId;                                 
		}
		else {
		    // The default form needs only the receiver ID.
		    if (receiverId == null) {
		        throw new ServiceException(BundleUtil.format("ESEBXL.000000.000002",
		            new String[] {"wm.ip.ebxml.TN:getTNConversationId", "receiverId"}));
		    }
		    tnConversationId = cid + "-" + receiverId;
		}
		
		ValuesEmulator.put(pipeline, "tnConversationId", tnConversationId);
		// --- <<IS-END>> ---

                
	}



	/**
	 * Creates the sub-caches the package reads and writes; calling it again empties them.
	 */
	public static final void init (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(init)>> ---
		// @sigtype java 3.5
		String[] names = {"wm.ip.ebxml.TN:getDocInternalID", "wm.ip.ebxml.TN:getInternalId",
		    "wm.ip.ebxml.TN:getProfile", "wm.ip.ebxml.TN:getProfileID", "sentDocIDs", "tpas"};
		// Each name is created with the one-argument create, with no size limit passed.
		for (int i = 0; i < names.length; i++) {
		    TempCache.current().create(names[i]);
		}
		// --- <<IS-END>> ---

                
	}



	public static final void initCache (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(initCache)>> ---
		// @sigtype java 3.5
		// [i] field:0:required nsname
		// [i] field:0:required maxnum
		String nsname = ValuesEmulator.getString(pipeline, "nsname");
		String maxnum = ValuesEmulator.getString(pipeline, "maxnum");
		
		// Without nsname nothing is created and no error is raised.
		if (nsname == null) return;
		
		// Without maxnum the one-argument create is used; otherwise maxnum must parse as an int,
		// so "500" passes 500 and "abc" raises a ServiceException with the parse error's text.
		if (maxnum == null) TempCache.current().create(nsname);
		else {
		    try {
		        int maxnumValue = Integer.parseInt(maxnum);
		        TempCache.current().create(nsname, maxnumValue);
		    }
		    catch (Exception ex) {
		        throw new ServiceException(ex.toString());
		    }
		}
		// --- <<IS-END>> ---

                
	}



	public static final void isSupportedDelivery (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(isSupportedDelivery)>> ---
		// @sigtype java 3.5
		// [i] field:0:required delivery
		String delivery = ValuesEmulator.getString(pipeline, "delivery");
		
		String isSupported = "false";
		// A null delivery counts as supported, as it falls back to the preferred protocol in
		// getDelivery; the FTP choices that isSelectedDelivery knows report "false" here.
		if (delivery == null || 
		    "Primary HTTP".equals(delivery) ||
		    "Secondary HTTP".equals(delivery) ||
		    "Primary HTTPS".equals(delivery) ||
		    "Secondary HTTPS".equals(delivery) ||
		    "Primary E-mail".equals(delivery) ||
		    "Secondary E-mail".equals(delivery) ||
		    "Preferred Protocol".equals(delivery)) 
		    isSupported = "true";
		
		ValuesEmulator.put(pipeline, "isSupported", isSupported);
		// --- <<IS-END>> ---

                
	}



	public static final void persist (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(persist)>> ---
		// @sigtype java 3.5
		// [i] field:0:required msgType
		// [i] object:0:required bizdoc
		String msgType = ValuesEmulator.getString(pipeline, "msgType");
		BizDocEnvelope bizdoc = (BizDocEnvelope) ValuesEmulator.get(pipeline, "bizdoc");
		BizDocContentPart[] fullCparts = null;
		// A bizdoc whose user status contains "Error" is persisted with all its parts; otherwise
		// the parts are trimmed according to the properties below.
		if (bizdoc.getUserStatus().indexOf("Error") < 0) {
		    fullCparts = bizdoc.getContentParts();
		    String persistOriginal = null;
		    String persistEnvelope = null;
		    String persistPayloads = null;
		    // Any msgType other than "inbound" or "outbound" leaves all three settings null, and
		    // every part is persisted.
		    if ("inbound".equals(msgType)) {
		        persistOriginal = System.getProperty("wm.ebxml.persistInbound.original");
		        persistEnvelope = System.getProperty("wm.ebxml.persistInbound.envelope");
		        persistPayloads = System.getProperty("wm.ebxml.persistInbound.payloads");
		    }
		    else if ("outbound".equals(msgType)) {
		        persistOriginal = System.getProperty("wm.ebxml.persistOutbound.original");
		        persistEnvelope = System.getProperty("wm.ebxml.persistOutbound.envelope");
		        persistPayloads = System.getProperty("wm.ebxml.persistOutbound.payloads");
		        String deliverySemantics = ValuesEmulator.getString(pipeline, "deliverySemantics");
		        // OnceAndOnlyOnce delivery forces the original message and the Envelope to be kept
		        // whatever the properties say.
		        if ("OnceAndOnlyOnce".equals(deliverySemantics)) {
		            persistOriginal = "true";
		            persistEnvelope = "true";
		        }
		    }
		
		    // Get parts to be persisted
		    Vector selectedParts = new Vector();
		
		    // An unset property or exactly "true" keeps the part; any other value, such as "TRUE"
		    // or "false", drops it. Positions 0 and 1 are taken to be the original message and the
		    // Envelope.
		    if (persistOriginal == null || "true".equals(persistOriginal))
		        selectedParts.addElement(fullCparts[0]);
		    
		    if (persistEnvelope == null || "true".equals(persistEnvelope))
		        selectedParts.addElement(fullCparts[1]);
		    
		    if (persistPayloads == null || "true".equals(persistPayloads)) {
		        for (int i = 2; i < fullCparts.length; i++) {
		            BizDocContentPart cpart = fullCparts[i];
		            String partName = cpart.getPartName();
		            // Payload names wrapped in angle brackets lose them: "<part1@host>" becomes
		            // "part1@host" and "<>" becomes empty.
		            if (partName != null && partName.length() >= 2) {
		                if (partName.charAt(0) == '<' && partName.charAt(partName.length()-1) == '>') {
		                    partName = partName.substring(1, partName.length()-1);
		                }
		            }
		            // The rename is made on the part object itself, which fullCparts also holds,
		            // so it stays after the full array is restored.
		            cpart.setPartName(partName);
		            selectedParts.addElement(cpart);
		        }
		    }
		
		    BizDocContentPart[] partstoPersist = new BizDocContentPart[selectedParts.size()];
		    selectedParts.copyInto(partstoPersist);
		    // The trimmed array replaces the bizdoc's parts only for the persist call; the finally
		    // block restores the full array so callers still see every part, even when persisting
		    // fails.
		    bizdoc.setContentParts(partstoPersist);
		}
		
		try {
		    // wm.tn.doc:persist receives the whole pipeline, including the bizdoc with its trimmed
		    // parts.
		    Service.doInvoke("wm.tn.doc", "persist", pipeline);
		}
		catch (ServiceException ex) {
		    throw ex;
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		finally {
		    if(fullCparts != null) {
		        bizdoc.setContentParts(fullCparts); // reset content parts
		    }
		}
		// --- <<IS-END>> ---

                
	}



	public static final void pickDelivery (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(pickDelivery)>> ---
		// @sigtype java 3.5
		// [i] field:0:required preferredProtocol
		// [i] object:0:required Deliverys
		// [o] record:0:required Delivery
		String preferredProtocol = ValuesEmulator.getString(pipeline, "preferredProtocol");
		// preferredProtocol is matched as a label such as "Primary HTTP"; Deliverys may be one
		// record or an array.
		Object deliverys = ValuesEmulator.get(pipeline, "Deliverys");
		
		// if deliverys is an IData record (single)
		if (deliverys instanceof IData) {
		    // A single record is used as is, without checking it against preferredProtocol.
		    ValuesEmulator.put(pipeline, "Delivery", deliverys);
		    return;
		}
		
		// if deliverys is a valid array of IData records (multiple)
		if (deliverys instanceof IData[]) {
		    IData[] deliveryArray = (IData[]) deliverys;
		    // single element in the array
		    if (deliveryArray.length == 1) {
		        // A one-element array likewise skips matching.
		        ValuesEmulator.put(pipeline, "Delivery", deliveryArray[0]);
		        return;
		    }
		
		    // multiple elements 
		    // if preferredProtocol is null, pick the first one by default
		    if (preferredProtocol == null) {
		        // Without a preference the first entry is chosen.
		        ValuesEmulator.put(pipeline, "Delivery", deliveryArray[0]);
		        return;
		    }
		
		    // get it only if it matches preferredProtocol
		    for (int i = 0; i < deliveryArray.length; i++) {
		        // The first entry whose protocol and primary flag fit the label wins, in array
		        // order.
		        if (isSelectedDelivery(preferredProtocol, deliveryArray[i])) {
		            ValuesEmulator.put(pipeline, "Delivery", deliveryArray[i]);
		            return;
		        }
		    }
		
		    // multiple elements in the array
		    // but there is no qualified delivery
		    // pick the first one by default
		    ValuesEmulator.put(pipeline, "Delivery", deliveryArray[0]);
		    return;
		}
		
		// Any other type of deliverys is ignored and deliverys does nothing
		
		// --- <<IS-END>> ---

                
	}



	public static final void recognize (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(recognize)>> ---
		// @sigtype java 3.5
		
		try {
		    // DocRecognizer works on the whole pipeline; any exception, checked or not, is wrapped
		    // in a ServiceException.
		    DocRecognizer.current().recognize(pipeline);
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		
		// --- <<IS-END>> ---

                
	}



	/**
	 * Hands a received ebXML message to TN: recognize, then duplicate check and persist.
	 */
	public static final void receive (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(receive)>> ---
		// @sigtype java 3.5
		// [i] record:0:required ebXML_message
		recognize(pipeline);
		// dupCheckAndPersist needs a bizdoc in the pipeline and does not create one, so it runs
		// second for recognize to supply it; a failure in recognize stops the chain before any
		// duplicate check.
		dupCheckAndPersist(pipeline);
		// --- <<IS-END>> ---

                
	}



	public static final void relateDocuments (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(relateDocuments)>> ---
		// @sigtype java 3.5
		// [i] object:0:required fromDoc
		// [i] field:0:required toDocInternalID
		// [i] field:0:required relationship
		// [o] field:0:required isRelated
		BizDocEnvelope fromDoc = (BizDocEnvelope) ValuesEmulator.get(pipeline,"fromDoc");
		String toDocInternalID = ValuesEmulator.getString(pipeline, "toDocInternalID");
		String relationship = ValuesEmulator.getString(pipeline, "relationship");
		
		// do nothing when relating documents is switched off
		String relateDocs = System.getProperty("wm.ebxml.relateDocs");
		// Only the exact value "false" switches relating off; this return comes before the input
		// checks, so missing inputs raise no error then and isRelated stays unset.
		if ("false".equals(relateDocs)) return;
		
		if (fromDoc == null) throw new ServiceException("Missing fromDoc object");
		if (toDocInternalID == null) throw new ServiceException("Missing toDocInternalID");
		if (relationship == null) throw new ServiceException("Missing relationship");
		
		// A fromDoc not yet persisted has nothing stored to link, so isRelated is set to "ignore"
		// and the store is not touched.
		if (!fromDoc.isPersisted()) {
		    ValuesEmulator.put(pipeline, "isRelated", "ignore");
		    return;
		}
		
		try {
		    boolean result = BizDocStore.relateDocuments(fromDoc.getInternalId(), 
		                                               toDocInternalID, relationship);
		      
		    // The store's boolean result is turned into the strings "true" and "false".
		    if (result) {
		        ValuesEmulator.put(pipeline, "isRelated", "true");
		    }
		    else {
		        ValuesEmulator.put(pipeline, "isRelated", "false");
		    }
		}
		catch (Exception ex) {
		    throw new ServiceException(ex);
		}
		// --- <<IS-END>> ---

                
	}



	public static final void releaseBizdocLock (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(releaseBizdocLock)>> ---
		// @sigtype java 3.5
		// [i] field:0:required bizdocID
		
		String bizdocID = ValuesEmulator.getString(pipeline, "bizdocID");
		
		// bizdocID is required; it must be the same ID that was given to createBizdocLock.
		if (bizdocID == null) throw new ServiceException("Missing bizdocID");
		
		// Release goes by ID alone through a fresh BizdocLock object, so it pairs with
		// createBizdocLock across separate service calls.
		BizdocLock lock = new BizdocLock(bizdocID);
		lock.releaseLock();
		// --- <<IS-END>> ---

                
	}



	/**
	 * Makes one reliable-delivery attempt under the bizdoc lock. When it fails and retriesRemaining
	 * is "0", it waits and makes a final attempt outside the lock.
	 */
	public static final void reliableDelivery (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(reliableDelivery)>> ---
		// @sigtype java 3.5
		// [i] object:0:required bizdoc
		// [i] field:0:required retriesRemaining
		BizDocEnvelope bizdoc = (BizDocEnvelope) ValuesEmulator.get(pipeline, "bizdoc");
		String retriesRemaining = ValuesEmulator.getString(pipeline, "retriesRemaining");
		
		// bizdoc and retriesRemaining are both required.
		if (bizdoc == null) throw new ServiceException("Missing input object: bizdoc");
		if (retriesRemaining == null) throw new ServiceException("Missing input object: retriesRemaining");
		
		// lock this message
		BizdocLock bizdocLock = new BizdocLock(bizdoc.getInternalId());
		
		// createLock sits inside the try, so a failure to take the lock counts as a failed attempt
		// and is logged like one.
		try {
		    bizdocLock.createLock();
		    
		    Service.doInvoke("wm.ip.ebxml.trp", "reliableDeliverDocument", pipeline);
		    // A successful attempt returns here, and the finally block still releases the lock
		    // before the method exits.
		    return;
		}
		catch (Exception ex) {
		    logMsg("ERROR", "Error in invoking reliableDeliverDocument", ex.toString(), bizdoc.getInternalId());
		    // A failed attempt is logged; with retriesRemaining "0" the final attempt below follows.
		}
		finally {
		    if (bizdocLock != null) bizdocLock.releaseLock();
		}
		
		// Only the exact string "0" triggers the extra attempt; any other count returns after the
		// failed attempt is logged.
		if ("0".equals(retriesRemaining)) {
		    // pause
		    String retryInterval = ValuesEmulator.getString(pipeline, "time");
		    // "time" is read as milliseconds; a missing or unparsable value, or an interrupted
		    // sleep, means no pause.
		    if (retryInterval != null) {
		        try {
		            long sleepMillis = Long.parseLong(retryInterval);
		            Thread.currentThread().sleep(sleepMillis);
		        }
		        catch (Exception ex) {}
		    }
		    
		    try {
		        // This attempt runs without the lock, and its failure is only logged, so the
		        // method returns normally either way.
		        Service.doInvoke("wm.ip.ebxml.trp", "reliableDeliverDocument", pipeline);
		    }
		    catch (Exception ex) {
		        logMsg("ERROR", "Error in invoking reliableDeliverDocument", ex.toString(), bizdoc.getInternalId());
		    }
		
		}
		// --- <<IS-END>> ---

                
	}



	public static final void selectPartyIDs (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(selectPartyIDs)>> ---
		// @sigtype java 3.5
		// [i] field:0:optional loadDefaultPartyIdType
		// [i] record:1:required PartyIds
		// [o] record:0:optional PartyId
		// [o] field:0:optional internalId
		boolean loadDefaultPartyIdType = true;
		// An absent flag means true; any value other than exactly "true" turns the URI default
		// off.
		String loadDefaultPartyIdType_input = ValuesEmulator.getString(pipeline,"loadDefaultPartyIdType");
		if(loadDefaultPartyIdType_input!=null) {
		  loadDefaultPartyIdType = loadDefaultPartyIdType_input.equals("true");
		}
		
		String internalID;
		String idType;
		// PartyIds must be an array of ebXML PartyId records, each with its value in "*body" and
		// its type in "@eb:type".
		IData[] partyIds = (IData[])ValuesEmulator.get(pipeline,"PartyIds");
		if (partyIds == null) throw new ServiceException("wm.ip.ebxml.TN:selectPartyIDs - Missing partyIds"); 
		// The PartyIds are tried in order and the first one that resolves wins.
		for(int i=0;i<partyIds.length;i++){
		  IData pc = IDataFactory.create();
		  ValuesEmulator.put(pc,"id", ValuesEmulator.get(partyIds[i],"*body"));
		  idType= ValuesEmulator.getString(partyIds[i],"@eb:type");
		
		  // With the default on, a null or empty type becomes "URI"; with it off, the type is
		  // passed as given, even null.
		  if (loadDefaultPartyIdType==true) {
		    // If the IDType is not selected, use URI as default.
		    if (idType ==null) {
		      idType = "URI";
		    }
		    if (idType.equals("")) {
		      idType = "URI";
		    }
		  }
		  ValuesEmulator.put(pc,"idType", idType);
		  try{
		    // getInternalId runs through Service, so its cache and DUNS mapping apply; its errors
		    // are swallowed, so a PartyId that fails to resolve simply moves the loop to the next
		    // one.
		    Service.doInvoke("wm.ip.ebxml.TN", "getInternalId", pc);
		  }
		  catch(Exception ex1){
		  }
		  internalID = ValuesEmulator.getString(pc,"internalId");
		  // Both the matching PartyId record and its internal ID are returned; if none resolves,
		  // neither output is set.
		  if (internalID!=null) {
		    ValuesEmulator.put(pipeline, "PartyId", partyIds[i]);
		    ValuesEmulator.put(pipeline, "internalId",internalID);
		    return;
		  }
		   
		}
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	private static boolean isSelectedDelivery(String preferredProtocol, IData delivery) {
	    // A delivery matches when both its Protocol and its PrimaryAddr flag fit the label:
	    // "Secondary HTTPS" matches an https entry whose PrimaryAddr is false.
	    String protocol = ValuesEmulator.getString(delivery, "Protocol");
	    MBoolean primary = (MBoolean) ValuesEmulator.get(delivery, "PrimaryAddr");
	    boolean isPrimary = primary.getValue();
	
	    if ("Primary HTTP".equals(preferredProtocol) && 
	        "http".equals(protocol) && isPrimary) {
	        return true;
	    }
	    if ("Secondary HTTP".equals(preferredProtocol) && 
	        "http".equals(protocol) && !isPrimary) {
	        return true;
	    }
	    if ("Primary HTTPS".equals(preferredProtocol) && 
	        "https".equals(protocol) && isPrimary) {
	        return true;
	    }
	    if ("Secondary HTTPS".equals(preferredProtocol) && 
	        "https".equals(protocol) && !isPrimary) {
	        return true;
	    }
	    if ("Primary FTP".equals(preferredProtocol) && 
	        "ftp".equals(protocol) && isPrimary) {
	        return true;
	    }
	    if ("Secondary FTP".equals(preferredProtocol) && 
	        "ftp".equals(protocol) && !isPrimary) {
	        return true;
	    }
	    if ("Primary E-mail".equals(preferredProtocol) && 
	        "smtp".equals(protocol) && isPrimary) {
	        return true;
	    }
	    if ("Secondary E-mail".equals(preferredProtocol) && 
	        "smtp".equals(protocol) && !isPrimary) {
	        return true;
	    }
	
	    // Labels not listed above, such as "Preferred Protocol", never match, which sends
	    // pickDelivery to its first-entry fallback.
	    return false;
	}

	/**
	 * Writes one entry to the TN activity log, tied to a bizdoc by its internal ID; it is shared
	 * by the services in this class that log failures.
	 */
	public static void logMsg(
	    String entryType,
	    String briefMessage, 
	    String fullMessage,
	    String internalId) {
	    IData temp = IDataFactory.create();
	    ValuesEmulator.put(temp, "entryType", entryType);
	    ValuesEmulator.put(temp, "briefMessage", briefMessage);
	    ValuesEmulator.put(temp, "fullMessage", fullMessage);
	    // relatedDocId links the log entry to the bizdoc, and a null ID leaves the entry unlinked.
	    ValuesEmulator.put(temp, "relatedDocId", internalId);
	
	    // Logging failures are swallowed so that writing a log entry never replaces the error the
	    // caller is handling.
	    try {
	        NSName name = NSName.create("wm.tn:log");
	        Service.doInvoke(name, temp);
	    }
	    catch (Exception ex) {
	    }
	}


	// --- <<IS-END-SHARED>> ---
}
