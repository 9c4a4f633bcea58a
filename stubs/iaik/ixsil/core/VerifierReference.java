// Stand-in for the XML signature library's VerifierReference: a Reference of a signature being
// verified, with the data it is given for its URI.
package iaik.ixsil.core;

import java.io.InputStream;

import javax.xml.crypto.dsig.Reference;

public class VerifierReference {
    final Reference ref;
    InputStream data;

    VerifierReference(Reference ref) {
        this.ref = ref;
    }

    public String getURI() {
        return ref.getURI();
    }

    /** The referenced data, used instead of resolving the URI. */
    public void setExplicitData(InputStream data, boolean unused) {
        this.data = data;
    }
}
