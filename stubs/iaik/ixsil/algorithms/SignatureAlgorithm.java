// Stand-in for the XML signature library's SignatureAlgorithm: a signature method with the key that
// signs (private) or verifies (public).
package iaik.ixsil.algorithms;

import java.security.Key;
import java.security.PublicKey;

public abstract class SignatureAlgorithm extends Algorithm {
    protected Key key;

    public void setVerifierKey(PublicKey key) {
        this.key = key;
    }

    public Key getKey() {
        return key;
    }
}
