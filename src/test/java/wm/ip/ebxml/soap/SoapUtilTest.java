/*
 * Checks two SOAP helpers. getLegalXMLString reduces an error text to a short message without
 * markup. reconstructResponse returns a reply as bytes along with a log text, rebuilding the
 * envelope from header lines when the bytes are not the envelope. The legal helper wraps the first
 * service and returns its single output.
 */
package wm.ip.ebxml.soap;

import static org.junit.jupiter.api.Assertions.*;
import static wm.ip.ebxml.Fixtures.*;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import org.junit.jupiter.api.Test;

/** The SOAP helpers of wm.ip.ebxml.soap.util. */
class SoapUtilTest {
    static final String S = "wm.ip.ebxml.soap.util:";

    static String legal(String s) throws Exception {
        return (String) get(invoke(S + "getLegalXMLString", "string", s), "legalXMLString");
    }

    @Test
    void legalXmlStringHidesMarkup() throws Exception {
        // Plain text passes through. For an EXMLException, the Info and Message elements become
        // "Info - Message", or just the Message when there is no Info. An EXMLException without
        // them, or any other exception, becomes "Internal server error". A null string gives null.
        assertEquals("plain text", legal("plain text"));
        assertEquals("Bad header - No From", legal("com.x.EXMLException <Info>Bad header</Info>"
                + "<Message>No From</Message>"));
        assertEquals("No From", legal("com.x.EXMLException <Message>No From</Message>"));
        assertEquals("Internal server error", legal("EXMLException at start: no Info"));
        assertEquals("Internal server error", legal("java.io.IOException: closed"));
        assertNull(legal(null));
    }

    /**
     * An envelope start tag and an empty Body with no closing tag. Each test appends or supplies
     * its own closing line.
     */
    static final String ENV = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body/>";

    @Test
    void responseFromBytesOrRebuiltFromHeaderLines() throws Exception {
        byte[] xml = (ENV + "</soap:Envelope>").getBytes();
        // Bytes that hold the envelope are returned as the same array. logMsg is their text
        // followed by a "statusMessage=" line.
        IData p = invoke(S + "reconstructResponse", "bytes", xml, "statusMessage", "OK");
        assertSame(xml, get(p, "soapResponse"));
        assertEquals(ENV + "</soap:Envelope>\nstatusMessage=OK\n", get(p, "logMsg"));

        // A SOAP reply read as header lines: each line split at its first colon.
        IData lines = IDataFactory.create();
        // ENV.substring(6) drops the 6 characters "<soap:", leaving what follows the first colon
        // of the start line, just as a header-line reader would split it.
        ValuesEmulator.put(lines, "<soap", ENV.substring(6));
        ValuesEmulator.put(lines, "</soap", "Envelope>");
        ValuesEmulator.put(lines, "X-After", "dropped");
        p = invoke(S + "reconstructResponse", "bytes", "not xml".getBytes(), "statusMessage", "Accepted", "lines", lines);
        // The rebuilt reply joins the lines from the start line through the closing line behind an
        // XML declaration, and leaves out X-After. ENV.substring(14) is the text after the 14
        // characters "<soap:Envelope".
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope " + ENV.substring(14) + "</soap:Envelope>",
                new String((byte[]) get(p, "soapResponse")));
        // The log still lists every line, including X-After, as "name: value" after the bytes and
        // the status.
        assertEquals("not xml\nstatusMessage=Accepted\n<soap: " + ENV.substring(6) + "\n</soap: Envelope>\n"
                + "X-After: dropped\n", get(p, "logMsg"));

        // no closing envelope line: nothing to rebuild
        ValuesEmulator.remove(lines, "</soap");
        // Without the closing line, soapResponse stays null. With no input at all, logMsg is null
        // too.
        p = invoke(S + "reconstructResponse", "statusMessage", "<?xml version=\"1.0\"?>", "lines", lines);
        assertNull(get(p, "soapResponse"));
        assertNull(get(invoke(S + "reconstructResponse"), "logMsg"));
    }
}
