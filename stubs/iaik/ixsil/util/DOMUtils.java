// Stand-in for the XML signature library's DOMUtils: parses an XML instance into a namespace-aware
// DOM.
package iaik.ixsil.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DOMUtils {
    /** Parses the stream; the signature namespace and the last three arguments are not needed. */
    public static Document createDocumentFromXMLInstance(InputStream in, URI dsig, int mode,
            Object schemaLocations, Object resolver) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(in);
    }
}
