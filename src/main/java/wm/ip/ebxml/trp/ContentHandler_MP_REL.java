/*
 * Builds the input pipeline for multipart/related requests. getInputValues places three entries in
 * a new IData: contentInfo, the parsed content type with its parameters; protocolInfo, either the
 * filtered HTTP request headers or the email transport data; and the unread input stream under
 * "stream". putOutputValues writes nothing back.
 */
package wm.ip.ebxml.trp;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class ContentHandler_MP_REL implements ContentHandler {
	//IData keys
	public static final String CONTENT_INFO = "contentInfo";
	public static final String CONTENT_TYPE = "content-type";
	public static final String PROTOCOL_INFO = "protocolInfo";
	public static final String PROTOCOL_TYPE = "protocol_type";
	public static final String PROTOCOL_HTTP = "http";
	public static final String PROTOCOL_SMTP = "smtp";
	public static final String PROTOCOL_FTP = "ftp";
	public static final String DATASTREAM = "stream";

	private static final String TYPE_MP_REL = "multipart/related";

	/**
	 * Static, so all instances share it; each constructor call sets it to multipart/related.
	 */
	private static String contentType;

	public static final int DEBUG_LEVEL = 6;
/**
 * Creates the handler and sets the handled content type to multipart/related.
 */
public ContentHandler_MP_REL() {
	contentType = TYPE_MP_REL;
}
/**
 * Get the pipeline IData with the contentInfo data
 */
private IData getContentInfo(InvokeState inv) {
	// For example, "multipart/related; type=\"text/xml\"; start=\"<a>\"" yields
	// content-type=multipart/related, type=text/xml and start=<a>. The main-type key here is
	// lowercase "content-type", unlike the "Content-type" key that ebXMLEmailTransaction uses.
	IData contentIData = IDataFactory.create();
	ContentInfo cti = new ContentInfo(inv.getContentInfo().getContentTypeString());
	if (cti != null) {
		IDataCursor ctiCursor = contentIData.getCursor();
		ctiCursor.first();
		ctiCursor.insertAfter(CONTENT_TYPE,cti.getContentType());
		Hashtable contentTypeParms = cti.getContentTypeParameters();
		String key = null;
		Object value = null;
		Enumeration keys = contentTypeParms.keys();
		while (keys.hasMoreElements()) {
		 key = (String)keys.nextElement();
		 value = contentTypeParms.get(key);
		 ctiCursor.insertAfter(key,value);
		}
		ctiCursor.destroy();
	}
	return contentIData;
}
public String getContentType(){
	return contentType;
}
public Values getInputValues(InputStream inputStream, InvokeState invState) throws IOException, InvalidDatatypeException {
	IData pipelineIData = IDataFactory.create();
	//Map content info, protocol info and the input stream to the pipeline
	IDataCursor pCursor = pipelineIData.getCursor();
	pCursor.first();
	pCursor.insertAfter(CONTENT_INFO,getContentInfo(invState));
	pCursor.insertAfter(PROTOCOL_INFO, getProtocolInfo(invState));
	// The stream is passed through unread, leaving the multipart body to the invoked service.
	pCursor.insertAfter(DATASTREAM,inputStream);
	pCursor.destroy();
	return Values.use(pipelineIData);
}
/**
 *  Get the pipeline IData with the protocolInfo data
 */
private IData getProtocolInfo(InvokeState inv) {
	IData protocolIData = IDataFactory.create();
	IDataCursor protocolCursor = null;
	// Without protocol info, the result is empty and carries no protocol_type entry.
	if(inv.getProtocolInfoIf() == null){
		return protocolIData;
	}
	
	IData transportIData = (IData)inv.getProtocolInfoIf().getProtocolProperty("transport");
	String protocol = ValuesEmulator.getString(transportIData, "protocol");

	 protocolCursor = protocolIData.getCursor();

	// A REVINVOKE transport is treated the same as HTTP.
	if(PROTOCOL_HTTP.equals(protocol) || "REVINVOKE".equals(protocol)){

		protocolCursor.insertAfter(PROTOCOL_TYPE, PROTOCOL_HTTP);
		// Copies every request header except User-Agent, Accept, Host, Connection and Cookie,
		// compared case-insensitively, and keeps the original key names. For example, SOAPAction,
		// Content-Type and Host yield only SOAPAction and Content-Type.
		IData hdrsIData = (IData)ValuesEmulator.get((IData)ValuesEmulator.get(transportIData,PROTOCOL_HTTP),"requestHdrs");
		IDataCursor hdrsIDataC = hdrsIData.getCursor();
		while(hdrsIDataC.next()){
			String key = hdrsIDataC.getKey();
			if(!(key.equalsIgnoreCase("User-Agent") || key.equalsIgnoreCase("Accept")
					|| key.equalsIgnoreCase("Host") || key.equalsIgnoreCase("Connection")
					|| key.equalsIgnoreCase("Cookie"))){
				protocolCursor.insertAfter(key, hdrsIDataC.getValue());
			}
		}
		hdrsIDataC.destroy();

	}else{
		// For email, protocol_type=smtp is inserted first and then all entries of the email
		// transport data are appended after it.
		Object tr = ValuesEmulator.get(transportIData,"email");
		if (tr != null) {
			protocolCursor.insertAfter(PROTOCOL_TYPE,PROTOCOL_SMTP);
			IDataUtil.append((IData)ValuesEmulator.get(transportIData,"email"),protocolIData);
			protocolCursor.destroy();
			return protocolIData;
		}
	}
	// A protocol that is neither HTTP nor email leaves the result empty.
	protocolCursor.destroy();
	return protocolIData;
}
/**
 * Writes nothing to the output stream.
 */
public void putOutputValues(OutputStream outputStream, Values values, InvokeState invState) throws IOException{

}
}
