package wm.ip.ebxml.doc;

import wm.ip.ebxml.ebXMLException;

/**
 * This class defines ebXML exceptions.
 */
public class HeaderDocException extends ebXMLException {


/**
 * Constructs HeaderDocException.
 * @param errorCode errorCode
 * @param errorMessage errorMessage
 * @param location location
 */
public HeaderDocException(String errorCode, String errorMessage,
	String location) {
	// Severity is always "Error"; callers give only code, message and location.
	super(errorCode, errorMessage, "Error", location);
	}
}
