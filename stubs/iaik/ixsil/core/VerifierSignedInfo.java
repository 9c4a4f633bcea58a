// Stand-in for the XML signature library's SignedInfo of a signature being verified.
package iaik.ixsil.core;

import iaik.ixsil.algorithms.SignatureAlgorithm;

public class VerifierSignedInfo {
    final SignatureAlgorithm algorithm = new SignatureAlgorithm() {
    };
    final VerifierReference[] references;

    VerifierSignedInfo(VerifierReference[] references) {
        this.references = references;
    }

    /** The signature method; a key set on it is the one the signature is verified with. */
    public SignatureAlgorithm getSignatureAlgorithm() {
        return algorithm;
    }

    public VerifierReference[] getVerifierReferences() {
        return references;
    }
}
