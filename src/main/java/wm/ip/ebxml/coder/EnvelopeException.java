/*
 * Raises envelope decoding failures as ebXMLException. The two-argument form supplies the fixed
 * label "MimeProblem", and both longer forms pass "Error" along with the caller's search key.
 */
package wm.ip.ebxml.coder;

import wm.ip.ebxml.ebXMLException;

/**
 * Exception used for errors arising from ebXML usage
 */
public class EnvelopeException extends ebXMLException
{

    public EnvelopeException(String error) {
        super(error);
    }

    public EnvelopeException(String error, String searchKey) {
        super("MimeProblem", error, "Error", searchKey);
    }

    public EnvelopeException(String error, String errorcode, String searchKey) {
        super(error, errorcode, "Error", searchKey);
    }
}
