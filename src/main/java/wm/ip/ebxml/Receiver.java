/*
 * Receives one inbound ebXML message, taken from the pipeline through a HeaderDecoder, and carries
 * it from raw bytes to a dispatched service call. receive() runs first: it checks the message
 * size, decodes the SOAP envelope, builds the header record and checks for From, To and MessageId.
 * Failures after the size check log a warning and archive the raw message. process() must follow.
 * It relies on the header record and the sender and receiver IDs that receive() set. It runs
 * schema validation, processing-type lookup, payload unpacking, signature verification and
 * decompression, collecting errors in a shared Vector. It then rebuilds the pipeline and invokes a
 * debug service, the payload hook or wm.ip.ebxml.TN:receive.
 */
package wm.ip.ebxml;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.mime.SharedTSpaceInputStream_WM;
import com.wm.app.tn.tspace.Reservation;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Vector;

import wm.ip.ebxml.coder.EnvelopeConstants;
import wm.ip.ebxml.coder.EnvelopeException;
import wm.ip.ebxml.coder.HeaderDecoder;
import wm.ip.ebxml.coder.MultiMimeDecoder;
import wm.ip.ebxml.doc.Validator;
import wm.ip.ebxml.resources.BundleUtil;
import wm.ip.ebxml.trp.ContentHandler_MP_REL;

public class Receiver
    implements
        EnvelopeConstants,
        Serializable
{
    /**
     * Starts as the caller's input pipeline; createPipeline() replaces it with a new one, so
     * getPipeline() returns the rebuilt document once process() has run.
     */
    IData pipeline;
    HeaderDecoder decoder;
    /**
     * Created anew at the start of process(); the steps inside process() append to it instead of
     * replying at once, and createPipeline() reads it, so neither works before process() is
     * called.
     */
    Vector errors;
    /**
     * Filled by minValidation() only when From, To and MessageId are all present, then passed to
     * findProcessingType() and verifySignature().
     */
    String senderInternalID;
    String receiverInternalID;
    /**
     * Either preset by the caller in the pipeline or looked up by findProcessingType(); it selects
     * the unpacking, decompression and dispatch branches, and a value starting with wm.ip.ebxml is
     * invoked as a service name.
     */
    String processingType;
    String sendType;
    String relatedDocID;
    String syncReply;
    //	payload headers and payload contents in separate arrays
    IData[] payloadHeaders;
    /**
     * Parallel to payloadHeaders: unpackPayload() reads payloadHeaders[i] to name the part whose
     * payloadContents[i] failed to read.
     */
    Object[] payloadContents;
    String payloadSecurity;

    boolean inThread;

    /**
     * Log level used for every trace message here; receive() dumps the raw message only when the
     * debug level is at least this value.
     */
    private static final int debugLevel = 6;

    public Receiver(IData pipeline, HeaderDecoder decoder) {
        this.pipeline = pipeline;
        this.decoder = decoder;
    }

	/**
	*	Pass the rejected message to the service named by wm.ebxml.archiveRejectedMsgSvc
	*/
	private void archive() {
		// Archiving is optional: an unset name, or one shorter than two characters after trimming,
		// turns it off.
		String svcName = Config.getProperty("wm.ebxml.archiveRejectedMsgSvc");
		if (svcName == null || svcName.trim().length() < 2) {
			return;
		}
		try {
			NSName name = NSName.create(svcName);
			if (name == null) {
				BundleUtil.log(4, "ESEBXL.000008.000005", svcName);
			}
			// input
			IData input = IDataFactory.create();
			IData contentInfo = (IData) ValuesEmulator.get(pipeline, "contentInfo");
			IData protocolInfo = (IData) ValuesEmulator.get(pipeline, "protocolInfo");
			// Extraction errors are ignored on purpose here; the null check that follows decides
			// whether there is anything to archive, and without content the method just logs and
			// returns.
			Object rawMsg = decoder.getMsgContentObj();
			// if decoder has not extracted content yet, try to do so
			if (rawMsg == null) {
			    try {
			        decoder.extract();
			    }
			    catch (Exception ex) {
			    }
			    rawMsg = decoder.getMsgContentObj();
			    if (rawMsg == null) {
	                BundleUtil.log(4, "ESEBXL.000008.000006");
	                return;
			    }
			}
			// convert content to stream
			Object rawInputStream = null;
			// The service always receives a stream: byte arrays are wrapped and streams are passed
			// as they are. A Reservation is read through a shared stream, and any other type
			// leaves "stream" null.
			if (rawMsg instanceof byte[]) {
			    rawInputStream = new ByteArrayInputStream((byte[]) rawMsg);
			} else if (rawMsg instanceof InputStream) {
			    rawInputStream = rawMsg;
	       	}
			if (rawMsg instanceof Reservation) {
				Reservation reservation = (Reservation)rawMsg;
				rawInputStream = new SharedTSpaceInputStream_WM(512, reservation);
			}
			ValuesEmulator.put(input, "contentInfo", contentInfo);
			ValuesEmulator.put(input, "protocolInfo", protocolInfo);
			ValuesEmulator.put(input, "stream", rawInputStream);
			Service.doInvoke(name, input);
		} catch (Exception ex) {
			// Every failure ends here and is only logged, so archiving never changes the result of
			// receive().
			BundleUtil.log(4, "ESEBXL.000008.000007", ex.toString());
		}
	}
			
	protected boolean createHeaderRecord() {
        try {
			BundleUtil.log(debugLevel, "ESEBXL.000001.000015");
            // Reports a failure through processError(), which replies to the sender at once,
            // because this runs inside receive() before the errors Vector exists.
            decoder.createNodeAndRecord();
        } catch (Exception ex) {
            String msg = BundleUtil.log(4, "ESEBXL.000001.000016", ex.getMessage());
            processError(new EnvelopeException(msg, "soap:Envelope"));
            return false;
        }
        return true;
    }

    protected void createPipeline() {
        // The new pipeline holds a single key, "ebXML_message", whose value carries the raw
        // message, decoded header forms, payload arrays and routing fields; optional keys are
        // added only when they have a value.
        IData outerPipe = IDataFactory.create();
        IData msgPipeline = IDataFactory.create();
        IDataCursor cursor1 = outerPipe.getCursor();
        cursor1.insertAfter("ebXML_message", msgPipeline);
        cursor1.destroy();
        IDataCursor cursor = msgPipeline.getCursor();
        cursor.insertAfter("msgBytes", decoder.getMsgContentObj());
        cursor.insertAfter("msgContentType", decoder.getContentType());
        cursor.insertAfter("headerHeader", decoder.getHeaderHeader());
        cursor.insertAfter("headerBytes", decoder.getHeaderContent());
        cursor.insertAfter("headerNode", decoder.getHeaderNode());
        cursor.insertAfter("headerRec", decoder.getHeaderRecord());
        cursor.insertAfter("payloadHeaders", this.payloadHeaders);
        cursor.insertAfter("payloadContents", this.payloadContents);
        cursor.insertAfter("payloadSecurity", this.payloadSecurity);
        cursor.insertAfter("processingType", this.processingType);
        if (sendType != null)
            cursor.insertAfter("sendType", sendType);
        if (relatedDocID != null)
            cursor.insertAfter("relatedInternalDocID", relatedDocID);
        if (decoder.isHTTP())
            cursor.insertAfter("protocolType", "http");

        // The collected errors are converted to IData only when there are any, so a message
        // without errors has no "errors" key.
        if (errors.size() > 0) {
            IData[] ia = new IData[errors.size()];
            for (int i = 0; i < ia.length; i++) {
                ebXMLException ex = (ebXMLException) errors.elementAt(i);
                ia[i] = ex.getIData();
            }
            cursor.insertAfter("errors", ia);
        }

        cursor.destroy();

        // The original input pipeline is dropped here; later dispatch services see only the
        // rebuilt one.
        pipeline = outerPipe;
    }

    protected void debugFacility() {
        // invoke the service named by processingType
        try {
            Debug.log(
                    debugLevel,
                    "ebXML receiver: debugging - " + this.processingType);
            NSName name = NSName.create(this.processingType);
            Service.doInvoke(name, pipeline);
            return;
        } catch (Exception ex) {
            Debug.log(
                    debugLevel,
                    "ebXML receiver: debugging - " + ex.getMessage());
        }

    }

    protected boolean decodeHeader() {
        // Each check below reports through processError() and stops at the first failure: a
        // decoder must exist, the content type must match, extraction must succeed and the header
        // container must be present.
        if (this.decoder == null) {
            String msg = "Wrong Content-Type";
            Debug.log(4, msg);
            // processErrors() sends no reply while the decoder is null, so this error is only
            // logged.
            this.processError(new EnvelopeException(msg, "/soap:Envelope"));

		//	try to build a decoder from the raw content stream
		Object obj = ValuesEmulator.get(this.pipeline, "contentStream");
		if (obj instanceof InputStream) {
        	try {
				this.pipeline = (new ContentHandler_MP_REL()).getInputValues((InputStream)obj, InvokeState.getCurrentState());
				this.decoder = MultiMimeDecoder.create(this.pipeline);
			} catch (Exception ex) {}
        }
			
            return false;
        }

        if(!decoder.isType()) {
            String msg = BundleUtil.log(4, "ESEBXL.000001.000012");
            this.processError(new EnvelopeException(msg, "/soap:Envelope"));
            return false;
        }

        try {
			BundleUtil.log(debugLevel, "ESEBXL.000001.000013");
            decoder.extract();
        } catch (EnvelopeException ex) {
            Debug.log(
                4,
                "wm.ip.ebxml.MSH/receive: " + ex.toString());
            this.processError(ex);
            return false; // error found, no further parsing
        }

        if (!decoder.isHeaderContainer()) {
            String msg = BundleUtil.log(4, "ESEBXL.000001.000014");
            this.processError(new EnvelopeException(msg, "/soap:Envelope"));
            return false;
        }

        return true;
    }

	/**
	*	@return true IFF message size is greater than max message size value specified by system property "wm.ebxml.maxSize", 
	*	 otherwise false
	*/
	private boolean exceedsMaxSize() {
		// The limit comes from the JVM system properties, not from Config; a missing or unparsable
		// limit or Content-Length means no limit. Example: limit "1000" with Content-Length "1500"
		// gives 1500 > 1000, so the error is sent and true is returned; a length equal to the
		// limit passes.
		String szstr = System.getProperty("wm.ebxml.maxSize");
		if (szstr == null) {
			return false;
		}
		long maxSize = -1;
		try {
			maxSize = Long.parseLong(szstr);
		} catch (Exception ex) {
			BundleUtil.log(4, "ESEBXL.000008.000008");
			return false;
		}
		IData protocolInfo = (IData)ValuesEmulator.get(pipeline, "protocolInfo");
	    if (protocolInfo == null) {
	    	return false;
	    }
	    IDataCursor cursor = protocolInfo.getCursor();
	    String clstr = null;
	    if (HeaderDecoder.findKey(cursor, "Content-Length")) {
	        clstr = (String) cursor.getValue();
	    }
	    cursor.destroy();
		if (clstr == null) {
			return false;
		}
		long clength = -1;
		try {
			clength = Long.parseLong(clstr);
		} catch (Exception ex) {
			BundleUtil.log(4, "ESEBXL.000008.000009");
			return false;
		}
		if (clength > maxSize) {
			String msg = BundleUtil.log(4, "ESEBXL.000008.000010", szstr);
			// The error is sent right away, and receive() then returns false without logging a
			// warning or archiving.
			this.processError(new ebXMLException(msg));
			return true;
		}
		return false;
	}
	
    protected void findProcessingType() {
        IData doc = IDataFactory.create();
        ValuesEmulator.put(doc, "Envelope", decoder.getHeaderRecord());
        ValuesEmulator.put(doc, "senderInternalId", this.senderInternalID);
        ValuesEmulator.put(doc, "receiverInternalId", this.receiverInternalID);

        try {
            // The lookup service reads the header record and both internal IDs and writes
            // processingType and syncReply into the same document.
            Service.doInvoke(NSName.create("wm.ip.ebxml.doc:findProcessingType"), doc);
        } catch (Exception ex) {
            String msg = BundleUtil.log(debugLevel, "ESEBXL.000001.000019");
            // A failed lookup is queued in errors instead of being sent, and processingType stays
            // null; process() then skips the later steps and marks the message MessageInError.
            errors.addElement(new EnvelopeException(msg, "/soap:Envelope"));
            return;
        }
        this.processingType = ValuesEmulator.getString(doc, "processingType");
        this.syncReply = ValuesEmulator.getString(doc, "syncReply");
        BundleUtil.log(debugLevel, "ESEBXL.000001.000026", "processingType", this.processingType);
        BundleUtil.log(debugLevel, "ESEBXL.000001.000026", "syncReply", this.syncReply);
    }

    public IData getPipeline() {
        return pipeline;
    }

    public String getProcessingType() {
        return processingType;
    }

    public String getSyncReply() {
        return this.syncReply;
    }

	public void logMsg(String msg) {
		IData doc = IDataFactory.create();
		ValuesEmulator.put(doc, "entryType", "WARNING");
		ValuesEmulator.put(doc, "briefMessage", msg);
		try {
			// Writes a WARNING entry through wm.tn:log; a failure to log is ignored so it cannot
			// stop the caller.
			NSName name = NSName.create("wm.tn:log");
			Service.doInvoke(name, doc);
		} catch (Exception ex) {
			// ignore, do nothing
		}
	}

    /**
     * Perform minimal validation of MessageHeader record which includes
     * existence of from, to, messageId.
     * <p>
     * @precondition decoder not null and header record already built
     * @return <code>true</code> iff there is no fatal error
     */
    protected boolean minValidation() {
        // test that messageHeader is recognizable, from, to, messageId are not null
        IData doc = IDataFactory.create();
        ValuesEmulator.put(doc, "headerRec", decoder.getHeaderRecord());
        try { 
            // The service fills senderId, receiverId, messageId and syncReply from the header
            // record; if the call itself fails, one error is sent and validation stops.
            Service.doInvoke(NSName.create("wm.ip.ebxml.doc:getSenderIdAndReceiverId"), doc);
        } catch (Exception ex) {
		BundleUtil.log(4,"ESEBXL.000001.000007");
		this.processError(new ebXMLException(
		        "ValueNotRecognized",
		        BundleUtil.format("ESEBXL.000001.000007", null),
		        "Error",
		        "/Envelope/Header/MessageHeader"));
		return false;
        }
        String from = ValuesEmulator.getString(doc, "senderId");
        String to = ValuesEmulator.getString(doc, "receiverId");
        String messageId = ValuesEmulator.getString(doc, "messageId");
        // syncReply is kept even when later checks fail.
        this.syncReply = ValuesEmulator.getString(doc, "syncReply");

        // Every missing field is collected before reporting, so a header lacking both From and To
        // produces one error message with two entries instead of stopping at the first.
        Vector errVector = new Vector();
        if (from == null) {
		errVector.addElement(
		    new ebXMLException(
		        "ValueNotRecognized",
		        BundleUtil.format("ESEBXL.000001.000031", null),
		        "Error",
		        "/Envelope/Header/MessageHeader/From"));
		BundleUtil.log(4,"ESEBXL.000001.000031");
        }
        if (to == null) {
		String msg1 = BundleUtil.log(4,"ESEBXL.000001.000032");
		errVector.addElement(
		    new ebXMLException(
		        "ValueNotRecognized",
		        msg1,
		        "Error",
		        "/Envelope/Header/MessageHeader/To"));
        }
        if (messageId == null) {
		String msg1 = BundleUtil.log(4,"ESEBXL.000001.000033");
		errVector.addElement(
		    new ebXMLException(
		        "ValueNotRecognized",
		        msg1,
		        "Error",
		        "/Envelope/Header/MessageHeader/MessageData/MessageId"));
        }
        if (errVector.size() > 0) {
            ebXMLException[] ae = new ebXMLException[errVector.size()];
            errVector.copyInto(ae);
            this.processErrors(ae);
            return false;
        }

        this.senderInternalID = from;
        this.receiverInternalID = to;

        return true;
    }

    /**
     * Process envelope.
     * <p>
     * @precondition doc built
     */
    public void process() {
        this.errors = new Vector();

        // A processingType already in the pipeline marks a message that is not a fresh request, so
        // schema validation and signature verification are skipped for it.
        this.processingType =
            ValuesEmulator.getString(pipeline, "processingType");
        this.sendType = ValuesEmulator.getString(pipeline, "sendType");
		this.relatedDocID =
			ValuesEmulator.getString(pipeline, "relatedInternalDocID");
		
        String field = null;
        boolean requestReceived = false;
        if (this.processingType == null) requestReceived = true;

        if (requestReceived && errors.size() == 0) {
          this.schemaValidation();
        }

        // The lookup runs only for a fresh request that passed schema validation, because a preset
        // processingType is never null here.
        if (errors.size() == 0 && this.processingType == null) {
          this.findProcessingType();
        }
		
		//	if wm.ebxml.signBeforeEncrypt = false, payloads are only unpacked here
		//	and processed after the signature has been verified
		field = Config.getProperty("wm.ebxml.signBeforeEncrypt");
		// When wm.ebxml.signBeforeEncrypt is "false", Payload or MessageRouting parts are first
		// unpacked with processing off, so the signature can be checked against them; otherwise
		// they are unpacked and processed in one pass.
		if (errors.size() == 0 && ("Payload".equals(this.processingType) || "MessageRouting".equals(this.processingType))) {
          if ("false".equalsIgnoreCase(field)) {
			  unpackPayload(false);
		  } else {
			  unpackPayload(true);
		  }
		}

		// Duplicated messages skip signature verification; any earlier error skips it as well.
		if (errors.size() == 0 && requestReceived
							   && !"Duplicated".equals(this.processingType)) {
            this.verifySignature();
        }

        // From here on any error forces the MessageInError path, so neither the payload hook nor
        // the debug service sees a failed message.
        if (errors.size() > 0) { // mark the message as in error
            this.processingType = "MessageInError";
        }

        //	if Config.getProperty("wm.ebxml.signBeforeEncrypt") is "false"
        if (errors.size() == 0
              && "false".equalsIgnoreCase(field)) {
          // Second pass for the "false" setting, run for any processingType once the signature has
          // passed. Example: signBeforeEncrypt "false" and type Payload give unpack(false),
          // verify, unpack(true), uncompress; any other setting gives unpack(true), verify,
          // uncompress.
          this.unpackPayload(true);
        }
		
        if (errors.size() == 0
              && ("Payload".equals(this.processingType)
				    || "MessageRouting".equals(this.processingType))) {
          this.uncompressPayload();
        }

        this.createPipeline();

		field = this.processingType;
        // A processingType starting with wm.ip.ebxml is called directly as a service, and the
        // return skips normal dispatch.
        if (field != null && field.startsWith("wm.ip.ebxml")) {
            debugFacility();
			return;
        }   
		
		field = this.processingType;
		// The payload hook needs both payload arrays. Every other case goes to
		// wm.ip.ebxml.TN:receive, including MessageInError, whose errors travel in the rebuilt
		// pipeline.
		if ("Payload".equals(field)
				&& payloadHeaders != null && payloadContents != null) {
            processPayload();
        } else {
            processMessage();
        }
    }

    private void processError(ebXMLException ex) {
        ebXMLException[] errs = new ebXMLException[1];
        errs[0] = ex;
        this.processErrors(errs);
    }

    private void processErrors(ebXMLException[] errs) {
        // All errors are merged into one SOAP error message; if building it fails, a plain-text
        // 500 notice is sent in its place.
        IData[] edata = new IData[errs.length];
        for (int i = 0; i < errs.length; i++) {
            edata[i] = errs[i].getIData();
		    BundleUtil.log(debugLevel, "ESEBXL.000001.000024", edata[i].toString());
        }

        IData input = IDataFactory.create();
        IDataCursor cursor = input.getCursor();
        cursor.insertAfter("errors", edata);
        cursor.destroy();
        String msg = null;
        String content_type = null;
        try {
            Service.doInvoke(NSName.create("wm.ip.ebxml.soap:createErrorMsg"), input);
            msg = ValuesEmulator.getString(input, "errorMsg");
            content_type = "text/xml";
        } catch (Exception ex) {
            ex.printStackTrace();
            msg = "HTTP 500 Internal Server Error";
            content_type = "text/text";
        }

        // The reply channel depends on the transport recorded in the decoder's protocol info; with
        // no decoder nothing is sent.
        if (decoder != null) {
            IDataCursor cursor1 = decoder.getProtocolInfo().getCursor();
            String protocolType = null;
            if (HeaderDecoder.findKey(cursor1, "protocol_type")) {
                protocolType = (String) cursor1.getValue();
            }
            // Over HTTP the error becomes the response body with status 500.
            if ("http".equalsIgnoreCase(protocolType)) {
                cursor1.destroy();
                IData idata = IDataFactory.create();
                ValuesEmulator.put(idata, "response", msg);
                ValuesEmulator.put(idata, "contentType", content_type);
                ValuesEmulator.put(idata, "encoding", "autodetect");
                try {
                    Service.doInvoke("pub.flow", "setResponse", idata);
                    Service.getHttpResponseHeader().setResponseCode(500);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // try reply-to, if not found, no action at all
                String[] replyTo = null;
                // For other transports a reply is mailed only when both "to" and "replyto" are
                // present. Roles are swapped: the first replyto address receives it, sent from the
                // first to address.
                if (cursor1.first("replyto")) {
                    replyTo = (String[]) cursor1.getValue();
                }
                String[] to = null;
                if (cursor1.first("to")) {
                    to = (String[]) cursor1.getValue();
                }
                cursor1.destroy();
                if (to == null || to.length == 0) return;
                if (replyTo == null || replyTo.length == 0)
                    return;
                IData idata = IDataFactory.create();
                IDataCursor cursor2 = idata.getCursor();
                cursor2.insertAfter("to", replyTo[0]);
                cursor2.insertAfter("from", to[0]);
                cursor2.insertAfter("subject", "SOAP error");
                cursor2.insertAfter("body", msg);
                cursor2.insertAfter(
                    "mailhost",
                    System.getProperty("wm.ebxml.smtpServer"));
                cursor2.destroy();
                try {
                    Service.doInvoke("pub.client", "smtp", idata);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    protected void processMessage() {
	    BundleUtil.log(debugLevel, "ESEBXL.000001.000022");
        try {
            // A delivery failure is reported to the sender at once as DeliveryFailure, since this
            // runs after the error list was already written into the pipeline.
            Service.doInvoke(NSName.create("wm.ip.ebxml.TN:receive"), pipeline);
        } catch (Exception ex) {
		    BundleUtil.log(debugLevel,"ESEBXL.000001.000023", ex.getMessage());
            this.processError(
                new ebXMLException(
                    "DeliveryFailure",
                    BundleUtil.format("ESEBXL.000001.000030", null),
                    "Error",
                    "wm.ip.ebxml.TN:receive"));
        }
    }

    protected void processPayload() {
	    BundleUtil.log(debugLevel, "ESEBXL.000001.000028");
        try {
            // Failures are handled the same way as in processMessage(), with the hook name as the
            // error location.
            Service.doInvoke(
                NSName.create("wm.ip.ebxml.hook:recognizePayload"),
                pipeline);
        } catch (Exception ex) {
		    BundleUtil.log(debugLevel,"ESEBXL.000001.000021", ex.toString());
            this.processError(
                new ebXMLException(
                    "DeliveryFailure",
                    BundleUtil.format("ESEBXL.000001.000030", null),
                    "Error",
                    "wm.ip.ebxml.hook:recognizePayload"));
        }
    }

    /**
     * Decode and minimal validating envelope.
     * <p>
     * <li> decode envelope header and build the header record </li>
     * <li> minimal validation of messageHeader which includes: not null for messageId,
     * sender and receiver </li>
     * <p>
     * @return <code>true</code> iff there is no fatal error
     */
    public boolean receive() {
	    BundleUtil.log(debugLevel,"ESEBXL.000001.000025");

		//	if > max message size
		if (exceedsMaxSize()) {
			return false;
		}
		
        if (!this.decodeHeader()) {
		logMsg(BundleUtil.format("ESEBXL.000009.000017", null));
			archive();
            return false;
        }

	    // Byte content is dumped as text in the platform default charset; any other content object
	    // is shown by its toString().
	    if (Debug.getLevel() >= debugLevel) {
			Object obj = decoder.getMsgContentObj();
			if (obj instanceof byte[]) {
			    Debug.log(debugLevel, "msgBytes=\n" + new String((byte[])obj));
			} else {
			    Debug.log(debugLevel, "msgBytes=\n" + obj.toString());
			}
        }

        // build node tree and Records
        if (!this.createHeaderRecord()) {
		logMsg(BundleUtil.format("ESEBXL.000009.000018", null));
			archive();
            return false;
        }

        if (!this.minValidation()) {
		logMsg(BundleUtil.format("ESEBXL.000009.000019", null));
		archive();
			return false;
        }

        return true;
    }

    protected void schemaValidation() {
        // Validation runs only when wm.ebxml.inboundValidation is exactly "true"; its errors are
        // queued for process() to carry, not sent at once.
        if ("true"
            .equals(Config.getProperty("wm.ebxml.inboundValidation"))) {
            Validator v =
                new Validator(
                    decoder.getHeaderHeader(),
                    decoder.getHeaderNode(),
                    decoder.getHeaderRecord());
		    BundleUtil.log(debugLevel, "ESEBXL.000001.000017");
            if (!v.validate()) {
			    BundleUtil.log(debugLevel, "ESEBXL.000001.000018");
                ebXMLException[] ea = v.getErrors();
                for (int i = 0; i < ea.length; i++) {
                    errors.addElement(ea[i]);
                }
                return;
            }
        }
    }
	
    protected void uncompressPayload() {
        IData input = IDataFactory.create();
        IDataCursor c = input.getCursor();
        // The decompression service works from the header record and the current payload contents.
        c.insertAfter("Envelope", decoder.getHeaderRecord());
        c.insertAfter("payload_contents", payloadContents);
        c.destroy();
        try {
            Service.doInvoke(
                    NSName.create("wm.ip.ebxml.coder:uncompressPayloads"),
                    input);
            // On failure the error is logged and recorded, and the message is marked in error.
            payloadContents =
                (Object[]) ValuesEmulator.get(input, "payload_contents");
        } catch (Exception ex) {
            Debug.log(debugLevel, ex.toString());
            String msg = BundleUtil.log(debugLevel,"ESEBXL.000001.000020", ex.getMessage());
            this.errors.addElement(new EnvelopeException(msg, "cid:payloads"));
            this.processingType = "MessageInError";
        }
    }

	/**
     * Unpack mime payloads into payloadHeaders and payloadContents, with default value 
	 *	of processPayload flag set to true that is payload will be processed.
	 */
    protected void unpackPayload() {
    	this.unpackPayload(true);
    }

	/**
     * Unpack mime payloads into payloadHeaders and payloadContents, with value of processPayload flag set 
	 *	by the caller. A boolean variable to control whether payload is processed or not.
     */
    protected void unpackPayload(boolean processPayload) {
	    BundleUtil.log(debugLevel, "ESEBXL.000001.000027");
		
		// The size sent to the decoder is the byte length for a byte array or the used amount of a
		// Reservation; any other content reports 0.
		long dataSize = 0;
		Object rawMsg = decoder.getMsgContentObj();
		if (rawMsg instanceof byte[]) {
			dataSize = ((byte[])rawMsg).length;
		} else if (rawMsg instanceof Reservation) {
			dataSize = ((Reservation)rawMsg).getUsed();
		}
		
		IData input = IDataFactory.create();
        IDataCursor cursor = input.getCursor();
        cursor.insertAfter("envMimeData", decoder.getMimeData());
        cursor.insertAfter("Envelope", decoder.getHeaderRecord());
        cursor.insertAfter("processingType", this.processingType);
        cursor.insertAfter("dataSize", Long.toString(dataSize));
        // The flag is passed as the string "true" or "false".
        cursor.insertAfter("processPayload", new Boolean(processPayload).toString());
        cursor.destroy();
        try {
            Service.doInvoke(
                NSName.create("wm.ip.ebxml.coder:decodePayload"),
                input);

            IDataCursor out = input.getCursor();
            IData errorData = null;
            if (out.first("errorMsg")) {
                errorData = (IData) out.getValue();
            }
            // Each output field is cleared before it is read because process() may unpack twice,
            // and values from the first pass must not survive when the second omits them.
            payloadHeaders = null;
            if (out.first("payload_headers")) {
                payloadHeaders = (IData[]) out.getValue();
            }
            payloadContents = null;
            if (out.first("payload_contents")) {
                payloadContents = (Object[]) out.getValue();
            }
            payloadSecurity = null;
            if (out.first("payloadSecurity")) {
                payloadSecurity = (String) out.getValue();
            }
            out.destroy();
            // An errorMsg returned by the service is queued as an error, and stream conversion is
            // skipped.
            if (errorData != null) {
                ebXMLException ex = new ebXMLException("");
                ex.setIData(errorData);
                this.errors.addElement(ex);
				return;
            }
        } catch (Exception ex) {
            String msg = BundleUtil.log(debugLevel,"ESEBXL.000001.000020", ex.getMessage());
            this.errors.addElement(new EnvelopeException(msg, "cid:payloads"));
			return;
        }
		
        // replace payload streams by their content
        if (payloadContents != null && payloadContents.length > 0) {
            // Payload streams are read fully into content; a part that fails is recorded under its
            // Content-ID, or "payload" plus its one-based position (index 0 gives "payload1"), and
            // the loop goes on with the rest.
            for (int i = 0; i < payloadContents.length; i++) {
                if (payloadContents[i] instanceof InputStream) {
                    InputStream is =
                        (InputStream) payloadContents[i];
                    try {
                        payloadContents[i] =
                            HeaderDecoder.getMsgContentObj(is);
                    } catch (Exception ex) {
                        String field = Integer.toString(i);
                        String msg1 =  BundleUtil.format("ESEBXL.000001.000003", new String[] { field });
                        IDataCursor cursor2 =
                            payloadHeaders[i].getCursor();
                        String cid = null;
                        if (HeaderDecoder.findKey(cursor2, "Content-ID")) {
                            cid = (String) cursor2.getValue();
                        } else {
                            cid =
                                "payload" + Integer.toString(i + 1);
                        } 
                        cursor2.destroy();
                        this.errors.addElement(new EnvelopeException(msg1, cid));
                    }
                }
            }
        }
    }

    protected void verifySignature() {
        BundleUtil.log(debugLevel,"ESEBXL.000003.000003");
        IData input = IDataFactory.create();
        ValuesEmulator.put(input, "senderInternalID", this.senderInternalID);
        ValuesEmulator.put(input, "receiverInternalID", this.receiverInternalID);
        ValuesEmulator.put(input, "Envelope", decoder.getHeaderRecord());
        ValuesEmulator.put(input, "envBytes", decoder.getHeaderContent());
        ValuesEmulator.put(input, "payloadHeaders", this.payloadHeaders);
        ValuesEmulator.put(input, "payloadContents", this.payloadContents);

        try {
            // The signature service checks the header bytes and payloads against the trading
            // partners named by the internal IDs.
            Service.doInvoke(
                NSName.create("wm.ip.ebxml.sig:verifySignature"),
                input);
        } catch (Exception ex) {
            String field = ex.getMessage();
            String msg1 =  BundleUtil.format("ESEBXL.000003.000002", new String[] {field});
            // A failed call is queued as SecurityFailure located at the Signature element.
            this.errors.addElement(
                new ebXMLException(
                    "SecurityFailure",
                    msg1,
                    "Error",
                    "/Envelope/Header/Signature"));
        }
        String field = ValuesEmulator.getString(input, "verify");
        // Only an explicit "false" counts as a failed check and adds a second kind of
        // SecurityFailure with the service's own message; any other value is logged as success.
        if ("false".equals(field)) {
            BundleUtil.log(debugLevel,"ESEBXL.000003.000004");
            field = ValuesEmulator.getString(input, "errorMessage");
            this.errors.addElement(
                new ebXMLException(
                    "SecurityFailure",
                    field,
                    "Error",
                    "/Envelope/Header/Signature"));
        } else
            BundleUtil.log(debugLevel,"ESEBXL.000003.000005");
    }

}
