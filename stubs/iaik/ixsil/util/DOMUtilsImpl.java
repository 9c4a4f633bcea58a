// Stand-in for the XML signature library's DOMUtilsImpl, which the package loads by reflection to
// write a signed document.
package iaik.ixsil.util;

import java.io.OutputStream;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class DOMUtilsImpl {
    /** Writes the document as it is (UTF-8, no added indentation). */
    public void serializeDocument(Document doc, OutputStream out) throws Exception {
        TransformerFactory.newInstance().newTransformer()
                .transform(new DOMSource(doc), new StreamResult(out));
    }
}
