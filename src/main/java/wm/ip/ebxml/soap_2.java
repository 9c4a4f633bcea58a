/*
 * Builds an ebXML error reply as one string: each errors record becomes an eb:Error element whose
 * attributes come from the ATTRIBUTES keys and whose text is its errorMessage, all escaped, inside
 * an ErrorList in the SOAP header with an empty body. The result is put as errorMsg.
 */
package wm.ip.ebxml;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

/**
 * Services of folder wm.ip.ebxml.soap.
 */
public final class soap_2 {

    /**
     * Only these keys become attributes, in this order; a key a record lacks is left out.
     */
    static final String[] ATTRIBUTES = {"codeContext", "errorCode", "severity", "location"};

    /**
     * A SOAP envelope whose header holds an ErrorList with one Error per record of errors.
     */
    public static final void createErrorMsg(IData pipeline) throws ServiceException {
        // --- <<IS-START(createErrorMsg)>> ---
        // @sigtype java 3.5
        IData[] errors = (IData[]) ValuesEmulator.get(pipeline, "errors");
        StringBuffer list = new StringBuffer();
        // highestSeverity starts at Warning and turns to Error once any record has severity
        // "Error"; with null or empty errors the list is empty and Warning stays.
        String highest = "Warning";
        for (int i = 0; errors != null && i < errors.length; i++) {
            list.append("<eb:Error");
            for (int j = 0; j < ATTRIBUTES.length; j++) {
                String value = ValuesEmulator.getString(errors[i], ATTRIBUTES[j]);
                if (value != null) {
                    // Example: errorCode MissingElement gives eb:errorCode="MissingElement".
                    list.append(" eb:").append(ATTRIBUTES[j]).append("=\"").append(escape(value)).append('"');
                }
            }
            if ("Error".equals(ValuesEmulator.getString(errors[i], "severity"))) {
                highest = "Error";
            }
            String message = ValuesEmulator.getString(errors[i], "errorMessage");
            list.append('>').append(message == null ? "" : escape(message)).append("</eb:Error>\n");
        }
        // The eb prefix is always declared with the 1.0 messageHeader namespace and eb:version
        // 1.0, whatever version the received message used.
        ValuesEmulator.put(pipeline, "errorMsg", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:eb=\"http://www.ebxml.org/namespaces/messageHeader\">\n<soap:Header>\n"
                + "<eb:ErrorList eb:version=\"1.0\" soap:mustUnderstand=\"1\" eb:highestSeverity=\""
                + highest + "\">\n" + list + "</eb:ErrorList>\n</soap:Header>\n<soap:Body/>\n</soap:Envelope>\n");
        // --- <<IS-END>> ---
    }

    // --- <<IS-START-SHARED>> ---
    private static String escape(String s) {
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped again; "a<b" becomes "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    // --- <<IS-END-SHARED>> ---
}
