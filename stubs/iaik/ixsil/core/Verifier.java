// Stand-in for the XML signature library's Verifier: the signature an XPath selects in a document.
package iaik.ixsil.core;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.util.URI;

public class Verifier {
    private final VerifierSignature signature;

    /** prefixes: "prefix uri" pairs separated by spaces, binding the XPath's prefixes. */
    public Verifier(Document doc, URI dsig, String xpath, String prefixes) throws Exception {
        Node sig = Position.select(doc, xpath, prefixes);
        if (sig == null) {
            throw new SignatureException("No signature at " + xpath);
        }
        signature = new VerifierSignature(sig);
    }

    public VerifierSignature getSignature() {
        return signature;
    }
}
