// Stand-in for the crypto library's ChainVerifier: orders a certificate chain and checks that each
// certificate is in its validity period and signed by the next one.
package iaik.x509;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class ChainVerifier {
    /** The chain from cert upwards: each next element is the issuer of the one before. */
    public static X509Certificate[] orderCertificateChain(X509Certificate cert,
            X509Certificate[] certs) {
        List<X509Certificate> chain = new ArrayList<>();
        chain.add(cert);
        for (X509Certificate c = cert; c != null && !selfIssued(c);) {
            X509Certificate issuer = null;
            for (X509Certificate o : certs) {
                if (!chain.contains(o)
                        && o.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
                    issuer = o;
                    chain.add(o);
                    break;
                }
            }
            c = issuer;
        }
        return chain.toArray(new X509Certificate[0]);
    }

    /** True when every certificate is valid now and signed by the next (the last, if self-issued, by itself). */
    public boolean verifyChain(X509Certificate[] chain) {
        try {
            for (int i = 0; i < chain.length; i++) {
                chain[i].checkValidity();
                if (i + 1 < chain.length) {
                    if (!chain[i].getIssuerX500Principal().equals(chain[i + 1].getSubjectX500Principal())) {
                        return false;
                    }
                    chain[i].verify(chain[i + 1].getPublicKey());
                } else if (selfIssued(chain[i])) {
                    chain[i].verify(chain[i].getPublicKey());
                }
            }
            return chain.length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean selfIssued(X509Certificate c) {
        return c.getSubjectX500Principal().equals(c.getIssuerX500Principal());
    }
}
