package wm.ip.ebxml.doc;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.xml.Node;

import java.util.Vector;

import wm.ip.ebxml.coder.EnvelopeConstants;
import wm.ip.ebxml.ebXMLException;
import wm.ip.ebxml.resources.BundleUtil;

/**
 * Validator. This class validates information in headerNode. If
 * ebXMLExceptions are generated, false is returned to mark a validation
 * failure.
 */
public class Validator implements EnvelopeConstants {

	IData header;
	Node node;
	IData record;
	ebXMLException[] errList;

	/**
	 * Constructs Validator.
	 * @param header header
	 * @param node header node
	 * @param record header record
	 */
	public Validator(IData header, Node node, IData record) {
		this.header = header;
		this.node = node;
		this.record = record;
	}

	/**
	 * Get the errors of the validator.
	 */
	public ebXMLException[] getErrors() {
		return errList;
	}


	/**
	 * Validate header info.
	 * @return true if no error detected
	 */
	public boolean validate() {
		// A null header or node fails without touching errList, so getErrors returns whatever an
		// earlier call left, or null.
		if (header == null)
			return false;
		if (node == null)
			return false;
		Vector errors = new Vector();
		validateHeaderInfo(errors);
		validateHeaderDoc(errors);
		// On success errList is set to null, not to an empty array, so getErrors callers must
		// handle null.
		if (errors.size() == 0) {
			errList = null;
			return true;
		}
		errList = new ebXMLException[errors.size()];
		for (int i = 0; i < errList.length; i++) {
			errList[i] = (ebXMLException) errors.elementAt(i);
		}
		return false;
	}

	/**
	 * Check the header document through the validateHeaderDoc service and
	 * collect the reported errors.
	 * @param errors errors
	 */
	private void validateHeaderDoc(Vector errors) {
		IData pipeline = IDataFactory.create();
		IDataCursor pipeCursor = pipeline.getCursor();
		pipeCursor.first();
		pipeCursor.insertAfter("header_node", node);
		pipeCursor.insertAfter("header_rec", record);
		try {
			// If the service throws, a single OtherXML error is recorded and no per-field results
			// are read.
			Service.doInvoke(
				NSName.create("wm.ip.ebxml.coder:validateHeaderDoc"),
				pipeline);
		} catch (Exception doInvokex) {
			// IS error
			errors.addElement(
				new HeaderDocException(
					"OtherXML",
					BundleUtil.format("ESEBXL.000003.000001", null),
					null));
			pipeCursor.destroy();
			return;
		} // end of try/catch of invoke Service

		// process errors
		IData[] errRecs = null;
		// Absence of "errors" means the service found nothing wrong.
		if (pipeCursor.first("errors")) {
			errRecs = (IData[]) pipeCursor.getValue();
		} // if (pipeCursor.first("errors"))
		pipeCursor.destroy();
		if (errRecs == null) {
			return;
		} // if errRecs == null
		for (int i = 0; i < errRecs.length; i++) {
			IDataCursor cursor = errRecs[i].getCursor();
			String pathName = null;
			String errCode = null;
			String errMsg = null;
			if (cursor.first("pathName")) {
				pathName = (String) cursor.getValue();
			} // if (cursor.first("pathName"))
			if (cursor.first("errorCode")) {
				errCode = (String) cursor.getValue();
			} // if (cursor.first("errorCode"))
			if (cursor.first("errorMessage")) {
				errMsg = (String) cursor.getValue();
			} // if (cursor.first("errorMessage"))
			cursor.destroy();
			// Missing fields stay null, so the message may read "null:null" and the location may
			// be null.
			errors.addElement(
				new HeaderDocException(
					"ValueNotRecognized",
					errCode + ":" + errMsg,
					pathName));
		} // end of looping
		return;
	} // end of method

	/**
	 * Validate header info.
	 * @param errors errors list
	 */
	private void validateHeaderInfo(Vector errors) {

	} // end of method
} // end of class
