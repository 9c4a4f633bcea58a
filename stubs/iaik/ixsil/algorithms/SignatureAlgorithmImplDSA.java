// Stand-in for the XML signature library's DSA signature method.
package iaik.ixsil.algorithms;

import java.security.interfaces.DSAPrivateKey;

public class SignatureAlgorithmImplDSA extends SignatureAlgorithm {
    public void setSignerKey(DSAPrivateKey key) {
        this.key = key;
    }
}
