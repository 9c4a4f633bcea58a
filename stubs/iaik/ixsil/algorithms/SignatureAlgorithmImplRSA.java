// Stand-in for the XML signature library's RSA signature method.
package iaik.ixsil.algorithms;

import java.security.interfaces.RSAPrivateKey;

public class SignatureAlgorithmImplRSA extends SignatureAlgorithm {
    public void setSignerKey(RSAPrivateKey key) {
        this.key = key;
    }
}
