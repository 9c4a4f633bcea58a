// Stand-in for the XML signature library's SignerSignedInfo: the SignedInfo of a signature being
// made.
package iaik.ixsil.core;

import java.util.ArrayList;
import java.util.List;

import iaik.ixsil.algorithms.Algorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;

public class SignerSignedInfo {
    final List<SignerReference> references = new ArrayList<>();
    Algorithm canonicalization;
    SignatureAlgorithm signatureAlgorithm;

    SignerSignedInfo() {
    }

    public SignerReference createReference() {
        return new SignerReference();
    }

    public void addReference(SignerReference ref) {
        references.add(ref);
    }

    public void setCanonicalizationAlgorithm(Algorithm alg) {
        canonicalization = alg;
    }

    public void setSignatureAlgorithm(SignatureAlgorithm alg) {
        signatureAlgorithm = alg;
    }
}
