// Stand-in for the XML signature library's Signer: a document that gets a new signature at a given
// position.
package iaik.ixsil.core;

import org.w3c.dom.Document;

import iaik.ixsil.util.URI;

public class Signer {
    private final Document doc;
    private final SignerSignature signature;

    public Signer(Document doc, URI dsig, Position position) {
        this.doc = doc;
        this.signature = new SignerSignature(doc, position);
    }

    public SignerSignature getSignature() {
        return signature;
    }

    public Document toDocument() {
        return doc;
    }
}
